/*
 * Exercises LdapWrapperImpl against the in-memory directory that StandInTestBase starts before
 * this class's tests and stops after them. Searches go through getObjectAttributes, which takes a
 * base DN, a filter, an attribute list and a size limit. Password checks go through authenticate,
 * which reaches the server's LDAPS listener. Expected counts and values depend on the entries the
 * server imports from its LDIF file.
 */
package edu.fenmeno.commons.dir.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.fenmeno.commons.dir.LdapWrapper;
import edu.fenmeno.commons.dir.SearchHit;
import edu.fenmeno.commons.dir.stub.DirectoryStandIn;

import java.util.Collection;

import javax.naming.SizeLimitExceededException;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

import com.unboundid.ldap.listener.LDAPListenerClientConnection;

public class LdapWrapperImplTest extends StandInTestBase {
	private final LdapWrapper wrapper = new LdapWrapperImpl();

	@Test
	public void getObjectAttributesReturnsTheAttributesAskedFor() throws Exception {
		Collection<SearchHit> hits = wrapper.getObjectAttributes(DirectoryStandIn.BASE_DN, "(sn=Doe)",
				new String[] { "cn", "mail" }, null);
		assertEquals(1, hits.size());
		SearchHit hit = hits.iterator().next();
		assertEquals("John Doe", hit.getAttrValue("cn").get(0));
		// The mail attribute holds two values for this entry, and both come back in one list.
		assertEquals(2, hit.getAttrValue("mail").size());
		// Only the requested attributes are returned, so sn is absent even though the filter uses
		// it.
		assertFalse(hit.containsAttr("sn"));
	}

	@Test
	public void getObjectAttributesEnforcesSizeLimit() throws Exception {
		String[] attrs = { "cn" };
		// Two entries match sn=Smith, so a limit of 2 returns both, and a limit of 1 must throw
		// rather than cut the result short.
		assertEquals(2, wrapper.getObjectAttributes(DirectoryStandIn.BASE_DN, "(sn=Smith)", attrs, 2).size());
		try {
			wrapper.getObjectAttributes(DirectoryStandIn.BASE_DN, "(sn=Smith)", attrs, 1);
			fail("two hits past a limit of one");
		} catch (SizeLimitExceededException expected) {
		}
	}

	@Test
	public void authenticate() throws Exception {
		assertTrue(wrapper.authenticate("jdoe", "doe-secret"));
		// the bind's connection ends once authenticate returns
		for (int i = 0; i < 50 && openLdapsConnections() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, openLdapsConnections());
		// Wrong, empty and unknown-user credentials must each give false rather than throw.
		assertFalse(wrapper.authenticate("jdoe", "wrong"));
		assertFalse(wrapper.authenticate("jdoe", ""));
		assertFalse(wrapper.authenticate("nobody", "doe-secret"));
	}

	// the stand-in serves each client connection on a thread of its own
	private static long openLdapsConnections() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof LDAPListenerClientConnection
						&& ((LDAPListenerClientConnection) t).getSocket() instanceof SSLSocket)
				.count();
	}
}
