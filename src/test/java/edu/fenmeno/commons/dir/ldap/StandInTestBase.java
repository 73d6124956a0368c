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
		server = DirectoryStandIn.start();
	}

	@AfterClass
	public static void stopDirectory() {
		server.shutDown(true);
	}
}
