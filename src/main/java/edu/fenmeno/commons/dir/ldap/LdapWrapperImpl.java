/*
 * Runs directory searches and password checks through JNDI, using server settings read from a
 * properties resource when the object is built. The constructor loads the properties once.
 * getObjectAttributes then opens a plain ldap context rooted at the given base DN, collects each
 * entry's attributes into a SearchHit, and closes the context. authenticate uses a separate set of
 * properties to attempt a simple bind over ldaps. Each call opens its own context, so no
 * connection is shared between calls.
 */
package edu.fenmeno.commons.dir.ldap;

import edu.fenmeno.commons.dir.LdapWrapper;
import edu.fenmeno.commons.dir.SearchHit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class LdapWrapperImpl implements LdapWrapper {
	private static Logger logger = Logger.getLogger(LdapWrapperImpl.class);


	/**
	 * Property keys for the search connection: context factory class, host and port.
	 */
	public static final String PRP_LDAP_CTX_FACT = "ldap.ctx.fact";
	public static final String PRP_LDAP_SVR_HOST = "ldap.svr.host";
	public static final String PRP_LDAP_SVR_PORT = "ldap.svr.port";

	/**
	 * Separate keys for the authentication connection, so binds can go to a different server than
	 * searches.
	 */
	public static final String PRP_AUTH_LDAP_CTX_FACT = "auth.ldap.ctx.fact";
	public static final String PRP_AUTH_LDAP_SVR_HOST = "auth.ldap.svr.host";
	public static final String PRP_AUTH_LDAP_SVR_PORT = "auth.ldap.svr.port";
	
	/**
	 * Classpath path built from the simple class name, so it resolves to
	 * LdapWrapperImpl.properties in this package's directory.
	 */
	private String propFile = "/edu/fenmeno/commons/dir/ldap/" + LdapWrapperImpl.class.getSimpleName() + ".properties";

	private Properties props = new Properties();

	public LdapWrapperImpl() {
		// load properties
		try {
			initProps();
		} catch (IOException e) {
			logger.error(e);
			// A missing or unreadable properties file makes construction fail with an unchecked
			// exception, so callers see no declared exception.
			throw new RuntimeException(e);
		}
	}

	private void initProps() throws IOException {
		InputStream propStream = LdapWrapperImpl.class.getResourceAsStream(propFile);

		if (propStream != null) {
			props.load(propStream);
			propStream.close();
			if (logger.isDebugEnabled()) {
				logger.debug("Loaded " + props.size() + " properties:");
				for (Object key : props.keySet()) {
					String val = props.getProperty((String) key);
					logger.debug("\t" + key + "=" + val);
				}
			}
		} else {
			// getResourceAsStream returns null instead of throwing when the resource is absent, so
			// that case is turned into an IOException here.
			throw new FileNotFoundException("Could not locate properties file on classpath: " + propFile);
		}
	}

	private DirContext openJndiContext(String baseDn) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, props.getProperty(PRP_LDAP_CTX_FACT));
		// The base DN becomes the URL path, which lets the search below use an empty name; with
		// base DN o=A the URL ends in :port/o=A.
		env.put(Context.PROVIDER_URL,
					"ldap://" + props.getProperty(PRP_LDAP_SVR_HOST)
					+ ":" + props.getProperty(PRP_LDAP_SVR_PORT) 
					+ "/" + baseDn);
		return new InitialDirContext(env);
	}

	private void closeJndiContext(DirContext ctx) throws NamingException {
		ctx.close();
	}
		
	public Collection<SearchHit> getObjectAttributes(String baseDn, String filterStr, 
			String[] returnAttrs, Integer sizeLimit) throws SizeLimitExceededException, NamingException
	{
		DirContext ctx = openJndiContext(baseDn);

		List<SearchHit> hits = new ArrayList<SearchHit>();
		NamingEnumeration<SearchResult> results = null;
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(returnAttrs);
			// An empty name searches from the context root, which is the base DN given in the
			// provider URL, and the subtree scope covers everything beneath it.
			results = ctx.search("", filterStr, controls);
			while (results.hasMore()) {
				SearchResult searchResult = results.next();
				NamingEnumeration<? extends Attribute> attrs = searchResult.getAttributes().getAll();
				Map<String,List<String>> searchResults = new HashMap<String, List<String>>();
				while (attrs.hasMoreElements()) {
					Attribute attr = attrs.next();
					String attrID = attr.getID();
					// Reuses the list if the same attribute ID was already seen for this entry, so
					// values are appended rather than replaced.
					List<String> attrVals = searchResults.get(attrID);
					if (attrVals == null) {
						attrVals = new ArrayList<String>();
					}
					for(int i=0; i<attr.size(); i++) {
						attrVals.add( (String)attr.get(i));
					}
					searchResults.put(attrID, attrVals);
				}

				hits.add(new SearchHit(searchResults));
				// throw an exception if we exceed the sizeLimit
				if (sizeLimit != null && hits.size() > sizeLimit) {
					throw new SizeLimitExceededException();
				}
			}

		} finally {
			// Runs on success and on any exception, so the enumeration and the context are closed
			// even when the size limit is exceeded.
			if (results != null) {
				results.close();
			}
			closeJndiContext(ctx);
		}

		return hits;
	}

	public boolean authenticate(String lanID, String pass) throws NamingException {
        // an empty password would result in an anonymous bind that always succeeds
        if (pass == null || pass.isEmpty()) {
            return false;
        }

        //set security credentials, note using simple authentication over LDAPS
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Builds a fresh environment from the auth properties rather than the search ones, and
        // this URL carries no base DN.
        env.put(Context.INITIAL_CONTEXT_FACTORY, props.getProperty(PRP_AUTH_LDAP_CTX_FACT));
        env.put(Context.PROVIDER_URL,
					"ldaps://" + props.getProperty(PRP_AUTH_LDAP_SVR_HOST)
					+ ":" + props.getProperty(PRP_AUTH_LDAP_SVR_PORT));

        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // The principal is the lanID with a fixed domain suffix appended.
        env.put(Context.SECURITY_PRINCIPAL, lanID + "@ad.corp.example");
        env.put(Context.SECURITY_CREDENTIALS, pass);

        //get a handle to an interface to Directory Service
        try {
            // Creating the context performs the bind, and it is closed at once because only
            // success matters. A rejected credential gives false, while other naming failures,
            // such as an unreachable server, propagate to the caller.
            new InitialDirContext(env).close();
            return true;
        } catch (AuthenticationException e) {
            return false;
        }
	}	
}
