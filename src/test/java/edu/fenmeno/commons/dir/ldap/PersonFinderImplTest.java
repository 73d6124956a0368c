/*
 * Checks PersonFinderImpl's lookups by LAN ID, RACF ID, person ID and name against the in-memory
 * directory, including how directory entries map onto Person fields. The cases rest on the
 * imported data: jdoe is unique, two entries share asmith, and nobody matches no entry.
 */
package edu.fenmeno.commons.dir.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import edu.fenmeno.commons.dir.DirectoryException;
import edu.fenmeno.commons.dir.Person;
import edu.fenmeno.commons.dir.PersonFinder;

import org.junit.Test;

public class PersonFinderImplTest extends StandInTestBase {
	private final PersonFinder finder = new PersonFinderImpl();

	@Test
	public void getPersonByLanIDMapsEveryField() throws Exception {
		Person p = finder.getPersonByLanID("jdoe");
		assertEquals("jdoe", p.lanID);
		assertEquals("100001", p.personID);
		assertEquals("RJD0001", p.racfID);
		assertEquals("John", p.firstName);
		assertEquals("Doe", p.lastName);
		assertEquals("doe.john@mail.corp.example", p.email);
	}

	@Test
	public void getPersonByLanIDUnknownOrAmbiguous() throws Exception {
		// No match gives null. More than one match makes the single-result lookup throw
		// DirectoryException, while getAllPersonsByLanID returns both entries.
		assertNull(finder.getPersonByLanID("nobody"));
		try {
			finder.getPersonByLanID("asmith");
			fail("two entries share asmith");
		} catch (DirectoryException expected) {
		}
	}

	@Test
	public void getAllPersonsByLanID() throws Exception {
		Person[] all = finder.getAllPersonsByLanID("asmith");
		assertEquals(2, all.length);
		assertEquals("asmith", all[0].lanID);
		assertEquals("asmith", all[1].lanID);
	}

	@Test
	public void getPersonByRacfIDAndPersonID() throws Exception {
		assertEquals("100002", finder.getPersonByRacfID("RAS0002").personID);
		assertEquals("Adam", finder.getPersonByPersonID("100003").firstName);
	}

	@Test
	public void getPersonByName() throws Exception {
		// A partial given name finds John Doe. A null name part does not narrow the search, so
		// null with Smith returns both Smiths.
		Person[] byFirst = finder.getPersonByName("Jo", null);
		assertEquals(1, byFirst.length);
		assertEquals("Doe", byFirst[0].lastName);
		assertEquals(2, finder.getPersonByName(null, "Smith").length);
		Person[] byBoth = finder.getPersonByName("Ali", "Smith");
		assertEquals(1, byBoth.length);
		assertEquals("100002", byBoth[0].personID);
	}

	@Test
	public void getPersonByNameRejectsNoNameAndMatchesStarAsItself() throws Exception {
		try {
			finder.getPersonByName(null, null);
			fail("first and last both null");
		} catch (DirectoryException expected) {
		}
		// A star in the input is matched as a literal character, not as a wildcard, so Sm* and *
		// find no one.
		assertEquals(0, finder.getPersonByName(null, "Sm*").length);
		assertEquals(0, finder.getPersonByName("*", null).length);
	}
}
