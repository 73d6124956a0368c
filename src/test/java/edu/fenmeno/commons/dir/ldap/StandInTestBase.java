/*
 * Starts DirectoryStandIn once before a subclass's tests and shuts it down after them. It first
 * points the JVM's default trust store at the generated key store, so LDAPS connections accept its
 * self-signed certificate.
 */
package edu.fenmeno.commons.dir.ldap;

import edu.fenmeno.commons.dir.stub.DirectoryStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** Starts the directory stand-in for the tests of a class. */
public abstract class StandInTestBase {
	private static InMemoryDirectoryServer server;

	@BeforeClass
	public static void startDirectory() throws Exception {
		System.setProperty("javax.net.ssl.trustStore", DirectoryStandIn.KEY_STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", DirectoryStandIn.KEY_STORE_PIN);
		server = DirectoryStandIn.start();
	}

	@AfterClass
	public static void stopDirectory() {
		// Passing true also closes any client connections that are still open.
		server.shutDown(true);
	}
}
