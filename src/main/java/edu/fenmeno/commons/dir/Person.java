/*
 * Plain data holder for one directory entry; unset fields stay null.
 */
package edu.fenmeno.commons.dir;

public class Person {
	public String lanID;
	public String personID;
	public String racfID;
	public String firstName;
	public String lastName;
	public String email;
}
