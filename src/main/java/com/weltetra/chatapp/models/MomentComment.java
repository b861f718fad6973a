/*
 * One comment on a moment, filled in by Moment.parseJSON.
 */
package com.weltetra.chatapp.models;

import java.util.Calendar;

public class MomentComment {
	public int id;
	public String comment;
	public String user;
	public Calendar date_created;
}
