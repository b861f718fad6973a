/*
 * Models one conversation: its participants keyed by username, its stored and unsent messages, the
 * last message and the unread count. parseJSON fills it from either the server payload or the
 * saved form written by createJSON, and compareTo orders chats by last-message time, newest first.
 */
package com.weltetra.chatapp.models;

import com.weltetra.chatapp.ChatApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat implements Comparable<Chat> {

	public int unread;
	public int id;

	public Map<String, User> participants = new HashMap<String, User>();
	public Message lastMessage;
	public List<Message> messages = new ArrayList<Message>();
	public List<Message> unsent = new ArrayList<Message>();

	/**
	 * Matches only when both sets have the same size and every given name is a participant key.
	 * For participants {a, b}, ["b", "a"] matches, while ["a"] fails on size.
	 */
	public boolean hasParticipants(String users[]) {
		if (users.length == participants.size()) {
			for (String user : users) {
				if (!participants.containsKey(user)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A parse error is caught and printed, leaving the fields read before it set and the rest
	 * unchanged. Parsed messages are appended to the existing lists.
	 */
	public void parseJSON(JSONObject jsonObj) {
		try {
			id = jsonObj.getInt("chat_id");
			// The saved chats file keeps unread on the chat itself (createJSON).
			if (jsonObj.has("unread"))
				unread = jsonObj.getInt("unread");
			JSONArray participantsArr;
			if (jsonObj.has("participants")) {
				participantsArr = jsonObj.getJSONArray("participants");

				for (int i = 0; i < participantsArr.length(); i++) {
					User participant = new User();
					participant.parseJSON(participantsArr.getJSONObject(i));
					// The server sends the unread count on the current user's own participant entry.
					if (participant.username.equals(ChatApp.getApp().getUsername()) && participantsArr.getJSONObject(i).has("unread")) {
						this.unread = participantsArr.getJSONObject(i).getInt("unread");
					}
					// Participants are keyed by username, so a repeated username keeps only its
					// last entry.
					participants.put(participant.username, participant);
				}
			}
			JSONArray messagesArr;
			if (jsonObj.has("messages")) {
				messagesArr = jsonObj.getJSONArray("messages");
				for (int i = 0; i < messagesArr.length(); i++) {
					JSONObject messageObj = messagesArr.getJSONObject(i);
					Message message = new Message();
					message.parseJSON(messageObj);
					messages.add(message);
				}
			}
			if (jsonObj.has("unsent")) {
				messagesArr = jsonObj.getJSONArray("unsent");

				for (int i = 0; i < messagesArr.length(); i++) {
					JSONObject messageObj = messagesArr.getJSONObject(i);
					Message message = new Message();
					message.parseJSON(messageObj);
					unsent.add(message);
				}
			}
			if (jsonObj.has("last_message")) {
				JSONObject messageObj = jsonObj.getJSONObject("last_message");
				lastMessage = new Message();
				lastMessage.parseJSON(messageObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects lastMessage to be set. A JSONException only stops the remaining fields from being
	 * written, and the partly filled object is still returned.
	 */
	public JSONObject createJSON() {
		JSONObject data = new JSONObject();
		try {
			data.put("chat_id",id);
			data.put("unread",unread);
			JSONArray participantsArr = new JSONArray();

			for (User participant : participants.values()) {
				participantsArr.put(participant.createJSON());
			}
			data.put("participants",participantsArr);
			data.put("last_message",lastMessage.createJSON());
			
			JSONArray messagesArr = new JSONArray();
			for (Message m : messages) {
				messagesArr.put(m.createJSON());
			}
			data.put("messages",messagesArr);
			
			JSONArray unsentArr = new JSONArray();
			for (Message m : unsent) {
				unsentArr.put(m.createJSON());
			}
			data.put("unsent",unsentArr);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	// Newest last message first
	@Override
	public int compareTo(Chat another) {
		// Both chats need a last message with a timestamp. For example, a chat last active at
		// 10:00 compared with one at 9:00 returns -1 and sorts first; equal times return 0.
		if (lastMessage.timestamp.before(another.lastMessage.timestamp)) {
			return 1;
		} else if (lastMessage.timestamp.after(another.lastMessage.timestamp)) {
			return -1;
		} else {
			return 0;
		}
	}
}
