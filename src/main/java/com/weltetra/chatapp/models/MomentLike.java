/*
 * One like on a moment: its id and user.
 */
package com.weltetra.chatapp.models;

public class MomentLike {
	public int id;
	public String user;
}
