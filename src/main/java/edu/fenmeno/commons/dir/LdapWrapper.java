/*
 * Contract for low-level directory access: an attribute search that returns one SearchHit per
 * matching entry, and a password check for an account.
 */
package edu.fenmeno.commons.dir;

import java.util.Collection;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

public interface LdapWrapper {
	public Collection<SearchHit> getObjectAttributes(String baseDn, String filterStr, 
			String[] returnAttrs, Integer sizeLimit) throws SizeLimitExceededException, NamingException;

	public boolean authenticate(String lanID, String password) throws NamingException;
}
