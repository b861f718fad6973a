/*
 * Holds one moment, with its images, mentions, likes and comments, converts it to and from JSON,
 * and serves as a binding source for views. parseJSON fills the public fields from a JSON object
 * and computes age from the creation time. createJSON writes the same keys back and stores dates
 * as milliseconds, so a later parseJSON takes its numeric branch. The count getters turn the like
 * and comment arrays into display text, and compareTo orders moments newest first.
 */
package com.weltetra.chatapp.models;

import com.weltetra.chatapp.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robobinding.annotation.PresentationModel;
import org.robobinding.presentationmodel.HasPresentationModelChangeSupport;
import org.robobinding.presentationmodel.PresentationModelChangeSupport;

@PresentationModel
public class Moment implements Comparable<Moment>, HasPresentationModelChangeSupport {
	public int id;
	public String username;
	public String name;
	public String location;
	public String[] images;
	public MomentMention[] mentions;
	public MomentLike[] likes;
	public MomentComment[] comments;
	public Calendar date_created;
	public String age;
	
	private PresentationModelChangeSupport changeSupport = new PresentationModelChangeSupport(this);
	
	/**
	 * Returns display text for the like count: a null or empty array gives "no likes yet", one
	 * like gives "1 like", and five likes give "5 likes".
	 */
	public String getNumLikes() {
		String result;
		if (likes == null) {
			result = "no likes yet";
		} else {
			switch (likes.length) {
				case 0: result = "no likes yet"; break;
				case 1: result = "1 like"; break;
				default: result = likes.length + " likes";
			}
		}
		return result;
	}
	
	/**
	 * Applies the same rules as getNumLikes to comments; for example, three comments give "3
	 * comments".
	 */
	public String getNumComments() {
		String result;
		if (comments == null) {
			result = "no comments yet";
		} else {
			switch (comments.length) {
				case 0: result = "no comments yet"; break;
				case 1: result = "1 comment"; break;
				default: result = comments.length + " comments";
			}
		}
		return result;
	}
	
	/**
	 * Returns the relative timestamp that parseJSON computed once. It is not recomputed here, so
	 * it stays as it was at parse time.
	 */
	public String getAge() {
		return age;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Shared by all instances. Its time zone is set from each date object just before parsing so
	 * the text is read in that zone, and the last zone set stays on the formatter.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Fields are assigned in the order they are read. If any key is missing or malformed, the
	 * outer catch prints the trace and stops, which leaves earlier fields updated and later ones
	 * unchanged.
	 */
	public void parseJSON(JSONObject jsonObj) {
		try {
			// The id is read as text and then parsed, so a non-numeric id throws
			// NumberFormatException, which the outer catch also handles.
			this.id = Integer.parseInt(jsonObj.getString("id"));
			this.username = jsonObj.getString("username");
			this.name = jsonObj.getString("name");
			this.location = jsonObj.getString("location");
			
			JSONArray imagesJArray = jsonObj.getJSONArray("images");
			String[] images = new String[imagesJArray.length()];
			for (int i = 0; i < imagesJArray.length(); i++) {
				images[i] = imagesJArray.getString(i);
			}
			this.images = images;

			// The key is the singular "mention", matching what createJSON writes.
			JSONArray mentionJArray = jsonObj.getJSONArray("mention");
			MomentMention[] mentionObjArray = new MomentMention[mentionJArray.length()];
			for (int i = 0; i < mentionObjArray.length; i++) {
				mentionObjArray[i] = new MomentMention();
				mentionObjArray[i].id = mentionJArray.getJSONObject(i).getInt("id");
				mentionObjArray[i].user = mentionJArray.getJSONObject(i).getString("user");
			}
			this.mentions = mentionObjArray;
			
			JSONArray likesJArray = jsonObj.getJSONArray("likes");
			MomentLike[] likesObjArray = new MomentLike[likesJArray.length()];
			for (int i = 0; i < likesObjArray.length; i++) {
				likesObjArray[i] = new MomentLike();
				likesObjArray[i].id = likesJArray.getJSONObject(i).getInt("id");
				likesObjArray[i].user = likesJArray.getJSONObject(i).getString("user");
			}	
			this.likes = likesObjArray;

			JSONArray commentsJArray = jsonObj.getJSONArray("comments");
			MomentComment[] commentsObjArray = new MomentComment[commentsJArray.length()];
			for (int i = 0; i < commentsObjArray.length; i++) {
				commentsObjArray[i] = new MomentComment();
				commentsObjArray[i].comment = commentsJArray.getJSONObject(i).getString("comment");
				Calendar commentCal = Calendar.getInstance();
				// A comment date is either epoch milliseconds or an object holding "date" text and
				// a "timezone". getLong fails on the object form, and that failure sends control
				// to the parsing branch.
				try {
					Long time = commentsJArray.getJSONObject(i).getLong("date_created");
					commentCal.setTimeInMillis(time);
				} catch (Exception ex) {
					JSONObject dateCreatedObj = commentsJArray.getJSONObject(i).getJSONObject("date_created");
					commentCal = Calendar.getInstance();
					sdf.setTimeZone(TimeZone.getTimeZone(dateCreatedObj.getString("timezone")));
					commentCal.setTime(sdf.parse(dateCreatedObj.getString("date")));
					commentCal = Utils.convertToLocal(commentCal);
				}
				commentsObjArray[i].date_created = commentCal;
				commentsObjArray[i].id = commentsJArray.getJSONObject(i).getInt("id");
				commentsObjArray[i].user = commentsJArray.getJSONObject(i).getString("user");
			}	
			this.comments = commentsObjArray;
			
			Calendar cal = Calendar.getInstance();
			// The moment's own date accepts the same two forms as the comment dates. Age is
			// derived only after date_created has been set.
			try {
				Long time = jsonObj.getLong("date_created");
				cal.setTimeInMillis(time);
			} catch (Exception ex) {
				JSONObject dateCreatedObj = jsonObj.getJSONObject("date_created");
				cal = Calendar.getInstance();
				sdf.setTimeZone(TimeZone.getTimeZone(dateCreatedObj.getString("timezone")));
				cal.setTime(sdf.parse(dateCreatedObj.getString("date")));
				cal = Utils.convertToLocal(cal);
			}
			this.date_created = cal; 
			this.age = Utils.formatRelativeTimestamp(this.date_created);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Requires images, mentions, likes, comments and date_created to be non-null, as they are
	 * after a full parseJSON, because only JSONException is caught here. Dates are written as
	 * milliseconds, and age is not written because parseJSON derives it.
	 */
	public JSONObject createJSON() {
		JSONObject data = new JSONObject();
		try {
			data.put("id", this.id);
			data.put("username", this.username);
			data.put("name", this.name);
			data.put("location", this.location);
			JSONArray imagesArr = new JSONArray();
			for (int i = 0; i < images.length; i++) {
				imagesArr.put(this.images[i]);
			}
			data.put("images", imagesArr);
			JSONArray mentionArr = new JSONArray();
			for (int i = 0; i < mentions.length; i++) {
				JSONObject obj = new JSONObject();
				obj.put("id", this.mentions[i].id);
				obj.put("user", this.mentions[i].user);
				mentionArr.put(obj);
			}
			data.put("mention", mentionArr);
			JSONArray likesArr = new JSONArray();
			for (int i = 0; i < likes.length; i++) {
				JSONObject obj = new JSONObject();
				obj.put("id", this.likes[i].id);
				obj.put("user", this.likes[i].user);
				likesArr.put(obj);
			}
			data.put("likes", likesArr);
			JSONArray commentsArr = new JSONArray();
			for (int i = 0; i < comments.length; i++) {
				JSONObject obj = new JSONObject();
				obj.put("comment", this.comments[i].comment);
				obj.put("id", this.comments[i].id);
				obj.put("user", this.comments[i].user);
				obj.put("date_created", this.comments[i].date_created.getTimeInMillis());
				commentsArr.put(obj);
			}
			data.put("comments", commentsArr);
			data.put("date_created", this.date_created.getTimeInMillis());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Orders moments newest first: an earlier moment returns 1 and so sorts after a later one. For
	 * example, 9:00 compared with 10:00 gives 1, and 10:00 compared with 9:00 gives -1.
	 */
	@Override
	public int compareTo(Moment that) {
		if (this.date_created.before(that.date_created)) {
			return 1;
		} else if (this.date_created.after(that.date_created)) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the change-support object created with this instance, for the binding framework.
	 */
	@Override
	public PresentationModelChangeSupport getPresentationModelChangeSupport() {
		return this.changeSupport;
	}
}
