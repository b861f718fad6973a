package com.weltetra.chatapp.webservice;

/**
 * A web service reply: the server's success flag and its payload (the data on success, the error
 * message on failure). A null Response means there was no reply at all.
 */
public class Response {
	public boolean success;
	public Object data;

	public Response(boolean success, Object data) {
		this.success = success;
		this.data = data;
	}
}
