/*
 * Handles incoming push broadcasts by branching on the title extra. New chat messages, moment
 * likes and moment comments each become a status-bar notification, gated by the app's notification
 * preferences. Both notification paths share one static NotificationManager and one static
 * builder, so each call resets icon, text, style, sound and intent before posting. The result code
 * is set to OK after any branch, including an unknown or missing title.
 */
package com.weltetra.chatapp.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.weltetra.chatapp.ChatActivity;
import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.ChatsFragment;
import com.weltetra.chatapp.SingleMomentActivity;
import com.weltetra.chatapp.models.Chat;
import com.weltetra.chatapp.uk.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	final static String MESSAGE = "message";
	final static String TO = "to_username";
	final static String FROM = "from_username";
	final static String CHAT_ID = "chat_id";
	final static String MOMENT_ID = "moment_id";
	public final static int NOTIFICATION_ID = 1;

	final static String TITLE = "title";
	final static String TITLE_NEW_MESSAGE = "NEW_MESSAGE";
	
	final static String TITLE_MOMENT_COMMENT = "MOMENT_COMMENT";
	final static String TITLE_MOMENT_LIKE = "MOMENT_LIKE";

	final static String TAG = "GCMBroadcastReceiver";
	final static String TITLE_STOP_TYPING = "STOP_TYPING";
	final static String TITLE_START_TYPING = "START_TYPING";

	/**
	 * Set lazily by the generate methods, so it stays null until a notification has been posted in
	 * this process.
	 */
	private static NotificationManager mNotificationManager;
	/**
	 * Created once and reused for every notification, so any field not reset on each call carries
	 * over to the next notification.
	 */
	private static NotificationCompat.Builder mBuilder;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Receiving broadcast");
		Log.i(TAG, intent.getExtras().toString());
		for (String key : intent.getExtras().keySet()) {
			Log.i("Extras", key + "=" + intent.getStringExtra(key));
		}
		if (intent.hasExtra(TITLE)) {
			String title = intent.getStringExtra(TITLE);
			if (title.equals(TITLE_STOP_TYPING)
					|| title.equals(TITLE_START_TYPING)) {
				generateTypingNotification(context, intent.getStringExtra(FROM), intent.getStringExtra(TITLE));
			} else if (title.equals(TITLE_NEW_MESSAGE)) {
				try {
					// For chat messages the payload is a JSON string in the message extra,
					// carrying from_username, message and chat_id. A missing key throws
					// JSONException, which is caught and logged, and no notification is shown.
					JSONObject message = new JSONObject(intent.getStringExtra(MESSAGE));
					if (message.has(FROM) && message.getString(MESSAGE)!= null) {
						Log.i(TAG, "Message received from " + message.getString(FROM) + ": " + message.getString(MESSAGE));
						// The preference value is turned into text and parsed, so only a
						// case-insensitive "true" enables notifications. Anything else, "1"
						// included, counts as off.
						if (Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_chat_notifications").toString())) {
							generateChatNotification(context, message.getInt(CHAT_ID), message.getString(FROM) , message.getString(MESSAGE));
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSON Error: " + e.getMessage());
					e.printStackTrace();
				}
			} else if (title.equals(TITLE_MOMENT_LIKE) || title.equals(TITLE_MOMENT_COMMENT)) {
				try {
					String username = intent.getStringExtra(FROM);
					// Skip notifications about the user's own actions
					if (!ChatApp.getApp().getMyUser().username.equals(username)) {
						
						// Moment events carry their fields as plain extras rather than JSON. A
						// non-numeric moment_id throws NumberFormatException, which is caught
						// below along with everything else.
						int momentId = Integer.parseInt(intent.getStringExtra(MOMENT_ID));
						String note;
						if (title.equals(TITLE_MOMENT_LIKE)) {
							note = String.format("%s likes your moment", username);
						} else {
							note = String.format("%s commented your moment: %s", username, intent.getStringExtra(MESSAGE));
						}
						// Likes and comments are both gated by this same likes preference.
						if (Boolean.parseBoolean( ChatApp.getApp().getPreference("preference_moments_like_notifications").toString() )) {
							generateMomentsNotification(context, momentId, username, note);
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		setResultCode(Activity.RESULT_OK);
	}

	private static void generateTypingNotification(Context context, String from,
			String cmd) {
	}

	private static void generateMomentsNotification(Context context, int moment_id, String from, String note) {
		int icon = R.drawable.ic_launcher;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent contentIntent = new Intent(context, SingleMomentActivity.class);
		contentIntent.putExtra(MOMENT_ID, moment_id);

		PendingIntent notificationIntent = PendingIntent.getActivity(context,
				moment_id, contentIntent, 0);

		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(context);
		}
		mBuilder.setSmallIcon(icon);
		mBuilder.setContentTitle(context.getString(R.string.app_name));
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
		mBuilder.setContentText(note);
		// The shared builder keeps a sound once set, so it is cleared when sounds are off.
		mBuilder.setSound(Boolean.parseBoolean( ChatApp.getApp().getPreference("preference_notification_sounds").toString() )
				? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null);
		mBuilder.setContentIntent(notificationIntent);
		mBuilder.setAutoCancel(true);
		mNotificationManager.notify(moment_id, mBuilder.build());
	}

	private static void generateChatNotification(Context context, int chat_id, String from, String message) {
		// Whether a chat is in the foreground decides below between posting a notification and
		// just reloading that chat's messages.
		ChatActivity activity = GCMUtilities.foregroundChat;
		Map<Integer, Chat> cachedChats = ChatApp.getApp().getChats();
		// The cached chat is updated first so its unread count and preview stay current whether or
		// not a notification follows. For example, a cached chat with unread 2 becomes 3.
		if (cachedChats.containsKey(chat_id)) {
			Chat c = cachedChats.get(chat_id);
			c.unread++;
			c.lastMessage.message = message;
		}
		if (ChatsFragment.fragment != null) {
			ChatsFragment.fragment.getChats(1);
		}
		// Only notify when the chat is not already open in the foreground
		if ((activity == null) || (activity.chat.id != chat_id)) {

			int icon = R.drawable.ic_launcher;
			// For example, from "user1" with "hi" the text reads "From user1: hi".
			String note = String.format("From %s: %s", from, message);
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent contentIntent = new Intent(context, ChatActivity.class);
			contentIntent.putExtra(CHAT_ID, chat_id);
			contentIntent.putExtra(
					"opened_from_notification", true);

			// chat_id serves as both the request code and the notification id, so a second message
			// in the same chat replaces the first notification instead of stacking.
			PendingIntent notificationIntent = PendingIntent.getActivity(
					context, chat_id, contentIntent, 0);

			if (mBuilder == null) {
				mBuilder = new NotificationCompat.Builder(context);
			}
			mBuilder.setSmallIcon(icon);
			mBuilder.setContentTitle(context.getString(R.string.app_name));
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
			mBuilder.setContentText(note);
			// The shared builder keeps a sound once set, so it is cleared when sounds are off.
			mBuilder.setSound(Boolean.parseBoolean( ChatApp.getApp().getPreference("preference_notification_sounds").toString() )
					? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null);
			mBuilder.setContentIntent(notificationIntent);
			mBuilder.setAutoCancel(true);
			mNotificationManager.notify(chat_id, mBuilder.build());
		} else {
			// The chat is already on screen, so its messages are reloaded instead of a
			// notification being posted.
			activity.getMessages();
		}
	}

	/**
	 * Does nothing until a notification has been posted in this process, because the manager is
	 * only obtained inside the generate methods.
	 */
	public static void cancelChatNotification(int chat_id) {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(chat_id);
		}
	}
	
}
