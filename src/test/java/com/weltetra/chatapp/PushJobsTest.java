/*
 * Robolectric tests that drive the app's push and start-up jobs against the web service: GCM
 * registration, incoming pushes becoming unread counts, notifications and screens, loading and
 * saving the user's data, keeping the device location, and turning an unreachable server or a
 * missing connection into toasts. A push is faked by broadcasting a GCM receive intent and idling
 * the main looper, and notifications are read back from the shadow notification manager. Accounts
 * and messages are made on the server through WebService, and waitUntil polls for work that
 * finishes off the test thread. RadarJobsTest reuses restartApp from here.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.weltetra.chatapp.gcm.GCMIntentService;
import com.weltetra.chatapp.gcm.GCMUtilities;
import com.weltetra.chatapp.models.Chat;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.LocationUtils;
import com.weltetra.chatapp.webservice.WebService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushJobsTest extends AppTest {

    /** No screens are left from earlier tests for a push to reload. */
    @Before
    public void noScreensOpen() {
        // Both fields are static and outlive a test. Clearing them means a push only reloads a
        // screen instead of notifying when the test itself opened that screen.
        ChatsFragment.fragment = null;
        GCMUtilities.foregroundChat = null;
    }

    /**
     * Reads a profile property back from the server with the given token, so a test can check that
     * the app sent a value there.
     */
    private static String onServer(String property, String token) {
        return WebService.GetService().getProfileProperty(property, token).data.toString();
    }

    /** Another account sends me a message; returns the chat id. */
    static int messageFrom(String otherToken, String me, String text, String file) throws Exception {
        // The reply is JSON text. Its chat_id is the key tests use to find the chat in
        // ChatApp.getChats().
        String sent = WebService.GetService().addMessage(-1, new String[] { me }, text, file, otherToken).data.toString();
        return new JSONObject(sent).getInt("chat_id");
    }

    /** A push as GCM delivers it to the app. */
    static void push(String title, String... extras) {
        // The action and the category (the app's package) are what the app's GCM receiver listens
        // for.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.weltetra.chatapp.uk")
                .putExtra("title", title);
        // Extras come in key, value pairs, e.g. "moment_id", "7" becomes one string extra; an odd
        // count throws on the last key.
        for (int k = 0; k < extras.length; k += 2)
            i.putExtra(extras[k], extras[k + 1]);
        ChatApp.getApp().sendBroadcast(i);
        // Runs the receiver and everything it posts before returning, so callers can assert at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> notifications() {
        ShadowNotificationManager nm = shadowOf((NotificationManager) ChatApp.getApp().getSystemService(Context.NOTIFICATION_SERVICE));
        return nm.getAllNotifications();
    }

    static String text(Notification n) {
        // EXTRA_TEXT is the notification's body line; a notification without one makes this throw.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Loads my user, contacts and chats as the home screen does at start. */
    static void loadMyInfo() throws Exception {
        ChatApp.getApp().getMyUserInfo();
        // The load finishes off the calling thread, so poll until the user is set.
        waitUntil(() -> ChatApp.getApp().getMyUser() != null);
    }

    @Test
    public void deviceRegistersAtStartAndTheIdReachesTheServer() throws Exception {
        logIn();
        final String token = ChatApp.getApp().getToken();
        // With no kept id, the splash screen starts the registration service. Robolectric only
        // records that start, so the test builds the service from the recorded intent and runs it
        // by hand.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent registration = shadowOf(ChatApp.getApp()).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        waitUntil(() -> GCMUtilities.REG_ID.startsWith("gcm-"));
        final String id = GCMUtilities.REG_ID;

        // The splash screen then opens HomeActivity, and only after that screen is set up does the
        // server get the id.
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        waitUntil(() -> id.equals(onServer("endroidGcmId", token)));

        // The next start takes the kept id at once.
        GCMUtilities.REG_ID = null;
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(id, GCMUtilities.REG_ID);
        // No service recorded means the kept id made a second registration unnecessary.
        assertNull(shadowOf(ChatApp.getApp()).getNextStartedService());
    }

    @Test
    public void newMessagePushCountsItNotifiesAndOpensTheChat() throws Exception {
        String me = logIn();
        String other = newName();
        String otherToken = register(other, "pw");
        int chatId = messageFrom(otherToken, me, "hello", null);
        loadMyInfo();
        Chat chat = ChatApp.getApp().getChats().get(chatId);
        // Takes the count before the push, so the check is +1 whatever the server had.
        int unread = chat.unread;

        messageFrom(otherToken, me, "are you there?", null);
        // The message extra is itself a JSON string with sender, text and chat id, in the shape
        // the app parses.
        push("NEW_MESSAGE", "message", new JSONObject().put("from_username", other).put("message", "are you there?")
                .put("chat_id", chatId).toString());

        // The push updates the very Chat object loaded above, not a copy.
        assertEquals(unread + 1, chat.unread);
        assertEquals("are you there?", chat.lastMessage.message);
        Notification n = notifications().get(0);
        assertEquals("From " + other + ": are you there?", text(n));
        assertNotNull(n.sound);
        // The shadow PendingIntent yields the intent it would launch. Building ChatActivity from
        // it proves the notification opens this chat.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertEquals(chatId, chatScreen.chat.id);
    }

    @Test
    public void momentPushesNotifyAndOpenTheMoment() throws Exception {
        logIn();
        loadMyInfo();
        push("MOMENT_LIKE", "from_username", "ann", "moment_id", "7");
        push("MOMENT_COMMENT", "from_username", "bob", "moment_id", "8", "message", "nice");
        List<Notification> all = notifications();
        // Two notifications, not one replaced, so like and comment pushes are posted separately.
        assertEquals(2, all.size());
        assertEquals("ann likes your moment", text(all.get(0)));
        assertEquals("bob commented your moment: nice", text(all.get(1)));
        Intent open = shadowOf(all.get(0).contentIntent).getSavedIntent();
        assertEquals(SingleMomentActivity.class.getName(), open.getComponent().getClassName());
        // The push carried "7" as a string, but the opening intent holds it as an int.
        assertEquals(7, open.getIntExtra("moment_id", -1));
    }

    @Test
    public void notificationChoicesFollowTheSettings() throws Exception {
        String me = logIn();
        String other = newName();
        String otherToken = register(other, "pw");
        int chatId = messageFrom(otherToken, me, "hello", null);
        loadMyInfo();
        ChatApp app = ChatApp.getApp();
        String message = new JSONObject().put("from_username", other).put("message", "one").put("chat_id", chatId).toString();

        // Preferences are stored as the strings "true" and "false".
        app.setPreference(ChatApp.PREF_CHAT_NOTIFICATIONS_ENABLED, "false");
        push("NEW_MESSAGE", "message", message);
        assertEquals(0, notifications().size());

        app.setPreference(ChatApp.PREF_CHAT_NOTIFICATIONS_ENABLED, "true");
        push("NEW_MESSAGE", "message", message);
        assertNotNull(notifications().get(0).sound);
        app.setPreference(ChatApp.PREF_NOTIFICATION_SOUNDS_ENABLED, "false");
        push("NEW_MESSAGE", "message", message);
        assertNull(notifications().get(0).sound);

        // The comment push goes out while the like setting is off, and the like push names the
        // logged-in user as sender. A chat notification already shows (get(0) succeeded above), so
        // a count of one means neither moment push added one.
        app.setPreference(ChatApp.PREF_MOMENTS_LIKE_NOTIFICATIONS_ENABLED, "false");
        push("MOMENT_COMMENT", "from_username", other, "moment_id", "8", "message", "nice");
        app.setPreference(ChatApp.PREF_MOMENTS_LIKE_NOTIFICATIONS_ENABLED, "true");
        push("MOMENT_LIKE", "from_username", me, "moment_id", "9");
        assertEquals(1, notifications().size());

        // With the chat on screen it reloads instead of notifying.
        final ChatActivity open = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chat_id", chatId)).setup().get();
        // Waits for the open chat to show its first message before anything new arrives.
        waitUntil(() -> lastText(open).equals("hello"));
        messageFrom(otherToken, me, "two", null);
        int shown = notifications().size();
        push("NEW_MESSAGE", "message", message);
        assertEquals(shown, notifications().size());
        // The pushed payload says "one", yet the screen must show "two", sent on the server before
        // the push, so the screen refetches rather than using the payload.
        waitUntil(() -> lastText(open).equals("two"));
    }

    private static String lastText(ChatActivity chat) {
        android.widget.Adapter list = ((android.widget.ListView) chat.findViewById(R.id.list_messages)).getAdapter();
        // Text of the last row in the message list, or "" while the list is empty.
        return list.getCount() == 0 ? "" : ((com.weltetra.chatapp.models.Message) list.getItem(list.getCount() - 1)).message;
    }

    /** The app started anew in the same files: caches and preferences are read again. */
    static void restartApp() {
        // Dropping the in-memory user makes onCreate read it back from the saved file.
        ChatApp.getApp().setMyUser(null);
        ChatApp.getApp().onCreate();
    }

    @Test
    public void myInfoContactsAndChatsLoad() throws Exception {
        String me = logIn();
        String other = newName();
        String otherToken = register(other, "pw");
        WebService.GetService().addContact(other, ChatApp.getApp().getToken());
        int chatId = messageFrom(otherToken, me, "hello", null);
        loadMyInfo();
        // The assertions expect every registered account to be named "Name " plus its username.
        assertEquals("Name " + me, ChatApp.getApp().getMyUser().name);
        assertEquals("Name " + other, ChatApp.getApp().getContacts().get(other).name);
        Chat chat = ChatApp.getApp().getChats().get(chatId);
        assertEquals("hello", chat.lastMessage.message);
        // The single message from the other account still counts as unread.
        assertEquals(1, chat.unread);
    }

    @Test
    public void unknownUsersAreFetched() throws Exception {
        logIn();
        final String stranger = newName();
        register(stranger, "pw");
        // Fetching the stranger finishes off this thread, hence the poll. findUser then finds the
        // stranger among the unknown contacts.
        ChatApp.getApp().addUnknownContact(stranger, null);
        waitUntil(() -> ChatApp.getApp().getUnknownContacts().containsKey(stranger));
        assertEquals("Name " + stranger, ChatApp.getApp().findUser(stranger).name);
    }

    @Test
    public void savedContentIsThereAfterARestart() throws Exception {
        String me = logIn();
        String other = newName();
        String otherToken = register(other, "pw");
        WebService.GetService().addContact(other, ChatApp.getApp().getToken());
        int chatId = messageFrom(otherToken, me, "hello", null);
        final String stranger = newName();
        register(stranger, "pw");
        loadMyInfo();
        ChatApp.getApp().addUnknownContact(stranger, null);
        waitUntil(() -> ChatApp.getApp().getUnknownContacts().containsKey(stranger));
        // The files are written off this thread. Each of the three must be non-empty before the
        // restart reads them.
        ChatApp.getApp().saveContent();
        for (final String file : new String[] { "myuser", "contacts", "chats" })
            waitUntil(() -> ChatApp.getApp().getFileStreamPath(file).length() > 0);

        restartApp();
        assertEquals(me, ChatApp.getApp().getMyUser().username);
        assertEquals("Name " + other, ChatApp.getApp().getContacts().get(other).name);
        assertEquals("Name " + stranger, ChatApp.getApp().getUnknownContacts().get(stranger).name);
        Chat chat = ChatApp.getApp().getChats().get(chatId);
        assertEquals("hello", chat.lastMessage.message);
        assertEquals(1, chat.unread);
    }

    @Test
    public void deviceLocationIsKeptInThePreferences() throws Exception {
        ChatApp app = ChatApp.getApp();
        LocationUtils.startLocationUpdates(app);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.125);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the listener registered above, and idling runs it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        restartApp();
        // The coordinates survive a restart as strings in the preferences, e.g. 51.5 read back as
        // "51.5".
        assertEquals("51.5", app.getPreference(ChatApp.PREF_DEFAULT_LOCATION_LAT));
        assertEquals("-0.125", app.getPreference(ChatApp.PREF_DEFAULT_LOCATION_LNG));
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOutWithAMessage() throws Exception {
        logIn();
        // Port 0 picks a free port. The socket accepts connections but never reads or answers, so
        // every request to it hangs until the client gives up.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ChatApp.SERVER_DOMAIN = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort();
        Activity profile = Robolectric.buildActivity(com.weltetra.chatapp.settings.ProfileActivity.class).setup().get();
        // Runs the main looper over 31 seconds of its clock, past the point the test expects the
        // request to have timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(ShadowToast.showedToast("Unable to reach server. Please try again later."));
        profile.onBackPressed();
        // Closing the socket releases the port.
        silent.close();
    }

    @Test
    public void withoutAConnectionJobsSaySo() throws Exception {
        logIn();
        ConnectivityManager cm = (ConnectivityManager) ChatApp.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app reports that it has no connection instead of
        // calling the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity profile = Robolectric.buildActivity(com.weltetra.chatapp.settings.ProfileActivity.class).setup().get();
        waitUntil(() -> ShadowToast.showedToast("No internet connection."));
        // the screen tries again until my info loads; leaving it stops that
        profile.onBackPressed();
    }
}
