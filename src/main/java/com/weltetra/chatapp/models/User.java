/*
 * Holds a user profile and converts it to and from JSON. parseJSON requires username and reads
 * every other key only when it is present, so absent keys leave earlier values untouched.
 * createJSON writes the profile fields back out, and compareTo orders users by username, ignoring
 * case.
 */
package com.weltetra.chatapp.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Comparable<User> {

	public String username;
	public String password;
	public String email;
	public String aboutme;
	public String region;
	public String greeting;
	public Double latitude;
	public Double longitude;
	public Double distance;
	public String name;
	public String gender;
	public String photo;
	public String background;
	public String ethnicity;
	public String birthday;
	public String interest;
	
	/**
	 * A missing username throws JSONException before any field is set; the catch prints it and the
	 * method returns.
	 */
	public void parseJSON(JSONObject jsonObj) {
		try {
			this.username = jsonObj.getString("username");
			if (jsonObj.has("name")) {
				this.name = jsonObj.getString("name");
			}
			if (jsonObj.has("gender")) {
				this.gender = jsonObj.getString("gender");
			}
			if (jsonObj.has("region")) {
				this.region = jsonObj.getString("region");
			}
			if (jsonObj.has("aboutme")) {
				this.aboutme = jsonObj.getString("aboutme");
			}
			if (jsonObj.has("latitude")) {
				// A literal "null" value, or one that optDouble cannot read as a number, becomes
				// 0.0.
				this.latitude = !"null".equals(jsonObj.getString("latitude")) ? jsonObj.optDouble("latitude", 0.0) : 0.0;
			}
			if (jsonObj.has("longitude")) {
				this.longitude = !"null".equals(jsonObj.getString("longitude")) ? jsonObj.optDouble("longitude", 0.0) : 0.0;
			}
			if (jsonObj.has("photo")) {
				this.photo = jsonObj.getString("photo");
			}
			if (jsonObj.has("email")) {
				this.email = jsonObj.getString("email");
			}
			if (jsonObj.has("password")) {
				this.password = jsonObj.getString("password");
			}
			if (jsonObj.has("greeting")) {
				this.greeting = jsonObj.getString("greeting");
			}
			if (jsonObj.has("background")) {
				this.background = jsonObj.getString("background");
			}
			if (jsonObj.has("ethnicity")) {
				this.ethnicity = jsonObj.getString("ethnicity");
			}
			if (jsonObj.has("interest")) {
				this.interest = jsonObj.getString("interest");
			}
			if (jsonObj.has("birthday")) {
				// The birthday may be an object whose "date" text is kept, or plain text, which is
				// read when getJSONObject fails.
				try {
					JSONObject birthdayObj = jsonObj.getJSONObject("birthday");
					this.birthday = birthdayObj.getString("date");
				} catch (Exception e) {
					this.birthday = jsonObj.getString("birthday");
				}
			}
			// A missing or non-numeric distance is stored as -1.0.
			try {
				this.distance = jsonObj.getDouble("distance");
			} catch (Exception ex) {
				this.distance = -1.0;
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Writes every profile field except password. org.json's put drops a key whose value is null,
	 * so unset fields are left out of the result.
	 */
	public JSONObject createJSON() {
		JSONObject data = new JSONObject();
		
		try {
			data.put("username", this.username);
			data.put("email", this.email);
			data.put("name", this.name);
			data.put("gender", this.gender);
			data.put("region", this.region);
			data.put("aboutme", this.aboutme);
			data.put("greeting", this.greeting);
			data.put("latitude", this.latitude);
			data.put("longitude", this.longitude);
			data.put("distance", this.distance);
			data.put("photo", this.photo);
			data.put("background", this.background);
			data.put("ethnicity", this.ethnicity);
			data.put("birthday", this.birthday);
			data.put("interest", this.interest);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return data;
	}
	@Override
	public int compareTo(User another) {
		// The comparison ignores case, so "alice" sorts before "Bob". A null username on either
		// side throws.
		return this.username.compareToIgnoreCase(another.username);  
	}
	
}
