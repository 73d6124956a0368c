/*
 * Checked exception for directory lookups, built from a message, an underlying cause, or both.
 */
package edu.fenmeno.commons.dir;

public class DirectoryException extends Exception {
	public DirectoryException(String message) {
		super(message);
	}

	public DirectoryException(Throwable cause) {
		super(cause);
	}

	public DirectoryException(String message, Throwable cause) {
		super(message, cause);
	}

}
