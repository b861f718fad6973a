/*
 * Drives the chat app end to end under Robolectric against a live web service. Static helpers make
 * extra accounts and push messages, files and history reads straight through WebService, while the
 * tests open the app's activities, click, type and touch their views, and then check both the
 * screen and the server. Most tests log in the device user, seed a chat from another account with
 * send or sendFile, and open it with openChat. That helper loads my user and the chat map before
 * starting ChatActivity and waiting for its rows. Screens that return results are started by hand
 * from the intent the previous screen launched, and their result intent is fed back with
 * receiveResult, so each hop between activities is reproduced step by step.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetra.chatapp.models.Chat;
import com.weltetra.chatapp.models.Message;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * logIn, register, newName, waitUntil and server are not declared here or statically imported, so
 * they come from AppTest.
 */
public class ChatJobsTest extends AppTest {

    /** Another account: its name and token. */
    static String[] other() {
        // Index 0 is the username and index 1 the token returned by register, a layout every
        // caller relies on (bob[0] for names, bob[1] for sending and reading as Bob); all accounts
        // share the same password.
        String name = newName();
        return new String[] { name, register(name, "secret1") };
    }

    /** Sends from the token's owner to a new or existing chat with the names; returns the chat id. */
    static int sendFile(String token, String text, String file, String... to) throws Exception {
        // Passing -1 instead of a chat id addresses the message by the recipient names alone. The
        // reply's data is turned into a string and parsed as JSON, so a reply without chat_id
        // throws JSONException and fails the test.
        Object data = WebService.GetService().addMessage(-1, to, text, file, token).data;
        return new JSONObject(data.toString()).getInt("chat_id");
    }

    static int send(String token, String text, String... to) throws Exception {
        // A null file makes a plain text message.
        return sendFile(token, text, null, to);
    }

    /** Uploads a file as the other user's app would; returns its name on the server. */
    static String upload(File f) {
        // The returned name is what sendFile takes as its file argument;
        // receivedPhotoOpensFullScreen also builds the viewer's uri from it.
        return WebService.GetService().uploadFile(f.getAbsolutePath()).data.toString();
    }

    /** A real small picture in the app's cache. */
    static File picture() throws Exception {
        File f = new File(ChatApp.getApp().getCacheDir(), "picture.png");
        // A blank 40 by 30 RGB image written as PNG gives decoding code a real image. Each call
        // overwrites the same cache path.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** The chat's messages on the server as the token's owner reads them, newest first. */
    @SuppressWarnings("unchecked")
    static List<Message> history(int chatId, String token) {
        // The cast is unchecked, so data of another type fails only when an element is read. Tests
        // read get(0) as the newest message; for example, right after "how are you" is sent,
        // get(0).message is that text.
        return (List<Message>) WebService.GetService().getMessageHistory(chatId, -1, 0, token).data;
    }

    @SuppressWarnings("unchecked")
    static List<Chat> openChats(String token) {
        // Only the chats this 1, 20 request returns are seen. Callers read get(0) as the chat
        // under test, or check that the list is empty.
        return (List<Chat>) WebService.GetService().openChats(1, 20, token).data;
    }

    static String text(View v, int id) {
        // A missing id makes findViewById return null, and the cast then throws a
        // NullPointerException instead of returning text.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int position) {
        // A ListView keeps children only for visible rows, so the adapter position is shifted by
        // the first visible one. For example, position 2 with first visible 0 gives child 2. A row
        // scrolled off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static Message last(ListView list) {
        // Reads from the adapter rather than the views, so it sees a message before its row is
        // laid out. On an empty list the index is -1.
        return (Message) list.getAdapter().getItem(list.getCount() - 1);
    }

    static void loadMe() throws Exception {
        // Starts the request, then waits until getMyUser is set, since nothing is returned to
        // check.
        ChatApp.getApp().getMyUserInfo();
        waitUntil(() -> ChatApp.getApp().getMyUser() != null);
    }

    /** Loads my account and chats as Home does, then opens the chat as its notification does. */
    static ChatActivity openChat(final int chatId, int messages) throws Exception {
        loadMe();
        // ChatActivity is opened with only chat_id, so the chat must already be in the app's chat
        // map. Otherwise the screen has no chat to show.
        waitUntil(() -> ChatApp.getApp().getChats().containsKey(chatId));
        Intent i = new Intent(ChatApp.getApp(), ChatActivity.class).putExtra("chat_id", chatId);
        ChatActivity chat = start(ChatActivity.class, i);
        final ListView list = messages(chat);
        // messages is the exact row count expected, so the helper never returns with fewer rows on
        // screen.
        waitUntil(() -> list.getChildCount() == messages);
        return chat;
    }

    static ListView messages(Activity chat) {
        return (ListView) chat.findViewById(R.id.list_messages);
    }

    static void type(Activity chat, String text) {
        EditText box = (EditText) chat.findViewById(R.id.txt_message);
        box.setText(text);
        // Moves the cursor to the end, as real typing would. The emoticon test's backspace relies
        // on this to turn "hey!" into "hey".
        box.setSelection(text.length());
    }

    static AlertDialog dialog() {
        // This is the latest dialog shown by any activity, so a test can prove that a click opened
        // nothing new by comparing identity with assertSame.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the latest dialog's button; the dialog runs its listener from the main looper. */
    static void press(int button) throws Exception {
        dialog().getButton(button).performClick();
        waitUntil(() -> true);
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        // setup() runs create, start and resume, so the views exist and resume work has begun when
        // the activity is returned.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Opens Home; returns its chat list. */
    static ListView home() {
        // The activity itself is dropped; the list is reached through the static
        // ChatsFragment.fragment that Home's setup fills in, which is why noChatList clears it.
        Robolectric.buildActivity(HomeActivity.class).setup();
        return (ListView) ChatsFragment.fragment.getView().findViewById(R.id.list_chats);
    }

    static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are all 0, and a single event carries the given
        // action at (x, y).
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Runs both before and after every test, so no test reads a fragment left over from another.
     */
    @Before
    @After
    public void noChatList() {
        // the tab is a static; a test that wants it opens Home
        ChatsFragment.fragment = null;
    }

    /**
     * Twenty-one senders each open one chat with me, yet the list is awaited at 22 items and the
     * newest chat is read from child 1, so item 0 is not a chat row.
     */
    @Test
    public void chatListShowsEveryPageAndFetchesParticipants() throws Exception {
        String me = logIn();
        final String[] first = other();
        send(first[1], "hi 0", me);
        String[] sender = first;
        // sender is reassigned inside the call, so after the loop it holds the twentieth new
        // account, whose "hi 20" is the newest message.
        for (int i = 1; i < 21; i++)
            send((sender = other())[1], "hi " + i, me);
        final String newest = sender[0];
        final ListView list = home();
        // the oldest chat comes on the second page; its participant is fetched from there
        waitUntil(() -> list.getCount() == 22 && ChatApp.getApp().findUser(first[0]) != null
                && ChatApp.getApp().findUser(newest) != null);
        View top = list.getChildAt(1);
        assertEquals(newest, text(top, R.id.txt_usernames));
        assertEquals("hi 20", text(top, R.id.txt_last_message));
        // Each chat got exactly one message from its sender, so its unread count is 1.
        assertEquals("1", text(top, R.id.txt_unread));
    }

    @Test
    public void openingAChatShowsItsHistoryAndMarksItRead() throws Exception {
        String me = logIn();
        final String myToken = ChatApp.getApp().getToken();
        String[] bob = other();
        int id = send(bob[1], "one", me);
        send(bob[1], "two", me);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = (ListView) ChatsFragment.fragment.getView().findViewById(R.id.list_chats);
        final TextView badge = (TextView) home.findViewById(R.id.tab_unread);
        // Two children means the one-item header plus this single chat. The badge counts both
        // unread messages, hence "2".
        waitUntil(() -> list.getChildCount() == 2 && badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        // Under Robolectric the click only records the started intent; ChatActivity is then built
        // from that intent by hand.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(id, i.getIntExtra("chat_id", 0));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, i).setup();
        final ListView messages = messages(chat.get());
        waitUntil(() -> messages.getChildCount() == 2);
        assertEquals("one", text(row(messages, 0), R.id.message_text));
        assertEquals("two", text(row(messages, 1), R.id.message_text));
        // The read mark is checked on the server with my token, and the badge is checked as GONE
        // only after the chat is paused.
        waitUntil(() -> openChats(myToken).get(0).unread == 0);
        chat.pause();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void deletingAConversationAsksFirst() throws Exception {
        String me = logIn();
        String myToken = ChatApp.getApp().getToken();
        String[] bob = other();
        send(bob[1], "bye", me);
        final ListView list = home();
        final View empty = ChatsFragment.fragment.getView().findViewById(R.id.txt_to_radar);
        waitUntil(() -> list.getChildCount() == 2);
        // The first round cancels and the second confirms. The size check covers both: cancelling
        // leaves 1 chat, and confirming leaves 0, plus 1 added back, which is also 1.
        for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
            // Item 0 of the long-press menu leads to the confirmation dialog checked next.
            shadowOf(dialog()).clickOnItem(0);
            assertEquals("Do you want to delete this conversation?", shadowOf(dialog()).getMessage().toString());
            press(button);
            assertEquals(1, openChats(myToken).size() + (button == AlertDialog.BUTTON_POSITIVE ? 1 : 0));
        }
        // After deletion only the non-chat item remains, and the txt_to_radar view is shown in
        // place of chats.
        waitUntil(() -> list.getCount() == 1);
        assertEquals("Conversation deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void messageButtonOnAProfileStartsAChat() throws Exception {
        final String me = logIn();
        String myToken = ChatApp.getApp().getToken();
        loadMe();
        final String[] bob = other();
        Intent p = new Intent(ChatApp.getApp(), ContactViewDetailsActivity.class).putExtra("username", bob[0]);
        ContactViewDetailsActivity profile = start(ContactViewDetailsActivity.class, p);
        waitUntil(() -> ChatApp.getApp().findUser(bob[0]) != null);
        click(profile, R.id.buttonContactViewDetailMessage);
        Intent i = shadowOf(profile).getNextStartedActivity();
        // The participants extra lists me first and then Bob.
        assertArrayEquals(new String[] { me, bob[0] }, i.getStringArrayExtra("participants"));
        final ChatActivity chat = start(ChatActivity.class, i);
        type(chat, "hi bob");
        click(chat, R.id.btn_send);
        // chat.chat.id turns positive once the server has taken the first message. The toast shows
        // that Bob was added to my contacts, which the contacts read below confirms.
        waitUntil(() -> chat.chat.id > 0 && ("Added " + bob[0] + " to contacts.").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hi bob", history(chat.chat.id, bob[1]).get(0).message);
        // The profile data is read as a Map whose "contacts" entry is a User array. Bob is first
        // because my account is new.
        User[] contacts = (User[]) ((java.util.Map<?, ?>) WebService.GetService().getProfileInfo(me, myToken).data).get("contacts");
        assertEquals(bob[0], contacts[0].username);
        // no Message button on my own profile
        p.putExtra("username", me);
        profile = start(ContactViewDetailsActivity.class, p);
        assertEquals(View.GONE, profile.findViewById(R.id.buttonContactViewDetailMessage).getVisibility());
    }

    @Test
    public void newChatEntryStartsAGroupChatWithPickedContacts() throws Exception {
        String me = logIn();
        String myToken = ChatApp.getApp().getToken();
        String[] ann = other(), bob = other();
        WebService.GetService().addContact(ann[0], myToken);
        WebService.GetService().addContact(bob[0], myToken);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for both contacts to arrive, so the picker opened next has two rows to click.
        waitUntil(() -> ChatApp.getApp().getContacts().size() == 2);
        home.getActionBar().getCustomView().findViewById(R.id.btn_new_chat).performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        SelectContactsActivity select = start(SelectContactsActivity.class, i);
        // With nothing picked, confirming shows a toast and starts no activity.
        click(select, R.id.confirmSelectedBtn);
        assertEquals("You have not selected any contact.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivity());
        ListView list = (ListView) select.findViewById(R.id.list_contacts);
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        click(select, R.id.confirmSelectedBtn);
        Intent c = shadowOf(select).getNextStartedActivity();
        assertEquals(3, c.getStringArrayExtra("participants").length);
        final ChatActivity chat = start(ChatActivity.class, c);
        type(chat, "hello both");
        click(chat, R.id.btn_send);
        waitUntil(() -> chat.chat.id > 0);
        // Checked from Bob's side: his first open chat is this new group, with all three people
        // and the sent text.
        Chat onServer = openChats(bob[1]).get(0);
        assertEquals(3, onServer.participants.size());
        assertEquals("hello both", onServer.lastMessage.message);
    }

    @Test
    public void sendingTextShowsItAndReachesTheServer() throws Exception {
        String me = logIn();
        String[] bob = other();
        int id = send(bob[1], "hi", me);
        ChatActivity chat = openChat(id, 1);
        final ListView list = messages(chat);
        EditText box = (EditText) chat.findViewById(R.id.txt_message);
        type(chat, "how are you");
        click(chat, R.id.btn_send);
        // Right after the click, the last item is the local copy marked STATUS_SENDING and the box
        // is already empty, before the server answers.
        final Message sending = last(list);
        assertEquals(Message.STATUS_SENDING, sending.status);
        assertEquals("", box.getText().toString());
        // the sent message is replaced by the server's copy
        waitUntil(() -> list.getChildCount() == 2 && last(list) != sending);
        assertEquals("how are you", text(row(list, 1), R.id.message_text));
        assertEquals("how are you", history(id, bob[1]).get(0).message);
        // any keyboard action sends too; an empty box sends nothing
        type(chat, "and you?");
        // Action code 0 is EditorInfo.IME_ACTION_UNSPECIFIED.
        box.onEditorAction(0);
        waitUntil(() -> list.getChildCount() == 3 && last(list).status == Message.STATUS_NONE);
        // The box is empty after the last send, so this click adds nothing. The list and the
        // server both stay at 3: "hi", "how are you" and "and you?".
        click(chat, R.id.btn_send);
        assertEquals(3, list.getCount());
        assertEquals(3, history(id, bob[1]).size());
    }

    @Test
    public void failedMessageCanBeResentOrDiscarded() throws Exception {
        String me = logIn();
        String[] bob = other();
        int id = send(bob[1], "hi", me);
        final ChatActivity chat = openChat(id, 1);
        final ListView list = messages(chat);
        String token = ChatApp.getApp().getToken();
        // A token the server refuses makes every send fail while the message stays in the list.
        ChatApp.getApp().setToken("expired");
        for (final String text : new String[] { "first", "second" }) {
            type(chat, text);
            click(chat, R.id.btn_send);
            // Each round waits for its own failure, so the two sends never overlap.
            waitUntil(() -> text.equals(last(list).message) && last(list).status == Message.STATUS_FAILED);
        }
        waitUntil(() -> list.getChildCount() == 3);
        // A failed message shows "failed" where its time would be.
        assertEquals("failed", text(row(list, 2), R.id.message_timestamp));
        // The real token is restored before Discard and Resend act.
        ChatApp.getApp().setToken(token);
        // others' messages offer nothing
        AlertDialog loading = dialog();
        list.performItemClick(row(list, 0), 0, 0);
        assertSame(loading, dialog());
        // Row 2 is "second". The positive button discards it, leaving "hi" and "first".
        list.performItemClick(row(list, 2), 2, 2);
        press(AlertDialog.BUTTON_POSITIVE); // Discard
        assertEquals(2, list.getCount());
        // Row 1 is "first". Resending it empties chat.chat.unsent, and the server then holds "hi"
        // and "first", with "first" at index 0 as the newest.
        list.performItemClick(row(list, 1), 1, 1);
        press(AlertDialog.BUTTON_NEGATIVE); // Resend
        waitUntil(() -> chat.chat.unsent.isEmpty() && list.getCount() == 2 && last(list).status == Message.STATUS_NONE);
        List<Message> sent = history(id, bob[1]);
        assertEquals(2, sent.size());
        assertEquals("first", sent.get(0).message);

        // a send cut off by leaving the chat fails too, and is resent from the chat opened again
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // SERVER_DOMAIN is a static field, so it must be set back to server.url() before any later
        // request in this test.
        ChatApp.SERVER_DOMAIN = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort();
        type(chat, "third");
        click(chat, R.id.btn_send);
        chat.onPause();
        silent.close();
        // Pausing the chat and closing the socket ends the hung send as one unsent message.
        waitUntil(() -> chat.chat.unsent.size() == 1);
        ChatApp.SERVER_DOMAIN = server.url();
        // A new ChatActivity for the same chat id shows the unsent "third" as a third row, while
        // the server still has only two messages.
        final ListView again = messages(start(ChatActivity.class, new Intent(ChatApp.getApp(), ChatActivity.class).putExtra("chat_id", id)));
        waitUntil(() -> again.getChildCount() == 3);
        assertEquals(2, history(id, bob[1]).size());
        assertEquals("failed", text(row(again, 2), R.id.message_timestamp));
        again.performItemClick(row(again, 2), 2, 2);
        press(AlertDialog.BUTTON_NEGATIVE); // Resend
        waitUntil(() -> history(id, bob[1]).size() == 3);
        assertEquals("third", history(id, bob[1]).get(0).message);
    }

    @Test
    public void emoticonsGoIntoTheMessage() throws Exception {
        String me = logIn();
        String[] bob = other();
        int id = send(bob[1], "hi", me);
        ChatActivity chat = openChat(id, 1);
        final ListView list = messages(chat);
        EditText box = (EditText) chat.findViewById(R.id.txt_message);
        type(chat, "hey!");
        click(chat, R.id.btn_open_emoticons);
        final GridView grid = (GridView) chat.findViewById(R.id.view_emoticons);
        waitUntil(() -> grid.getChildCount() > 0);
        // the last cell is backspace
        int back = grid.getCount() - 1;
        // getView builds a fresh view for the backspace cell, which may not be a laid-out child.
        // "hey!" loses its last character and becomes "hey".
        grid.performItemClick(grid.getAdapter().getView(back, null, grid), back, back);
        assertEquals("hey", box.getText().toString());
        // Cell 0 inserts the text code "[smiley01]", drawn as one ImageSpan. The code, not the
        // image, is what reaches the server.
        grid.getChildAt(0).performClick();
        assertEquals("hey[smiley01]", box.getText().toString());
        assertEquals(1, box.getText().getSpans(0, box.length(), ImageSpan.class).length);
        click(chat, R.id.btn_send);
        waitUntil(() -> list.getChildCount() == 2 && last(list).status == Message.STATUS_NONE);
        assertEquals("hey[smiley01]", history(id, bob[1]).get(0).message);
        Spanned shown = (Spanned) ((TextView) row(list, 1).findViewById(R.id.message_text)).getText();
        // The received row turns the code back into an image span.
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
    }

    @Test
    public void stickerIsSentAtOnce() throws Exception {
        String me = logIn();
        final String[] bob = other();
        final int id = send(bob[1], "hi", me);
        ChatApp.getApp().setPreference("preference_moment_count", 5);
        ChatActivity chat = openChat(id, 1);
        click(chat, R.id.btn_more);
        click(chat, R.id.btn_open_stickers);
        final GridView grid = (GridView) chat.findViewById(R.id.view_stickers);
        waitUntil(() -> grid.getChildCount() > 0);
        int back = grid.getCount() - 1;
        // As in the emoticon grid, the last cell is pressed first. Cell 0 then sends at once, with
        // no send button, and the server's newest message is that sticker's key.
        grid.performItemClick(grid.getAdapter().getView(back, null, grid), back, back);
        String key = ((StickerAdapter) grid.getAdapter()).getStickerKeys().get(0);
        grid.getChildAt(0).performClick();
        waitUntil(() -> history(id, bob[1]).size() == 2);
        assertEquals(key, history(id, bob[1]).get(0).message);
    }

    @Test
    public void voiceMessageIsRecordedAndSentUnlessTooShort() throws Exception {
        String me = logIn();
        final String[] bob = other();
        final int id = send(bob[1], "hi", me);
        ChatActivity chat = openChat(id, 1);
        click(chat, R.id.btn_audio);
        View hold = chat.findViewById(R.id.btn_hold_to_talk);
        assertEquals(View.VISIBLE, hold.getVisibility());
        for (int ms : new int[] { 1000, 3000 }) {
            final int length = ms;
            // length is a final copy for the lambda. The first recording reports 1000 ms and the
            // second 3000 ms.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(length, 0));
            touch(hold, MotionEvent.ACTION_DOWN, 5, 5);
            // The countdown shows 29 right after the press.
            assertEquals("Time Left: 29", text(chat.getWindow().getDecorView(), R.id.txt_time_left));
            touch(hold, MotionEvent.ACTION_UP, 5, 5);
        }
        // Only one recording reaches the server ("hi" plus one voice file gives 2). The other one,
        // at 1000 ms, ends in the "Message is too short" toast.
        waitUntil(() -> history(id, bob[1]).size() == 2);
        assertTrue(history(id, bob[1]).get(0).files[0].endsWith(".mp4"));
        assertTrue(ShadowToast.showedToast("Message is too short"));
    }

    static ShadowMediaPlayer playing(List<ShadowMediaPlayer> players) {
        // Picks the first player, in creation order, that is in STARTED state, or null when none
        // is playing.
        return players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).findFirst().orElse(null);
    }

    @Test
    public void voiceMessagePlaysAndStops() throws Exception {
        String me = logIn();
        String[] bob = other();
        File f = new File(ChatApp.getApp().getCacheDir(), "voice.mp4");
        // Only three bytes under an .mp4 name: the duration comes from the media info provider set
        // below, not from the file.
        new FileOutputStream(f).write(new byte[] { 1, 2, 3 });
        int id = sendFile(bob[1], "", upload(f), me);
        // A second voice message in the same chat, uploaded as a separate file.
        sendFile(bob[1], "", upload(f), me);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every player the app creates, so playing() can find the started one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ChatActivity chat = openChat(id, 2);
        final ListView list = messages(chat);
        // The provider's 3000 ms is shown as 3".
        waitUntil(() -> "3\"".equals(text(row(list, 1), R.id.txtAudioDuration)));
        list.performItemClick(row(list, 0), 0, 0);
        // A pressed bubble marks the row that is playing.
        waitUntil(() -> row(list, 0).findViewById(R.id.message_bubble).isPressed() && playing(players) != null);
        final ShadowMediaPlayer first = playing(players);
        // playing another one lets the first player go
        list.performItemClick(row(list, 1), 1, 1);
        waitUntil(() -> row(list, 1).findViewById(R.id.message_bubble).isPressed() && playing(players) != first);
        // Starting the second message moves the first player to END, the state after release.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        // Clicking the playing row again stops it, and its bubble is no longer pressed.
        list.performItemClick(row(list, 1), 1, 1);
        waitUntil(() -> !row(list, 1).findViewById(R.id.message_bubble).isPressed());
    }

    @Test
    public void speakerAndEarpieceToggle() throws Exception {
        String me = logIn();
        // A chat opened by participants only, with no chat id. "someone" is never registered.
        Intent i = new Intent(ChatApp.getApp(), ChatActivity.class).putExtra("participants", new String[] { me, "someone" });
        ChatActivity chat = start(ChatActivity.class, i);
        AudioManager am = (AudioManager) chat.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        View button = chat.findViewById(R.id.btn_ear_or_phone);
        // The first click selects the button: in-communication mode with the speaker off. The
        // second click gives normal mode with the speaker on.
        button.performClick();
        assertTrue(button.isSelected());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        button.performClick();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
    }

    @Test
    public void photoIsPickedRotatedAndSent() throws Exception {
        String me = logIn();
        final String[] bob = other();
        final int id = send(bob[1], "hi", me);
        ChatActivity chat = openChat(id, 1);
        click(chat, R.id.btn_more);
        click(chat, R.id.btn_choose_image);
        Intent choose = shadowOf(chat).getNextStartedActivity();
        ImageChooserActivity chooser = start(ImageChooserActivity.class, choose);
        click(chooser, R.id.btn_choose_gallery);
        Intent gallery = shadowOf(chooser).getNextStartedActivity();
        // The gallery answers with a file uri to picture(). The chooser finishes, and its result
        // intent is passed to the chat, which then starts RotateImageActivity.
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        assertTrue(chooser.isFinishing());
        shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        Intent rotate = shadowOf(chat).getNextStartedActivity();
        RotateImageActivity rotator = start(RotateImageActivity.class, rotate);
        click(rotator, R.id.btnRotateRight);
        // Rotated right once and sent. The server stores a .jpg even though the source was a PNG.
        click(rotator, R.id.btnSend);
        shadowOf(chat).receiveResult(rotate, Activity.RESULT_OK, shadowOf(rotator).getResultIntent());
        waitUntil(() -> history(id, bob[1]).size() == 2);
        assertTrue(history(id, bob[1]).get(0).files[0].endsWith(".jpg"));
    }

    @Test
    public void receivedPhotoOpensFullScreen() throws Exception {
        String me = logIn();
        String[] bob = other();
        String file = upload(picture());
        int id = sendFile(bob[1], "", file, me);
        ChatActivity chat = openChat(id, 1);
        ListView list = messages(chat);
        list.performItemClick(row(list, 0), 0, 0);
        Intent i = shadowOf(chat).getNextStartedActivity();
        // The viewer gets the server's media path, built from SERVER_DOMAIN, "/media/" and the
        // uploaded name.
        assertEquals(ChatApp.SERVER_DOMAIN + "/media/" + file, i.getStringExtra("uri"));
        ImageViewerActivity viewer = start(ImageViewerActivity.class, i);
        final ImageView image = (ImageView) viewer.findViewById(R.id.img_viewer);
        waitUntil(() -> image.getDrawable() != null);
        // Tapping the image closes the viewer.
        image.performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void mapIsSentAndAReceivedOneOnlyShown() throws Exception {
        String me = logIn();
        final String[] bob = other();
        // Bob's text is "map" followed by "40.5,-73.9", along with a picture. Tapping it later
        // passes exactly the text after "map" as the location.
        final int id = sendFile(bob[1], "map40.5,-73.9", upload(picture()), me);
        ChatActivity chat = openChat(id, 1);
        ListView list = messages(chat);
        click(chat, R.id.btn_more);
        click(chat, R.id.btn_map_mssg);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        MapMssgActivity map = start(MapMssgActivity.class, pick);
        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.map_mssg_map).getView();
        // The touch lands 20 pixels right of and 20 above the map's centre. The point itself is
        // not checked; only that the sent text is "map" followed by the result's message.
        touch(mapView, MotionEvent.ACTION_UP, mapView.getWidth() / 2 + 20, mapView.getHeight() / 2 - 20);
        click(map, R.id.btn_send_map);
        Intent result = shadowOf(map).getResultIntent();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, result);
        waitUntil(() -> history(id, bob[1]).size() == 2);
        Message sent = history(id, bob[1]).get(0);
        assertEquals("map" + result.getStringExtra("message"), sent.message);
        assertTrue(sent.files[0].endsWith(".png"));
        // Bob's map opens at its point and coming back sends nothing
        list.performItemClick(row(list, 0), 0, 0);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals("40.5,-73.9", view.getStringExtra("location"));
        map = start(MapMssgActivity.class, view);
        assertEquals(View.GONE, map.findViewById(R.id.btn_send_map).getVisibility());
        // Backing out of a viewed map and feeding its result back adds nothing, so the list stays
        // at 2.
        map.onBackPressed();
        shadowOf(chat).receiveResult(view, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals(2, list.getCount());
    }

    @Test
    public void drawingIsSent() throws Exception {
        String me = logIn();
        final String[] bob = other();
        final int id = send(bob[1], "hi", me);
        ChatApp.getApp().setPreference("preference_invite_count", 3);
        ChatActivity chat = openChat(id, 1);
        click(chat, R.id.btn_more);
        click(chat, R.id.btn_draw_mssg);
        Intent i = shadowOf(chat).getNextStartedActivity();
        // txtName carries Bob's name as the other person in the chat.
        assertEquals(bob[0], i.getStringExtra("txtName"));
        DrawMssgActivity draw = start(DrawMssgActivity.class, i);
        // The canvas's first child gets one stroke: down at (10,10), then move and up at (60,40).
        View canvas = ((ViewGroup) draw.findViewById(R.id.draw_canvas)).getChildAt(0);
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_MOVE, 60, 40);
        touch(canvas, MotionEvent.ACTION_UP, 60, 40);
        click(draw, R.id.btn_send_drawing);
        shadowOf(chat).receiveResult(i, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        waitUntil(() -> history(id, bob[1]).size() == 2);
        assertTrue(history(id, bob[1]).get(0).files[0].endsWith(".png"));
    }

    @Test
    public void messageBoxCopiesPastesAndCuts() throws Exception {
        String me = logIn();
        Intent i = new Intent(ChatApp.getApp(), ChatActivity.class).putExtra("participants", new String[] { me, "someone" });
        ChatActivity chat = start(ChatActivity.class, i);
        EditText box = (EditText) chat.findViewById(R.id.txt_message);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // Item 0 on an empty box shows "Field is Empty".
        box.performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Field is Empty", ShadowToast.getTextOfLatestToast());
        type(chat, "abc");
        // Copy leaves "abc" and puts it on the clipboard, Paste appends it to give "abcabc", and
        // Cut empties the box. The clipboard ends as "abcabc", so Cut took the whole box.
        int[] options = { 0, 1, 2 }; // Copy, Paste, Cut
        String[] boxAfter = { "abc", "abcabc", "" };
        for (int k = 0; k < 3; k++) {
            box.performLongClick();
            shadowOf(dialog()).clickOnItem(options[k]);
            assertEquals(boxAfter[k], box.getText().toString());
        }
        assertEquals("abcabc", clipboard.getText().toString());
    }

    @Test
    public void messageIsCopied() throws Exception {
        String me = logIn();
        String[] bob = other();
        int id = send(bob[1], "see you", me);
        // A whitespace-only message: copying it shows "Message is Empty", and the clipboard keeps
        // "see you".
        send(bob[1], "   ", me);
        ChatActivity chat = openChat(id, 2);
        ListView list = messages(chat);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("see you", clipboard.getText().toString());
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Message is Empty", ShadowToast.getTextOfLatestToast());
        assertEquals("see you", clipboard.getText().toString());
        // a photo I have just sent has no text: it copies as an empty one
        Message photo = new Message();
        photo.isMedia = true;
        // prepareMessage adds the local photo as item 2. The long click then passes a null view,
        // so only the position is used.
        chat.prepareMessage(photo, picture().getAbsolutePath());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("", clipboard.getText().toString());
    }

    @Test
    public void bubbleAvatarOpensTheSendersProfile() throws Exception {
        String me = logIn();
        String[] bob = other();
        int id = send(bob[1], "hi", me);
        ChatActivity chat = openChat(id, 1);
        final ListView list = messages(chat);
        // a sender not yet known is fetched first
        waitUntil(() -> row(list, 0).findViewById(R.id.avatar).hasOnClickListeners());
        // The click opens the sender's profile by username.
        row(list, 0).findViewById(R.id.avatar).performClick();
        Intent i = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContactViewDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(bob[0], i.getStringExtra("username"));
    }

    /** Me, Ann and Bob in a chat Bob started; Dan is my contact. */
    private String[][] group;
    /**
     * Chat id returned when Bob sent "hi all" to me and Ann.
     */
    private int groupId;

    /**
     * Dan is added as my contact before the chat is made. The details screen is reached through
     * the chat's details button, as a user would.
     */
    private ChatDetailsActivity details() throws Exception {
        String me = logIn();
        group = new String[][] { other(), other(), other() };
        WebService.GetService().addContact(group[2][0], ChatApp.getApp().getToken());
        groupId = send(group[1][1], "hi all", me, group[0][0]);
        ChatActivity chat = openChat(groupId, 1);
        click(chat, R.id.btn_chat_details);
        Intent i = shadowOf(chat).getNextStartedActivity();
        return start(ChatDetailsActivity.class, i);
    }

    /**
     * Scans only the laid-out grid cells for a matching username text. It returns null when none
     * match, so callers then fail with a NullPointerException.
     */
    private static View cell(GridView grid, String username) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (text(grid.getChildAt(i), R.id.unameTxt).equals(username))
                return grid.getChildAt(i);
        return null;
    }

    @Test
    public void chatDetailsListThePeopleInTheChat() throws Exception {
        ChatDetailsActivity details = details();
        assertEquals("Group Chat (3)", text(details.getWindow().getDecorView(), R.id.groupchatTxt));
        final GridView grid = (GridView) details.findViewById(R.id.gridParticipants);
        // Five cells for three people: the three avatars plus the "+" and "-" cells, at positions
        // 3 and 4.
        waitUntil(() -> grid.getChildCount() == 5);
        cell(grid, group[0][0]).findViewById(R.id.avaterImgView).performClick();
        Intent i = shadowOf(details).getNextStartedActivity();
        assertEquals(ContactViewDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(group[0][0], i.getStringExtra("username"));
        // opened for a chat no longer in the app's map, as an unsaved one once dropped
        details = start(ChatDetailsActivity.class, new Intent(ChatApp.getApp(), ChatDetailsActivity.class));
        assertEquals("Group Chat (0)", text(details.getWindow().getDecorView(), R.id.groupchatTxt));
    }

    @Test
    public void peopleAreAddedToAChat() throws Exception {
        final ChatDetailsActivity details = details();
        final GridView grid = (GridView) details.findViewById(R.id.gridParticipants);
        waitUntil(() -> grid.getChildCount() == 5);
        grid.getChildAt(3).findViewById(R.id.avaterImgView).performClick(); // "+"
        Intent i = shadowOf(details).getNextStartedActivity();
        SelectContactsActivity select = start(SelectContactsActivity.class, i);
        ListView list = (ListView) select.findViewById(R.id.list_contacts);
        // only contacts not in the chat are offered
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        click(select, R.id.confirmSelectedBtn);
        // The picker's result is passed back by hand. The title then reads 4, and Dan sees 4
        // participants from his own account.
        shadowOf(details).receiveResult(i, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        waitUntil(() -> text(details.getWindow().getDecorView(), R.id.groupchatTxt).equals("Group Chat (4)"));
        assertEquals(4, openChats(group[2][1]).get(0).participants.size());
    }

    @Test
    public void participantIsRemovedAfterTwoConfirmations() throws Exception {
        final ChatDetailsActivity details = details();
        final GridView grid = (GridView) details.findViewById(R.id.gridParticipants);
        waitUntil(() -> grid.getChildCount() == 5);
        // Cell 4, "-", puts the grid into removal mode: others get a remove mark, but my own cell
        // does not.
        grid.getChildAt(4).findViewById(R.id.avaterImgView).performClick(); // "-"
        waitUntil(() -> cell(grid, group[0][0]).findViewById(R.id.removeParticipant).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cell(grid, ChatApp.getApp().getUsername()).findViewById(R.id.removeParticipant).getVisibility());
        cell(grid, group[0][0]).findViewById(R.id.removeParticipant).performClick();
        // The two confirmations are menu item 0 and then the positive button on the named
        // question.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Do you want to remove " + group[0][0] + " from group chat?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> text(details.getWindow().getDecorView(), R.id.groupchatTxt).equals("Group Chat (2)"));
        // Ann has no chats left, and Bob now sees only himself and me.
        assertTrue(openChats(group[0][1]).isEmpty());
        assertEquals(2, openChats(group[1][1]).get(0).participants.size());
    }
}
