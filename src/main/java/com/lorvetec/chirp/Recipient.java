/*
 * Holds an email address with a checked flag; both start empty and unchecked.
 */
package com.lorvetec.chirp;

public class Recipient {

	public Recipient() {
		email = "";
		checked = false;
	}
	public String email;
	public boolean checked;
}
