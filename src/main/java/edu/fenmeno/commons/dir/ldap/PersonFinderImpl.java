/*
 * Finds people in the directory and maps their entries to Person objects. Each public lookup
 * escapes its input, builds an LDAP filter string and passes it to getPersonObjects. That method
 * creates a new LdapWrapperImpl, searches a fixed base DN for a fixed set of attributes, and
 * converts each hit with toPersonBean. Single-person lookups pass a limit of 1, so more than one
 * match surfaces as a DirectoryException instead of one being picked. The array lookups pass no
 * limit.
 */
package edu.fenmeno.commons.dir.ldap;

import edu.fenmeno.commons.dir.DirectoryException;
import edu.fenmeno.commons.dir.LdapWrapper;
import edu.fenmeno.commons.dir.Person;
import edu.fenmeno.commons.dir.PersonFinder;
import edu.fenmeno.commons.dir.SearchHit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class PersonFinderImpl implements PersonFinder {
	private static Logger logger = Logger.getLogger(PersonFinderImpl.class);

	// LDAP attribute names
	private static final String LDAP_ATTR_CN = "cn";
	private static final String LDAP_ATTR_SN = "sn";
	private static final String LDAP_ATTR_MAIL = "mail";
	private static final String LDAP_ATTR_PERSONID = "personID";
	private static final String LDAP_ATTR_RACFID = "callupRacfid";
	/**
	 * Holds a mail address whose local part is treated as the lanID, both when searching and in
	 * parseLanID.
	 */
	private static final String LDAP_ATTR_RECIP = "preferredRfc822Recipient";

	/**
	 * @see edu.fenmeno.commons.dir.PersonFinder#getPersonByLanID(java.lang.String)
	 */
	public Person getPersonByLanID(String lanId) throws DirectoryException {
		// Matches the lanID plus a fixed mail domain exactly; escaping keeps characters such as *
		// from widening the match.
		String searchString = "(" + LDAP_ATTR_RECIP + "=" + escapeFilterValue(lanId) + "@mail.corp.example)";
		Person[] results = getPersonObjects(searchString, 1);

		if (results != null && results.length > 0) {
			// With limit 1 the wrapper throws on a second hit, so there is at most one element
			// here; no match returns null.
			return results[0];
		}

		return null;
	}

	/**
	 * @see edu.fenmeno.commons.dir.PersonFinder#getAllPersonsByLanID(java.lang.String)
	 */
	public Person[] getAllPersonsByLanID(String lanId) throws DirectoryException {
		String searchString = "(" + LDAP_ATTR_RECIP + "=" + escapeFilterValue(lanId) + "@mail.corp.example)";
		// Same filter as getPersonByLanID but unlimited, so several matching entries come back as
		// an array, possibly empty.
		return getPersonObjects(searchString, null);
	}

	/**
	 * @see edu.fenmeno.commons.dir.PersonFinder#getPersonByRacfID(java.lang.String)
	 */
	public Person getPersonByRacfID(String racfId) throws DirectoryException {
		String searchString = "(" + LDAP_ATTR_RACFID + "=" + escapeFilterValue(racfId) + ")";
		Person[] results = getPersonObjects(searchString, 1);

		if (results != null && results.length > 0) {
			return results[0];
		}

		return null;
	}

	/**
	 * @see edu.fenmeno.commons.dir.PersonFinder#getPersonByPersonID(java.lang.String)
	 */
	public Person getPersonByPersonID(String personId) throws DirectoryException {
		String searchString = "(" + LDAP_ATTR_PERSONID + "=" + escapeFilterValue(personId) + ")";
		Person[] results = getPersonObjects(searchString, 1);
		if (results != null && results.length > 0) {
			return results[0];
		}
		return null;
	}

	/**
	 * @see edu.fenmeno.commons.dir.PersonFinder#getPersonByName(java.lang.String, java.lang.String)
	 */
	public Person[] getPersonByName(String first, String last) throws DirectoryException {
		List<String> conditions = new ArrayList<String>();
		if (first != null) {
			// Only the first name gets a trailing wildcard, added after escaping so it stays a
			// wildcard: cn matches any common name starting with the text, while sn must match
			// exactly.
			conditions.add("(" + LDAP_ATTR_CN + "=" + escapeFilterValue(first) + "*)");
		}

		if (last != null) {
			conditions.add("(" + LDAP_ATTR_SN + "=" + escapeFilterValue(last) + ")");
		}

		String searchString = null;
		// Example: first Ann and last Lee give (&(cn=Ann*)(sn=Lee)); only last Lee gives (sn=Lee).
		if (conditions.size() == 0) {
			throw new DirectoryException("first and last cannot both be NULL");
		} else if (conditions.size() == 1) {
			searchString = conditions.get(0);
		} else {
			searchString = logicalAnd(conditions);
		}

		return getPersonObjects(searchString, null);
	}

	/*-----------------------------------------------------------------------*/
	/*----------------------- PRIVATE METHODS -------------------------------*/
	/*-----------------------------------------------------------------------*/
	private Person[] getPersonObjects(String searchString, Integer max) throws DirectoryException {
		String[] returnAttrs = {
				LDAP_ATTR_CN, LDAP_ATTR_SN, LDAP_ATTR_PERSONID, LDAP_ATTR_RACFID, 
				LDAP_ATTR_RECIP, LDAP_ATTR_MAIL };
		
		// The base DN is fixed, so every lookup searches the same subtree.
		String baseDn = "o=ExampleOrg,c=US";
		
		try {
			// A new wrapper per call reloads the properties file; if it is missing, the
			// RuntimeException from the constructor is not caught here.
			LdapWrapper ldapWrapper = new LdapWrapperImpl();
			Collection<SearchHit> hits = ldapWrapper.getObjectAttributes(baseDn, searchString, returnAttrs, max);

			List<Person> matches = new ArrayList<Person>();
			for(SearchHit hit : hits) {
				matches.add(toPersonBean(hit));
			}
			return matches.toArray(new Person[] { });
		} catch (NamingException ne) {
			// Search failures, including SizeLimitExceededException from a limited lookup, reach
			// callers wrapped as DirectoryException.
			throw new DirectoryException(ne);
		}
	}

	/**
	 * Copies the first value of each returned attribute into a Person; attributes the entry lacks
	 * leave the field null. The last name is set before the email because selectBestAddress uses
	 * it.
	 */
	private Person toPersonBean(SearchHit hit) throws DirectoryException {
		Person p = new Person();

		if (hit.containsAttr(LDAP_ATTR_CN)) {
			// parse first name from common name
			p.firstName = parseFirstName(hit.getAttrValue(LDAP_ATTR_CN).get(0));
		}

		if (hit.containsAttr(LDAP_ATTR_SN)) {
			p.lastName = hit.getAttrValue(LDAP_ATTR_SN).get(0);
		}

		if (hit.containsAttr(LDAP_ATTR_PERSONID)) {
			p.personID = hit.getAttrValue(LDAP_ATTR_PERSONID).get(0);
		}

		if (hit.containsAttr(LDAP_ATTR_RACFID)) {
			p.racfID = hit.getAttrValue(LDAP_ATTR_RACFID).get(0);
		}

		if (hit.containsAttr(LDAP_ATTR_RECIP)) {
			p.lanID = parseLanID(hit.getAttrValue(LDAP_ATTR_RECIP).get(0));
		}

		if (hit.containsAttr(LDAP_ATTR_MAIL)) {
			// use the provided last name to help choose one of the possible 
			//  email addresses
			p.email = selectBestAddress(hit.getAttrValue(LDAP_ATTR_MAIL), p.lastName);
		}

		return p;
	}

	private String parseFirstName(String commonName) {
		// Text before the first space: Ann Marie Lee gives Ann; a name with no space is returned
		// whole.
		return commonName.split(" ")[0];
	}

	private String selectBestAddress(List<String> addresses, String lastName) {
		// walk through each possible address and select one that starts with
		//  the last name
		for(String address : addresses) {
			// Case-insensitive prefix match on the last name: with lastName Lee, an address
			// starting LEE.ann is chosen; without a last name no address qualifies and null is
			// returned.
			if (lastName != null && address.toLowerCase().startsWith(lastName.toLowerCase())) {
				return address;
			}
		}

		// no matching address
		return null;
	}

	private String parseLanID(String rfc822Addr) throws DirectoryException {
		// Text before the first @; a value without @ is returned unchanged.
		return rfc822Addr.split("@")[0];
	}

	// escapes characters with special meaning in LDAP search filters
	private static String escapeFilterValue(String value) {
		// Null is returned unchanged rather than escaped.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			// Each special character becomes a backslash followed by its two-digit hex code, so
			// a*b becomes a\2ab and matches a literal asterisk.
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String logicalAnd(Collection<String> conditions) {
		StringBuffer sb = new StringBuffer();

		// Wraps the conditions in (& ... ) only when there are two or more; a single condition is
		// returned unchanged, and an empty collection gives an empty string.
		if (conditions.size() > 1) {
			sb.append("(&");
		}

		for (String condition : conditions) {
			sb.append(condition);
		}

		if (conditions.size() > 1) {
			sb.append(")");
		}
		return sb.toString();
	}
}
