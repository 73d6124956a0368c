package edu.fenmeno.commons.dir.example;

import edu.fenmeno.commons.dir.Person;
import edu.fenmeno.commons.dir.ldap.LdapWrapperImpl;
import edu.fenmeno.commons.dir.ldap.PersonFinderImpl;

/**
 * Example caller: looks a person up by LAN ID and checks the password.
 * Usage: LookupExample &lt;lanID&gt; &lt;password&gt;
 */
public class LookupExample {
	public static void main(String[] args) throws Exception {
		String lanId = args[0];
		Person p = new PersonFinderImpl().getPersonByLanID(lanId);
		if (p == null) {
			System.out.println("No person with LAN ID " + lanId);
		} else {
			System.out.println("lanID=" + p.lanID + " personID=" + p.personID + " racfID=" + p.racfID
					+ " firstName=" + p.firstName + " lastName=" + p.lastName + " email=" + p.email);
		}
		boolean ok = new LdapWrapperImpl().authenticate(lanId, args[1]);
		System.out.println("Password " + (ok ? "accepted" : "refused"));
	}
}
