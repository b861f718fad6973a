/*
 * Holds one chat message and converts it to and from JSON. parseJSON derives isMine from the
 * current username and isMedia from the file list, and accepts the creation time either as epoch
 * milliseconds or as a date string with a timezone. createJSON always writes the time back as
 * milliseconds, so saved messages take the numeric path when read again.
 */
package com.weltetra.chatapp.models;

import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	public String fromUsername;
	public String[] toUsernames;
	public String message;
	public String[] files;
	public boolean isMedia;
	public Calendar timestamp;
	public boolean isMine;
	
	public static final int STATUS_NONE = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_FAILED = 2;	
	/**
	 * Neither written by createJSON nor read by parseJSON, so it exists only in memory.
	 */
	public int status = STATUS_NONE;
	
	/**
	 * Although JSONException is declared, every exception is caught inside and printed, so callers
	 * get a partly filled message instead of an error.
	 */
	public void parseJSON(JSONObject jsonObj) throws JSONException {
		try {
			
			if (jsonObj.has("from_username")) {
				fromUsername = jsonObj.getString("from_username");
				isMine = fromUsername.equals(ChatApp.getApp().getUsername());
			}
			if (jsonObj.has("to_usernames")) {
				JSONArray toUsernamesArr = jsonObj.getJSONArray("to_usernames");
				toUsernames = new String[toUsernamesArr.length()];
				for (int i = 0; i < toUsernames.length; i++) {
					toUsernames[i] = toUsernamesArr.getString(i);
				}
			}
			if (jsonObj.has("message")) {
				message = jsonObj.getString("message");
			}
			if (jsonObj.has("files")) {
				JSONArray filesArr = jsonObj.getJSONArray("files");
				files = new String[filesArr.length()];
				for (int i = 0; i < files.length; i++) {
					files[i] = filesArr.getString(i);
				}
			}
			
			// An empty files array still counts as not media.
			isMedia = files != null && files.length > 0;
			if (jsonObj.has("date_created")) {
				Calendar cal = Calendar.getInstance();
				// date_created is either epoch millis or an object with date and timezone
				try {
					// getLong fails on a nested object, which sends control to the string-date
					// branch.
					Long time = jsonObj.getLong("date_created");
					cal.setTimeInMillis(time);
				} catch (Exception e) {
					JSONObject dateCreatedObj = jsonObj.getJSONObject("date_created");
					cal = Calendar.getInstance();
					// The shared formatter's timezone is set before parsing, so the date string is
					// read in the zone named by the timezone field. The result is then passed
					// through Utils.convertToLocal.
					Utils.dateFormat.setTimeZone(TimeZone.getTimeZone(dateCreatedObj.getString("timezone")));
					cal.setTime(Utils.dateFormat.parse(dateCreatedObj.getString("date")));
					cal = Utils.convertToLocal(cal);
				}
				timestamp = cal;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public JSONObject createJSON() {
		JSONObject data = new JSONObject();
		try {
			
			if (fromUsername != null) {
				data.put("from_username", fromUsername);
			}
			
			if (toUsernames != null) {
				JSONArray toUsernamesArr = new JSONArray();
				for (int i = 0; i < toUsernames.length; i++) {
					toUsernamesArr.put(toUsernames[i]);
				}
				data.put("to_usernames", toUsernamesArr);
			}
			if (message != null) {
				data.put("message", message);
			}
			data.put("isMedia", isMedia);
			data.put("isMine", isMine);
			// timestamp must be set here, and a message parsed without date_created has none.
			data.put("date_created", timestamp.getTimeInMillis());
			if (files != null) {
				JSONArray filesArr = new JSONArray();
				for (int i = 0; i < files.length; i++) {
					filesArr.put(files[i]);
				}
				data.put("files", filesArr);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return data;
	}
	
}
