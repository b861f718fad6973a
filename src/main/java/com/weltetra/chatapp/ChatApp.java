/*
 * Keeps the process-wide in-memory state of the chat client: the signed-in user, chats, contacts,
 * users not in contacts, radar users, moments, decoded bitmaps and a cache in front of
 * SharedPreferences. On startup, onCreate creates the maps and defaults and then loadContent fills
 * them from private files, each holding one JSON line. The save methods write those collections
 * back on the AsyncTask thread pool, and loadBitmap and saveBitmap move images between the bitmaps
 * map and private storage. Network tasks queued through AsyncTaskManager fetch profile data,
 * register the GCM id and clear it on logout. Logout cancels executing tasks, wipes the caches and
 * files and returns to LoginActivity.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.facebook.Session;
import com.weltetra.chatapp.gcm.GCMUtilities;
import com.weltetra.chatapp.models.Chat;
import com.weltetra.chatapp.models.Moment;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.LocationUtils;
import com.weltetra.chatapp.webservice.WebService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatApp extends Application
{
	public static String SERVER_DOMAIN = "http://app-server.example";
	/**
	 * Set in onCreate, so getApp returns null for any caller that runs before the application is
	 * created.
	 */
	private static ChatApp chatApp;
	
	/**
	 * Name of the SharedPreferences file that getPreference reads and setPreference writes.
	 */
	public static final String PREF_FILE = "pref_file";
	
	// SETTINGS
	public static final String PREF_CHAT_NOTIFICATIONS_ENABLED = "preference_chat_notifications";
	public static final String PREF_MOMENTS_LIKE_NOTIFICATIONS_ENABLED = "preference_moments_like_notifications";
	public static final String PREF_MOMENTS_COMMENT_NOTIFICATIONS_ENABLED = "preference_moments_comment_notifications";
	public static final String PREF_NOTIFICATION_SOUNDS_ENABLED = "preference_notification_sounds";
	public static final String PREF_RADAR_FILTER_DISTANCE = "preference_radar_filter_distance";
	public static final String PREF_RADAR_FILTER_WITH_PHOTOS_ONLY = "preference_radar_filter_with_photos_only";
	public static final String PREF_RADAR_FILTER_GENDER = "preference_radar_filter_gender";
	public static final String PREF_RADAR_FILTER_SEARCH_BY = "preference_radar_filter_search_by";
	public static final String PREF_RADAR_FILTER_PERPAGE = "preference_radar_filter_perpage";
	public static final String PREF_RADAR_FILTER_QUERY = "preference_radar_filter_query";
	public static final String PREF_RADAR_FILTER_INTEREST = "preference_radar_filter_interest";
	public static final String PREF_MOMENTS_FILTER_SEARCH_TYPE = "preference_moments_filter_search_type";
	public static final String PREF_MOMENTS_FILTER_SORT_BY = "preference_moments_sort_by";
	public static final String PREF_MOMENTS_FILTER_MAX_DISTANCE = "preference_moments_max_distance";
	public static final String PREF_MOMENTS_FILTER_GENDER = "preference_moments_filter_gender";
	public static final String PREF_MOMENTS_FILTER_CONTACTS_ONLY = "preference_moments_filter_contacts_only";
	public static final String PREF_ENABLE_BRUTE_LOCATION = "preference_enable_brute_location";
	public static final String PREF_BRUTE_LOCATION_LAT = "preference_brute_location_lat";
	public static final String PREF_BRUTE_LOCATION_LNG = "preference_brute_location_lng";
	public static final String PREF_DEFAULT_LOCATION_LAT = "preference_default_location_lat";
	public static final String PREF_DEFAULT_LOCATION_LNG = "preference_default_location_lng";
	public static final String PREF_MOMENTS_COUNT = "preference_moment_count";
	public static final String PREF_INVITE_COUNT = "preference_invite_count";
	public static final String PREF_DISTANCE_UNIT_MILES = "preference_distance_miles";
	
	public static final String PREF_TOKEN = "pref_token";
	public static final String PREF_USERNAME = "pref_username";
	public static final String PREF_REMEMEBER_USERNAME = "preference_remember_username";
	public static final String PREF_REMEMEBER_PASSWORD = "preference_remember_password";
	public static final String PREF_HAS_INIT_LOAD = "preference_has_initial_load";
	public static final String PREF_HAS_EDIT_LOCATION_INIT_LOAD = "preference_has_edit_location_init_load";
	
	/**
	 * Counts users added by AddUnknownContacts since contacts were last saved, for example batches
	 * of 2, 2 and 2 give 2, 4 and 6, so the save happens on the third batch and the count goes
	 * back to 0.
	 */
	private static int unknownCount = 0;
	
	/**
	 * Once a name has been read it stays here, even when its stored value is null, so later reads
	 * do not go to SharedPreferences again.
	 */
	private static Map<String, Object> preferences;
	private static Map<Integer, Chat> chats;
	private static Map<String, User> contacts;
	private static Map<String, User> unknownContacts;
	private static Map<String, User> radar;
	/**
	 * SaveRadar writes this list, while findUser looks users up in the radar map; loadRadar fills
	 * both.
	 */
	private static List<User> cacheRadar;
	private static Map<Integer, Moment> moments;
	/**
	 * SaveMoments writes this list, not the moments map, and loadMoments fills only the map.
	 */
	private static List<Moment> cacheMoments;
	/**
	 * Keyed by the same file name the bitmap is stored under in private storage.
	 */
	private static Map<String, Bitmap> bitmaps; 
	
	/**
	 * Instance field, unlike the static caches; getMyUser fills it from the "myuser" file when it
	 * is null.
	 */
	private User myUser;

	/**
	 * Defaults mix Boolean, Integer and String values, but anything read back from
	 * SharedPreferences is a String, so callers convert with toString and parse, as LoadMyUserInfo
	 * does with Boolean.parseBoolean.
	 */
	private static Map<String, Object> prefDefaults;
	
	/**
	 * Together with stopToast, this limits connection toasts to one per 3000 ms window.
	 */
	private boolean toasting = false;
	private Runnable stopToast = new Runnable()
	{
		@Override
		public void run()
		{
			toasting = false;
		}
	};

	public void onCreate()
	{
		this.chatApp = this;
		
		// The maps must exist before loadContent runs, because every loader puts into them.
		preferences = new HashMap<String, Object>();
		chats = new HashMap<Integer, Chat>();
		contacts = new HashMap<String, User>();
		unknownContacts = new HashMap<String, User>();
		radar = new HashMap<String, User>();
		cacheRadar = new ArrayList<User>();
		moments = new HashMap<Integer, Moment>();
		cacheMoments = new ArrayList<Moment>();
		bitmaps = new HashMap<String, Bitmap>();
		
		prefDefaults = new HashMap<String, Object>();
		prefDefaults.put(PREF_TOKEN, "");
		prefDefaults.put(PREF_USERNAME, "");
		prefDefaults.put(PREF_REMEMEBER_USERNAME, "");
		prefDefaults.put(PREF_REMEMEBER_PASSWORD, "");
		prefDefaults.put(PREF_HAS_INIT_LOAD, false);
		prefDefaults.put(PREF_HAS_EDIT_LOCATION_INIT_LOAD, false);
		prefDefaults.put(PREF_MOMENTS_FILTER_CONTACTS_ONLY, "contacts & radar");
		
		// prepare settings
		prefDefaults.put(PREF_CHAT_NOTIFICATIONS_ENABLED, true);
		prefDefaults.put(PREF_MOMENTS_LIKE_NOTIFICATIONS_ENABLED, true);
		prefDefaults.put(PREF_MOMENTS_COMMENT_NOTIFICATIONS_ENABLED, true);
		prefDefaults.put(PREF_NOTIFICATION_SOUNDS_ENABLED, true);
		prefDefaults.put(PREF_ENABLE_BRUTE_LOCATION, false);
		prefDefaults.put(PREF_RADAR_FILTER_DISTANCE, 10000);
		prefDefaults.put(PREF_RADAR_FILTER_WITH_PHOTOS_ONLY, false);
		prefDefaults.put(PREF_RADAR_FILTER_GENDER, "Male & Female");
		prefDefaults.put(PREF_RADAR_FILTER_SEARCH_BY, "Distance");
		prefDefaults.put(PREF_RADAR_FILTER_PERPAGE, 20);
		prefDefaults.put(PREF_RADAR_FILTER_QUERY, "");
		prefDefaults.put(PREF_RADAR_FILTER_INTEREST, "");
		prefDefaults.put(PREF_MOMENTS_FILTER_SEARCH_TYPE, "All");
		prefDefaults.put(PREF_MOMENTS_FILTER_SORT_BY, "Most Recent");
		prefDefaults.put(PREF_MOMENTS_FILTER_MAX_DISTANCE, 2500);
		prefDefaults.put(PREF_MOMENTS_FILTER_GENDER, "Male & Female");
		prefDefaults.put(PREF_MOMENTS_COUNT, 0);
		prefDefaults.put(PREF_INVITE_COUNT, 0);
		prefDefaults.put(PREF_DISTANCE_UNIT_MILES, true);
		
		// Called only after the maps and defaults are in place.
		loadContent();
	}
	
	public static ChatApp getApp()
	{
		return chatApp;
	}
	
	/**
	 * Each loader catches its own exceptions, so a missing or corrupt file leaves only that cache
	 * empty and the later loaders still run.
	 */
	public void loadContent()
	{
		loadMyUser();
		loadContacts();
		loadRadar();
		loadChats();
		loadMoments();
	}
	
	public String getToken()
	{
		// Gives the empty-string default until a token is stored, and again after clearData resets
		// it.
		return getPreference(PREF_TOKEN).toString();
	}
	
	public void setToken(String token)
	{
		setPreference(PREF_TOKEN, token);
	}
	
	public String getUsername()
	{
		return getPreference(PREF_USERNAME).toString();
	}
	
	public void setUsername(String username)
	{
		setPreference(PREF_USERNAME, username);
	}
	
	/**
	 * On the first read of a name, the stored string, or null when it is absent, is cached in
	 * preferences. A null value falls back to prefDefaults. For example, PREF_RADAR_FILTER_PERPAGE
	 * yields Integer 20 until it is set, and the String form after a restart. A name with neither
	 * a stored value nor a default yields null.
	 */
	public Object getPreference(String name)
	{
		if(!preferences.containsKey(name))
		{
			SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
			preferences.put(name, prefs.getString(name, null));
		}
		Object value = preferences.get(name);
		if(value == null)
		{
			value = prefDefaults.get(name);
		}
		return value;
	}
	
	/**
	 * Writes through both layers: memory keeps the object as given, while disk keeps "" + value,
	 * committed synchronously. For example, setPreference(PREF_MOMENTS_COUNT, 3) leaves Integer 3
	 * in memory and "3" on disk, so after a restart getPreference returns "3".
	 */
	public void setPreference(String name, Object value)
	{
		preferences.put(name, value);
		
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, "" + value);
		editor.commit();
		
		Log.i(getClass().getName(), name + "=" + value);
	}
	
	/**
	 * Later calls made within 3000 ms of a shown toast are dropped. new Handler() binds to the
	 * calling thread's Looper, so this must be called on a thread that has one, such as the main
	 * thread.
	 */
	public void notifyConnectionProblem()
	{
	    if (!toasting)
	    {
		    toasting = true;
		    Toast.makeText(getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
		    new Handler().postDelayed(stopToast, 3000);
	    }
	}

	/**
	 * Can still return null when the "myuser" file is absent or cannot be parsed.
	 */
	public User getMyUser() {
		if (myUser == null) {
			loadMyUser();
		}
		return myUser;
	}

	public void setMyUser(User myUser) {
		this.myUser = myUser;
	}

	/**
	 * The reply is handled in LoadMyUserInfo.onSuccess, which also stores contacts and chats and
	 * triggers the GCM sign-in.
	 */
	public void getMyUserInfo()
	{
		LoadMyUserInfo getMyInfo = new LoadMyUserInfo(getApplicationContext(), "get my user info: " + getUsername());
		AsyncTaskManager.queueTask(getMyInfo, BaseAsyncTask.PRIORITY_HIGH);
	}
	
	public void signInGCM()
	{
		// GCMUtilities.REG_ID is read when this method is called, not when the task runs.
		SignInGCM signGCM = new SignInGCM(getApplicationContext(), "sign in GCM: " + GCMUtilities.REG_ID);
		signGCM.gcmId = GCMUtilities.REG_ID;
		AsyncTaskManager.queueTask(signGCM, BaseAsyncTask.PRIORITY_NORMAL);
	}
	
	public void addUnknownContact(String username, BaseAdapter adapter)
	{
		HashSet<String> usernames = new HashSet<String>(1);
		usernames.add(username);
		
		addUnkownContacts(usernames, adapter);
	}
	
	/**
	 * The adapter may be null; when it is given, it is refreshed after the fetched users are
	 * stored.
	 */
	public void addUnkownContacts(HashSet<String> usernames, BaseAdapter adapter)
	{
		AddUnknownContacts addUnknownContact = new AddUnknownContacts(getApplicationContext(), "add unknown contact: " + usernames);
		addUnknownContact.usernames = usernames;
		addUnknownContact.adapter = adapter;
		AsyncTaskManager.queueTask(addUnknownContact, BaseAsyncTask.PRIORITY_NORMAL);
	}
	
	/**
	 * Fetches profiles for a set of usernames and stores them in unknownContacts, saving contacts
	 * in batches through unknownCount.
	 */
	public class AddUnknownContacts extends DefaultAsyncTask
	{
		/**
		 * Set by addUnkownContacts before queueing, and must be set before doInBackground runs.
		 */
		HashSet<String> usernames;
		public String query = "";
		private BaseAdapter adapter = null;
		
		public AddUnknownContacts(Context ctx, String desc)
		{
			super(ctx, desc);
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			return WebService.GetService().getProfileInfos(usernames, getToken());
		}

		@Override
		public void onSuccess()
		{
			try
			{
				// Expects response.data to be a JSONArray of profile objects; any other type
				// throws ClassCastException, which the catch below does not handle.
				JSONArray propertiesArrayObj = (JSONArray)response.data;
				// Counted before parsing, so entries whose parse fails still add to the count.
				unknownCount += propertiesArrayObj.length();
				
				for(int i = 0; i < propertiesArrayObj.length(); i++)
				{
					User user = new User();
					user.parseJSON(propertiesArrayObj.getJSONObject(i));
					// Keyed by username, so a username returned twice keeps only the last parsed
					// user.
					getUnknownContacts().put(user.username, user);
				}
				
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				
				if (unknownCount >= 5) {
					saveContacts();
					unknownCount = 0;
				}
			}
			catch(JSONException e)
			{
				// Users parsed before the JSON error stay in unknownContacts.
				onFail();
			}
		}

		@Override
		public void onFail()
		{
			super.onFail();
		}

		/**
		 * The body is empty and super is not called, so nothing happens for this task when there
		 * is no response.
		 */
		@Override
		public void onNoResponse()
		{
		}
		
	}
	
	public class LoadMyUserInfo  extends DefaultAsyncTask
	{

		public LoadMyUserInfo(Context ctx, String desc)
		{
			super(ctx, desc);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return WebService.GetService().getProfileInfo(getUsername(), getToken());
		}

		@Override
		public void onSuccess()
		{
			// Expects a map with "user" as a User, "contacts" as a User[] and "chats" as a List of
			// Chat.
			Map<String, Object> dataMap = (Map<String, Object>)response.data;
			User user = (User)dataMap.get("user");
			User[] contactsArr = (User[])dataMap.get("contacts");
			List<Chat> chatsArr = (List<Chat>)dataMap.get("chats");
			
			// set the myUser object
			setMyUser(user);
			// The server's username replaces the stored one, and findUser and isContactOrMe then
			// match on it.
			setUsername(user.username);
			
			// add contacts
			for(User u : contactsArr)
			{
				// Merges into the existing contacts: an entry with the same username is replaced
				// and all others are kept.
				contacts.put(u.username, u);
			}
			
			// add chats
			for(Chat c : chatsArr)
			{
				// Replaces any chat with the same id as a whole.
				chats.put(c.id, c);
			}
			
			signInGCM();
			// SaveMyUser reads getMyUser when it runs, so setMyUser must happen first.
			saveMyUser();
			
			// Runs only while PREF_HAS_INIT_LOAD is false, and this code does not set it. The
			// moments gender filter becomes the opposite of the user's gender: "Male" gives
			// "Female", and any other value gives "Male".
			if (!Boolean.parseBoolean(getPreference(PREF_HAS_INIT_LOAD).toString()) && user != null) {
				getApp().setPreference(PREF_MOMENTS_FILTER_GENDER, (user.gender.equals("Male")) ? "Female" : "Male");
			}
		}
	
	}

	/**
	 * Takes the token through setToken because logout queues this task and then calls clearData,
	 * which empties the stored token before the task may run.
	 */
	public class Logout extends DefaultAsyncTask
	{
		protected String token;

		public Logout(Context ctx, String desc)
		{
			super(ctx, desc);
		}
		
		public void setToken(String token)
		{
			this.token = token;
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Sends null for "endroidGcmId" with the token captured before logout cleared it.
			return WebService.GetService().setProfileProperty("endroidGcmId", null, token);
		}
		
	}
	
	class SignInGCM extends DefaultAsyncTask
	{
		/**
		 * Set by signInGCM before the task is queued.
		 */
		private String gcmId;
		
		public SignInGCM(Context ctx, String desc)
		{
			super(ctx, desc);
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Unlike Logout, this reads the token from preferences when it runs.
			return WebService.GetService().setProfileProperty("endroidGcmId", gcmId, getApp().getToken());
		}
		
	}
	
	/**
	 * Empties every in-memory cache and resets the user, username and token, then deletes the five
	 * JSON cache files. Saved bitmap files are not removed here.
	 */
	private void clearData()
	{
		getContacts().clear();
		getUnknownContacts().clear();
		getRadar().clear();
		getCacheRadar().clear();
		getChats().clear();
		getMoments().clear();
		getCacheMoments().clear();
		getBitmaps().clear();
		setMyUser(null);
		setUsername("");
		setToken("");
		
		File f = getFileStreamPath("chats");
		f.delete();
		
		f = getFileStreamPath("contacts");
		f.delete();

		f = getFileStreamPath("radar");
		f.delete();
		
		f = getFileStreamPath("moments");
		f.delete();

		f = getFileStreamPath("myuser");
		f.delete();
	}
	
	public void logout(Activity context, View loading, boolean deactivated)
	{
    	loading.setVisibility(View.VISIBLE);
    	
    	// Runs before the Logout task is queued and before clearData empties the caches.
    	AsyncTaskManager.cancelExecuting();
    	Session session = Session.getActiveSession();
    	if (session != null)
    	{
    	    session.closeAndClearTokenInformation();
    	}

    	// A deactivated account gets no server call; the loading view is hidden here and again
    	// below.
    	if (!deactivated)
    	{
	    	Logout logout = new Logout(getApplicationContext(), "log out");
	    	// Must read the token before clearData sets it to "".
	    	logout.setToken(getApp().getToken());
	    	AsyncTaskManager.queueTask(logout, BaseAsyncTask.PRIORITY_HIGH);
    	}
    	else
    	{
    		loading.setVisibility(View.GONE);
    	}
    	
    	// Runs right after Logout is queued, so it does not wait for the server reply.
    	clearData();
    	LocationUtils.stopLocationUpdates(getApplicationContext());
    	
    	loading.setVisibility(View.GONE);
    	Intent intent = new Intent(context, LoginActivity.class);
    	context.startActivity(intent);
    	context.overridePendingTransition(R.anim.animation_slide_from_left, R.anim.animation_slide_to_right);
    	// Finishing the calling activity after starting LoginActivity leaves the login screen in
    	// its place.
    	context.finish();
	}
	
	public Map<Integer, Chat> getChats()
	{
		return chats;
	}

	public Map<String, User> getContacts() {
		return contacts;
	}

	public Map<String, User> getUnknownContacts() {
		return unknownContacts;
	}
	
	public Map<String, User> getRadar() {
		return radar;
	}

	public List<User> getCacheRadar() {
		return cacheRadar;
	}

	public Map<Integer, Moment> getMoments() {
		return moments;
	}

	public List<Moment> getCacheMoments() {
		return cacheMoments;
	}

	public Map<String, Bitmap> getBitmaps() {
		return bitmaps;
	}

	/**
	 * Checks in this order: the own user, when the name equals the stored username; then contacts;
	 * then unknownContacts; then radar. The first hit wins, so a name found in both contacts and
	 * radar returns the contacts entry. A null name or no match gives null.
	 */
	public User findUser(String username)
	{
		User user = null;
		if(username != null)
		{
			if(username.equals(getUsername()))
			{
				user = getMyUser();
			}
			
			if(user == null)
			{
				user = contacts.get(username);
			}
			
			if(user == null)
			{
				user = unknownContacts.get(username);
			}
			
			if(user == null)
			{
				user = radar.get(username);
			}
		}
		
		return user;
	}
	
	/**
	 * Ignores unknownContacts and radar. A null username gives false, since HashMap accepts a null
	 * key and equals(null) is false.
	 */
	public boolean isContactOrMe(String username)
	{
		return getContacts().containsKey(username) || getUsername().equals(username);
	}
	
	/**
	 * Starts four independent background writes whose completion order is not fixed; myUser is not
	 * included.
	 */
	public void saveContent()
	{
		saveContacts();
		
		saveChats();
		
		saveRadar();
		
		saveMoments();
	}
	
	/**
	 * Deletes every file in private storage off the main thread, then starts the four saves from
	 * onPostExecute, so the writes begin only after the deletion ends. Bitmap files and "myuser"
	 * are deleted and are not written again here.
	 */
	class SaveContent extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			clearFiles();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			saveContacts();
			saveChats();
			saveRadar();
			saveMoments();
		}
		
	}
	
	private void clearFiles() {
		try {
			// getFileStreamPath("") resolves to the app's files directory itself.
			File f = getFileStreamPath("");
			
			for (File file : f.listFiles()) {
				file.delete();
			}
			
			Log.i("ChatApp", "bitmaps cleared");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Skips null, the literal "null", names with no cached bitmap and names for which new
	 * File(filename) exists. PNG is lossless, so the quality value 90 has no effect.
	 * openFileOutput accepts only plain names without path separators, and the exception it throws
	 * is caught below.
	 */
	public void saveBitmap(String filename) {
		if (filename != null) {
			File f = new File(filename);
			if (!filename.equals("null") && bitmaps.containsKey(filename) && !f.exists()) {
				try {
					Bitmap b = bitmaps.get(filename);
					if (b != null) {
						FileOutputStream pos = openFileOutput(filename, Context.MODE_PRIVATE);
						b.compress(Bitmap.CompressFormat.PNG, 90, pos);
						pos.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Does nothing for a null name, the literal "null" or a name that is already cached. Any I/O
	 * or decode exception is swallowed, leaving the map unchanged.
	 */
	public void loadBitmap(String filename) {
		if (filename != null && !filename.equals("null")) {
			try {
				if (!bitmaps.containsKey(filename)) {
					File f = getFileStreamPath(filename);
					
					if (f.exists()) {
						FileInputStream pis = openFileInput(filename);
						Bitmap b = BitmapFactory.decodeFileDescriptor(pis.getFD());
						
						// unreadable files are removed so they are not tried again
						if (b == null) {
							f.delete();
						} else {
							bitmaps.put(filename, b);
						}
						
						pis.close();
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Writes all chats as a single JSON line under "chats". loadChats reads only the first line,
	 * and JSONObject.toString produces no line breaks, which keeps the file readable.
	 */
	class SaveChats extends AsyncTask<Void, Void, Void>
	{
		// Copied where the task is made, on the main thread, which adds chats to the map while
		// the copy is written on the thread pool.
		private final List<Chat> saved = new ArrayList<Chat>(chats.values());

		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				JSONArray chatsJSONArr = new JSONArray();
				
				for(Chat c : saved)
				{
					chatsJSONArr.put(c.createJSON());
				}
				
				JSONObject chatsJSONObj = new JSONObject();
				chatsJSONObj.put("chats", chatsJSONArr);
				
				// MODE_PRIVATE replaces any previous contents. If createJSON throws first, the old
				// file is left as it was.
				FileOutputStream fos = openFileOutput("chats", Context.MODE_PRIVATE);

				PrintWriter writer = new PrintWriter(fos);
				writer.println(chatsJSONObj.toString());
				writer.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.i("ChatApp", "chats saved");
		}
		
	}
	
	public void saveChats()
	{
		try {
			// The SaveChats constructor runs on the calling thread, so the snapshot of chats is
			// taken here.
			new SaveChats().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Merges into the existing map instead of replacing it. When a chat id is already in memory,
	 * that chat's unsent value is kept. For example, if chat 7 is in memory with an unsent value
	 * and the file also holds chat 7, the file's chat goes into the map carrying the in-memory
	 * unsent value. A missing file throws FileNotFoundException, which is caught, and a parse
	 * error keeps the chats read before it.
	 */
	public void loadChats()
	{
		try
		{
			FileInputStream fis = openFileInput("chats");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String jsonStr = reader.readLine();
			fis.close();
			reader.close();
			
			if(jsonStr != null)
			{
				JSONObject chatsJson = (new JSONObject(jsonStr));
				
				JSONArray chatsJSONArr = chatsJson.getJSONArray("chats");
				
				for(int i = 0; i < chatsJSONArr.length(); i++)
				{
					JSONObject chatObj = chatsJSONArr.getJSONObject(i);
					Chat c = new Chat();
					c.parseJSON(chatObj);
					if (chats.containsKey(c.id))
					{
						c.unsent = chats.get(c.id).unsent;
					}
					
					chats.put(c.id, c);
				}
				
				Log.i("ChatApp", "chats loaded");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	class SaveMoments extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				JSONArray momentsJSONArr = new JSONArray();
				
				// Reads cacheMoments when the task runs on the pool thread, with no copy taken at
				// creation as SaveChats does.
				for(Moment m : cacheMoments)
				{
					momentsJSONArr.put(m.createJSON());
				}
				
				JSONObject momentsJSONObj = new JSONObject();
				momentsJSONObj.put("moments", momentsJSONArr);
				
				FileOutputStream fos = openFileOutput("moments", Context.MODE_PRIVATE);

				PrintWriter writer = new PrintWriter(fos);
				writer.println(momentsJSONObj.toString());
				writer.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.i("ChatApp", "moments saved");
		}
	}
	
	public void saveMoments()
	{
		try {
			new SaveMoments().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fills the moments map by id and preloads only the first image of each moment that has one.
	 * cacheMoments is left untouched.
	 */
	public void loadMoments()
	{
		try
		{
			FileInputStream fis = openFileInput("moments");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String jsonStr = reader.readLine();
			fis.close();
			reader.close();
			
			if(jsonStr != null)
			{
				JSONObject momentsJson = (new JSONObject(jsonStr));
				
				JSONArray momentsArr = momentsJson.getJSONArray("moments");
				
				for(int i = 0; i < momentsArr.length(); i++)
				{
					JSONObject momentObj = momentsArr.getJSONObject(i);
					Moment m = new Moment();
					m.parseJSON(momentObj);
					moments.put(m.id, m);
					
					if (m.images.length != 0) {
						loadBitmap(m.images[0]);
					}
				}
				
				Log.i("ChatApp", "moments loaded");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores contacts and unknownContacts in one file under "contacts" and "unknown", and
	 * loadContacts reads both back.
	 */
	class SaveContacts extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				JSONArray contactsJSONArr = new JSONArray();
				
				// The maps are read when the task runs, not copied when it is created.
				for(User u : contacts.values())
				{
					contactsJSONArr.put(u.createJSON());
				}
				
				JSONArray unknownJSONArr = new JSONArray();
				
				for(User u : unknownContacts.values())
				{
					unknownJSONArr.put(u.createJSON());
				}
				
				JSONObject contactsJSONObj = new JSONObject();
				contactsJSONObj.put("contacts", contactsJSONArr);
				contactsJSONObj.put("unknown", unknownJSONArr);
				
				FileOutputStream fos = openFileOutput("contacts", Context.MODE_PRIVATE);

				PrintWriter writer = new PrintWriter(fos);
				writer.println(contactsJSONObj.toString());
				writer.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.i("ChatApp", "contacts saved");
		}
		
	}
	
	public void saveContacts()
	{
		try {
			// Called on every fifth added unknown user and from saveContent, and each call starts
			// a separate write to the same file.
			new SaveContacts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	class SaveMyUser extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				JSONObject myUserJSONObj = new JSONObject();
				// If getMyUser returns null, the NullPointerException is caught before
				// openFileOutput, so the existing file is kept.
				myUserJSONObj.put("myuser", getMyUser().createJSON());
				
				FileOutputStream fos = openFileOutput("myuser", Context.MODE_PRIVATE);

				PrintWriter writer = new PrintWriter(fos);
				writer.println(myUserJSONObj.toString());
				writer.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.i("ChatApp", "my user saved");
		}
		
	}
	
	public void saveMyUser()
	{
		try {
			new SaveMyUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes cacheRadar; loadRadar reads the file back into the radar map keyed by username and
	 * into cacheRadar.
	 */
	class SaveRadar extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				JSONArray radarJSONArr = new JSONArray();
				
				// Users present only in the radar map and not in cacheRadar are not written.
				for(User u : cacheRadar)
				{
					radarJSONArr.put(u.createJSON());
				}
				
				JSONObject radarJSONObj = new JSONObject();
				radarJSONObj.put("radar", radarJSONArr);
				
				FileOutputStream fos = openFileOutput("radar", Context.MODE_PRIVATE);

				PrintWriter writer = new PrintWriter(fos);
				writer.println(radarJSONObj.toString());
				writer.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.i("ChatApp", "radar saved");
		}
		
	}
	
	public void saveRadar()
	{
		try {
			new SaveRadar().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads the "contacts" array and then the "unknown" array, preloading each user's photo and
	 * background bitmaps. A file without the "unknown" key throws after the contacts are loaded,
	 * leaving unknownContacts unfilled.
	 */
	public void loadContacts()
	{
		try
		{
			FileInputStream fis = openFileInput("contacts");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String jsonStr = reader.readLine();
			fis.close();
			reader.close();
			
			if(jsonStr != null)
			{
				JSONObject contactsJson = (new JSONObject(jsonStr));
				JSONArray contactsJSONArr = contactsJson.getJSONArray("contacts");
				
				for(int i = 0; i < contactsJSONArr.length(); i++)
				{
					User u = new User();
					u.parseJSON(contactsJSONArr.getJSONObject(i));
					getContacts().put(u.username, u);
					
					Log.i("ChatApp", u.username + " added to contacts");
					
					loadBitmap(u.photo);
					loadBitmap(u.background);
				}
				
				// Reuses the variable for the second array written by SaveContacts.
				contactsJSONArr = contactsJson.getJSONArray("unknown");
				
				for(int i = 0; i < contactsJSONArr.length(); i++)
				{
					User u = new User();
					u.parseJSON(contactsJSONArr.getJSONObject(i));
					getUnknownContacts().put(u.username, u);
					
					Log.i("ChatApp", u.username + " added to unknown contacts");
					
					loadBitmap(u.photo);
					loadBitmap(u.background);
				}
				
				Log.i("ChatApp", "contacts loaded");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Besides setting myUser, writes the file's username to SharedPreferences through setUsername
	 * on every successful load.
	 */
	public void loadMyUser()
	{
		try
		{
			FileInputStream fis = openFileInput("myuser");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String jsonStr = reader.readLine();
			fis.close();
			reader.close();
			
			if(jsonStr != null)
			{
				JSONObject myuserJson = (new JSONObject(jsonStr));
				User user = new User();
				user.parseJSON(myuserJson.getJSONObject("myuser"));
				
				setMyUser(user);
				setUsername(user.username);
				
				Log.i("ChatApp", "my user loaded");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Each user goes into the radar map, keyed by username, and into cacheRadar, in file order.
	 * Duplicate usernames therefore give one map entry but several list entries, and a second call
	 * without clearing appends to cacheRadar again.
	 */
	public void loadRadar()
	{
		try
		{
			FileInputStream fis = openFileInput("radar");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String jsonStr = reader.readLine();
			fis.close();
			reader.close();
			
			if(jsonStr != null)
			{
				JSONArray radarJSONArr = (new JSONObject(jsonStr)).getJSONArray("radar");
				
				for(int i = 0; i < radarJSONArr.length(); i++)
				{
					User u = new User();
					u.parseJSON(radarJSONArr.getJSONObject(i));
					getRadar().put(u.username, u);
					getCacheRadar().add(u);
					
					Log.i("ChatApp", u.username + " added to radar");
					
					loadBitmap(u.photo);
					loadBitmap(u.background);
				}
				
				Log.i("ChatApp", "radar loaded");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
