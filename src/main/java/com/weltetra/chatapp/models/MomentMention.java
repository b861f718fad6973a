/*
 * One mention on a moment: its id and user.
 */
package com.weltetra.chatapp.models;

public class MomentMention {
	public int id;
	public String user;
}
