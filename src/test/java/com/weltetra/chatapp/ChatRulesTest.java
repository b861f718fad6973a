package com.weltetra.chatapp;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetra.chatapp.uk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static com.weltetra.chatapp.ChatJobsTest.other;
import static com.weltetra.chatapp.ChatJobsTest.send;
import static com.weltetra.chatapp.ChatJobsTest.sendFile;
import static com.weltetra.chatapp.ChatJobsTest.text;
import static com.weltetra.chatapp.ChatJobsTest.upload;
import static org.junit.Assert.assertEquals;

public class ChatRulesTest extends AppTest {

    @Before
    @After
    public void noChatList() {
        ChatsFragment.fragment = null;
    }

    @Test
    public void unreadCountsSurviveARestart() throws Exception {
        String me = logIn();
        String[] bob = other();
        final int id = send(bob[1], "one", me);
        send(bob[1], "two", me);
        ChatJobsTest.loadMe();
        waitUntil(() -> ChatApp.getApp().getChats().containsKey(id));
        assertEquals(2, ChatApp.getApp().getChats().get(id).unread);
        ChatApp.getApp().saveChats();
        final File saved = new File(ChatApp.getApp().getFilesDir(), "chats");
        waitUntil(() -> saved.exists() && new String(Files.readAllBytes(saved.toPath())).contains("\"two\""));
        // the app starts again from its files
        ChatApp.getApp().onCreate();
        assertEquals(2, ChatApp.getApp().getChats().get(id).unread);
    }

    @Test
    public void unreadIsCappedAtTheLoadedPageOfMessages() throws Exception {
        String me = logIn();
        String[] bob = other();
        for (int i = 0; i < 25; i++)
            send(bob[1], "m" + i, me);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final TextView badge = (TextView) home.findViewById(R.id.tab_unread);
        waitUntil(() -> badge.getText().toString().equals("20"));
        ListView list = (ListView) ChatsFragment.fragment.getView().findViewById(R.id.list_chats);
        waitUntil(() -> text(list.getChildAt(1), R.id.txt_unread).equals("20"));
    }

    @Test
    public void messageButtonReusesTheChatWithTheSameParticipants() throws Exception {
        String me = logIn();
        String[] bob = other();
        int id = send(bob[1], "remember me?", me);
        ChatJobsTest.loadMe();
        Intent i = new Intent(ChatApp.getApp(), ChatActivity.class).putExtra("participants", new String[] { me, bob[0] });
        ChatActivity chat = ChatJobsTest.start(ChatActivity.class, i);
        assertEquals(id, chat.chat.id);
        final ListView list = ChatJobsTest.messages(chat);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("remember me?", text(list.getChildAt(0), R.id.message_text));
    }

    @Test
    public void messagesSentInQuickSuccessionAllArrive() throws Exception {
        String me = logIn();
        final String[] bob = other();
        final int id = send(bob[1], "hi", me);
        ChatActivity chat = ChatJobsTest.openChat(id, 1);
        for (String text : new String[] { "one", "two" }) {
            ChatJobsTest.type(chat, text);
            ChatJobsTest.click(chat, R.id.btn_send);
        }
        waitUntil(() -> ChatJobsTest.history(id, bob[1]).size() == 3);
    }

    @Test
    public void drawingAndStickersStayLockedBelowTheirCounts() throws Exception {
        String me = logIn();
        ChatApp.getApp().setPreference("preference_invite_count", 2);
        ChatApp.getApp().setPreference("preference_moment_count", 4);
        Intent i = new Intent(ChatApp.getApp(), ChatActivity.class).putExtra("participants", new String[] { me, "someone" });
        ChatActivity chat = ChatJobsTest.start(ChatActivity.class, i);
        assertEquals(View.GONE, chat.findViewById(R.id.btn_draw_mssg).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.btn_open_stickers).getVisibility());
    }

    @Test
    public void chatRowsNameSelfChatsAndLabelMedia() throws Exception {
        String me = logIn();
        String[] ann = other(), bob = other();
        File voice = new File(ChatApp.getApp().getCacheDir(), "voice.mp4");
        new FileOutputStream(voice).write(new byte[] { 1, 2, 3 });
        sendFile(ann[1], "", upload(voice), me);
        sendFile(bob[1], "", upload(ChatJobsTest.picture()), me);
        send(ChatApp.getApp().getToken(), "note to self");
        final ListView list = ChatJobsTest.home();
        waitUntil(() -> list.getChildCount() == 4);
        Map<String, String> rows = new HashMap<String, String>();
        for (int i = 1; i < 4; i++)
            rows.put(text(list.getChildAt(i), R.id.txt_usernames), text(list.getChildAt(i), R.id.txt_last_message));
        assertEquals("[audio]", rows.get(ann[0]));
        assertEquals("[image]", rows.get(bob[0]));
        assertEquals("note to self", rows.get("You"));
    }
}
