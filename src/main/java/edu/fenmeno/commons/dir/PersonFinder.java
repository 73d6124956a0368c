/*
 * Lookups that turn an account, identifier or name into Person records; single-result methods
 * return one Person, the others return arrays of matches.
 */
package edu.fenmeno.commons.dir;

public interface PersonFinder {
	public Person getPersonByLanID(String lanId) throws DirectoryException;
	
	public Person[] getAllPersonsByLanID(String lanId) throws DirectoryException;

	public Person getPersonByRacfID(String racfId) throws DirectoryException;

	public Person getPersonByPersonID(String personId) throws DirectoryException;

	public Person[] getPersonByName(String first, String last) throws DirectoryException;

}
