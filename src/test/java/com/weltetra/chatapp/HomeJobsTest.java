/*
 * Robolectric tests that drive the home screen and a few screens reached from it. Each test logs
 * an account in through the shared test base, builds a HomeActivity or another activity with
 * Robolectric, clicks its views, and then checks the views, dialogs, stored preferences and
 * started intents. Server-side state is prepared first through helpers shared with the other job
 * tests, such as sending chat messages or registering and adding contacts. ChatsFragment keeps a
 * static reference that outlives one activity, so it is cleared after every test.
 */
package com.weltetra.chatapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetra.chatapp.settings.AboutActivity;
import com.weltetra.chatapp.settings.QRActivity;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeJobsTest extends AppTest {

    /**
     * Runs after every test so that a ChatsFragment left from one test's HomeActivity is not seen
     * by the next test; pullingTheChatListDownReloadsIt reads this static field directly.
     */
    @After
    public void noChatList() {
        ChatsFragment.fragment = null;
    }

    /**
     * Creates, starts and resumes a fresh HomeActivity through the full Robolectric lifecycle, so
     * its views can be found and clicked at once.
     */
    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsSwitchPagesAndActionBars() throws Exception {
        logIn();
        HomeActivity home = home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        // tabs[i] and entries[i] go together: the button expected in the custom action bar after
        // clicking the i-th tab; index 4 (Settings) is expected to have none, so its entry only
        // names an id that must be absent.
        int[] tabs = { R.id.tab_chats, R.id.tab_contacts, R.id.tab_radar, R.id.tab_moments, R.id.tab_settings };
        int[] entries = { R.id.btn_new_chat, R.id.btn_add_contacts, R.id.btn_filter_radar, R.id.btn_filter_moments, R.id.btn_new_chat };
        // Walking from the last tab down to the first, every click moves the pager off the page it
        // was on, so no getCurrentItem check can pass merely because the pager is still on its
        // start page 0.
        for (int i = tabs.length - 1; i >= 0; i--) {
            home.findViewById(tabs[i]).performClick();
            // An always-true condition, so this call serves only for what waitUntil does before
            // its first check, letting the tab click take effect before the pager is read.
            waitUntil(() -> true);
            assertEquals(i, pager.getCurrentItem());
            View entry = home.getActionBar().getCustomView().findViewById(entries[i]);
            // the Settings tab's bar has no entry button
            assertEquals(i < 4, entry != null);
        }
    }

    @Test
    public void welcomeTourShowsOnceOnTheRadarTab() throws Exception {
        logIn();
        HomeActivity home = home();
        home.findViewById(R.id.tab_radar).performClick();
        waitUntil(() -> true);
        // The tour is expected as four dialogs in a row, each appearing after the positive button
        // of the one before is pressed.
        for (int i = 0; i < 4; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Welcome to ChatApp!", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> true);
        }
        // tourDialogs counts every shown dialog with the tour title, so a count of 4 here and
        // again after leaving and reopening the Radar tab means no tour dialog came up a second
        // time.
        assertEquals(4, tourDialogs());
        assertEquals("true", ChatApp.getApp().getPreference("preference_has_initial_load").toString());
        home.findViewById(R.id.tab_chats).performClick();
        home.findViewById(R.id.tab_radar).performClick();
        waitUntil(() -> true);
        assertEquals(4, tourDialogs());
    }

    /**
     * String.valueOf turns a missing title into "null", so a shown dialog without a title is
     * skipped instead of failing the test.
     */
    private static int tourDialogs() {
        int n = 0;
        for (Dialog d : ShadowAlertDialog.getShownDialogs())
            if ("Welcome to ChatApp!".equals(String.valueOf(shadowOf(d).getTitle())))
                n++;
        return n;
    }

    @Test
    public void unreadBadgeSumsTheChats() throws Exception {
        String me = logIn();
        // Two other accounts; only element 1 of each returned array is passed to send, as the
        // sender.
        String[] bob = ChatJobsTest.other(), ann = ChatJobsTest.other();
        ChatJobsTest.send(bob[1], "one", me);
        ChatJobsTest.send(bob[1], "two", me);
        ChatJobsTest.send(ann[1], "three", me);
        HomeActivity home = home();
        final TextView badge = (TextView) home.findViewById(R.id.tab_unread);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        // The badge adds the unread counts of both chats: 2 from the first account plus 1 from the
        // second makes 3.
        assertEquals("3", badge.getText().toString());
    }

    @Test
    public void sidebarJumpsToTheLetter() throws Exception {
        String me = logIn();
        String token = ChatApp.getApp().getToken();
        // Three letters times six contacts give the 18 contacts waited for below; each name starts
        // with its letter, so, sorted by name, the a-names take positions 0 to 5 and the m-names
        // begin at position 6.
        for (String letter : new String[] { "a", "m", "z" })
            for (int i = 0; i < 6; i++) {
                String name = letter + newName();
                register(name, "secret1");
                WebService.GetService().addContact(name, token);
            }
        // Reloads my profile so that the contacts added on the server reach the app's contact
        // list.
        ChatApp.getApp().getMyUserInfo();
        waitUntil(() -> ChatApp.getApp().getContacts().size() == 18);
        Intent i = new Intent(ChatApp.getApp(), SelectContactsActivity.class).putExtra("selectType", SelectContactsActivity.TYPE_INVITE_USERS);
        SelectContactsActivity select = Robolectric.buildActivity(SelectContactsActivity.class, i).setup().get();
        ListView list = (ListView) select.findViewById(R.id.list_contacts);
        View sidebar = select.findViewById(R.id.sideBar);
        // 'M' is the 14th of the 27 cells "#A..Z"
        float y = sidebar.getHeight() * 13.5f / 27;
        // A press in the middle of the 'M' cell, which should scroll the list so the first m-name,
        // at position 6, is on top.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        waitUntil(() -> true);
        assertEquals(6, list.getFirstVisiblePosition());
        assertTrue(text(list.getChildAt(0), R.id.ctextView).startsWith("m"));
        // Moving to y = 1 lands in the top cell, '#', which brings the list back to its first row.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 1, 0));
        waitUntil(() -> true);
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void pullingTheChatListDownReloadsIt() throws Exception {
        String me = logIn();
        HomeActivity home = home();
        final CustomListView list = (CustomListView) home.findViewById(R.id.list_chats);
        // the Contacts tab's empty text has the same id
        final View empty = ChatsFragment.fragment.getView().findViewById(R.id.txt_to_radar);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        String[] bob = ChatJobsTest.other();
        ChatJobsTest.send(bob[1], "are you there?", me);
        // The maximum overscroll distance passed to overScrollBy: 30 dp in pixels, for example 30
        // at density 1 or 60 at density 2.
        int max = (int) (home.getResources().getDisplayMetrics().density * 30);
        // The first call starts a pull of one pixel, the second pulls the full maximum, and the
        // ACTION_UP then ends the gesture, which is what is expected to reload the list.
        list.overScrollBy(0, -1, 0, -1, 0, 0, 0, max, true);
        list.overScrollBy(0, -1, 0, -max, 0, 0, 0, max, true);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // After the reload the list holds two items with the new chat second, which is where its
        // last-message text is read below.
        waitUntil(() -> list.getCount() == 2 && list.getChildCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("are you there?", text(list.getChildAt(1), R.id.txt_last_message));
    }

    @Test
    public void aboutOpensFromSettingsAndCloses() throws Exception {
        logIn();
        HomeActivity home = home();
        home.findViewById(R.id.tab_settings).performClick();
        waitUntil(() -> home.findViewById(R.id.btn_about) != null);
        home.findViewById(R.id.btn_about).performClick();
        // Robolectric records the started intent instead of opening the screen, so the activity is
        // built from that intent by hand.
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), i.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, i).setup().get();
        about.findViewById(R.id.buttonAboutBack).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void searchScreenOpensAndCloses() throws Exception {
        Intent i = new Intent(ChatApp.getApp(), SearchMainActivity.class);
        // resolveActivity returns non-null only for an activity declared in the app's manifest, so
        // this also checks that the screen can be started.
        assertNotNull(ChatApp.getApp().getPackageManager().resolveActivity(i, 0));
        SearchMainActivity search = Robolectric.buildActivity(SearchMainActivity.class, i).setup().get();
        search.findViewById(R.id.buttonSearchMainAll).performClick();
        // The "all" button is expected to start no activity.
        assertNull(shadowOf(search).getNextStartedActivity());
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }

    @Test
    public void qrScreenOpensAndCloses() throws Exception {
        Intent i = new Intent(ChatApp.getApp(), QRActivity.class);
        assertNotNull(ChatApp.getApp().getPackageManager().resolveActivity(i, 0));
        QRActivity qr = Robolectric.buildActivity(QRActivity.class, i).setup().get();
        qr.findViewById(R.id.buttonQRBack).performClick();
        assertTrue(qr.isFinishing());
    }
}
