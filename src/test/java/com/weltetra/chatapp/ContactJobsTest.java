package com.weltetra.chatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.weltetra.chatapp.models.Moment;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.settings.MyAccountActivity;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactJobsTest extends AppTest {

    /** Registers another account with the given profile properties (name, value, ...); returns its token. */
    static String account(String username, String... properties) {
        String token = register(username, "secret1");
        for (int i = 0; i < properties.length; i += 2)
            WebService.GetService().setProfileProperty(properties[i], properties[i + 1], token);
        return token;
    }

    static String myToken() {
        return ChatApp.getApp().getToken();
    }

    /** The logged-in user's contacts as the server holds them. */
    @SuppressWarnings("unchecked")
    private static List<String> serverContacts() {
        List<String> names = new ArrayList<String>();
        Map<String, Object> info = (Map<String, Object>) WebService.GetService()
                .getProfileInfo(ChatApp.getApp().getUsername(), myToken()).data;
        for (User u : (User[]) info.get("contacts"))
            names.add(u.username);
        return names;
    }

    private static List<String> serverBlocked() {
        List<String> names = new ArrayList<String>();
        for (User u : (User[]) WebService.GetService().getBlockedUsers(-1, -1, myToken()).data)
            names.add(u.username);
        return names;
    }

    /** Loads the logged-in user as the home screen does at its start. */
    private static void loadMe() throws Exception {
        ChatApp.getApp().getMyUserInfo();
        waitUntil(() -> ChatApp.getApp().getMyUser() != null);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity the given one started last, checking its class. */
    static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    static ContactViewDetailsActivity profile(String username) {
        return open(ContactViewDetailsActivity.class,
                new Intent(ChatApp.getApp(), ContactViewDetailsActivity.class).putExtra("username", username));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers the latest confirmation with its positive button. */
    static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static ActivityController<HomeActivity> home(int tab) {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(tab).performClick();
        return home;
    }

    @Test
    public void contactListShowsEmptyTextThenServerContacts() throws Exception {
        logIn();
        final String friend = newName();
        String friendToken = account(friend);
        ActivityController<HomeActivity> home = home(R.id.tab_contacts);
        final ListView list = (ListView) home.get().findViewById(R.id.list_contacts);
        final View empty = home.get().findViewById(R.id.txt_to_radar);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);

        WebService.GetService().addContact(friend, myToken());
        home.pause().resume();
        waitUntil(() -> list.getCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(friend, ((TextView) row.findViewById(R.id.txt_username)).getText().toString());

        // the friend moves: the next refresh updates the stored contact in place
        WebService.GetService().setProfileProperty("latitude", "51.5", friendToken);
        WebService.GetService().setProfileProperty("longitude", "-0.12", friendToken);
        home.pause().resume();
        final User stored = ChatApp.getApp().getContacts().get(friend);
        waitUntil(() -> stored.latitude != null && stored.latitude == 51.5);
        assertEquals(-0.12, stored.longitude, 1e-9);
    }

    @Test
    public void profileShowsUserAndThreeLatestMoments() throws Exception {
        logIn();
        WebService.GetService().setProfileProperty("latitude", "0", myToken());
        WebService.GetService().setProfileProperty("longitude", "0", myToken());
        String other = newName();
        String token = account(other, "name", "Olga Berg", "aboutme", "Tea and trains", "region", "Lyon",
                "latitude", "0", "longitude", "1");
        for (int i = 1; i <= 4; i++)
            WebService.GetService().addMoment("moment " + i, new String[] {"pic" + i + ".png"}, new String[0], null, token);

        final ContactViewDetailsActivity profile = profile(other);
        waitUntil(() -> text(profile, R.id.txtUsername).length() > 0);
        assertEquals("Olga Berg", text(profile, R.id.txtName));
        assertEquals("Tea and trains", text(profile, R.id.txtAboutMe));
        assertEquals("Lyon", text(profile, R.id.txtRegion));
        assertEquals("69.1 miles away", text(profile, R.id.txtDistance));
        final ImageView[] slots = {(ImageView) profile.findViewById(R.id.recentMomentImg1),
                (ImageView) profile.findViewById(R.id.recentMomentImg2), (ImageView) profile.findViewById(R.id.recentMomentImg3)};
        waitUntil(() -> slots[2].getTag() != null);
        for (int i = 0; i < 3; i++)
            assertEquals("moment " + (4 - i), ((Moment) slots[i].getTag()).name);
        assertEquals(View.GONE, profile.findViewById(R.id.noMoments).getVisibility());
    }

    @Test
    public void profilePhotoOpensFullSize() throws Exception {
        logIn();
        File png = new File(ChatApp.getApp().getFilesDir(), "face.png");
        FileOutputStream out = new FileOutputStream(png);
        out.write(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
        out.close();
        final String photo = WebService.GetService().uploadFile(png.getPath()).data.toString();
        String other = newName();
        account(other, "photo", photo);

        ContactViewDetailsActivity profile = profile(other);
        waitUntil(() -> ChatApp.getApp().getBitmaps().containsKey(photo));
        profile.findViewById(R.id.imgAvatar).performClick();
        ImageViewerActivity viewer = openNext(profile, ImageViewerActivity.class);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) viewer.findViewById(R.id.img_viewer)).getDrawable();
        assertSame(ChatApp.getApp().getBitmaps().get(photo), shown.getBitmap());
    }

    @Test
    public void addUserFromProfile() throws Exception {
        logIn();
        String other = newName();
        account(other);
        final ContactViewDetailsActivity profile = profile(other);
        waitUntil(() -> profile.findViewById(R.id.noMoments).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.buttonContactViewDetailAddMe).performClick();
        confirm("Add this user to your contacts?");
        waitUntil(() -> profile.isFinishing());
        assertEquals("Contact added.", toast());
        assertEquals(Arrays.asList(other), serverContacts());
    }

    @Test
    public void addContactById() throws Exception {
        logIn();
        String friend = newName();
        account(friend);
        ActivityController<HomeActivity> home = home(R.id.tab_contacts);
        home.get().getActionBar().getCustomView().findViewById(R.id.btn_add_contacts).performClick();
        AddContactsActivity add = openNext(home.get(), AddContactsActivity.class);
        add.findViewById(R.id.buttonAddContactAddById).performClick();
        final AddContactsByIdActivity byId = openNext(add, AddContactsByIdActivity.class);
        final EditText id = (EditText) byId.findViewById(R.id.editTextAddContactsByIdText);
        View find = byId.findViewById(R.id.buttonAddContactsByIdFind);

        id.setText("  ");
        find.performClick();
        assertEquals("ID is required", id.getError().toString());

        id.setText("nobody_" + newName());
        find.performClick();
        waitUntil(() -> id.getError() != null && !id.getError().toString().equals("ID is required"));
        assertEquals("Username not found", id.getError().toString());

        id.setText(friend);
        find.performClick();
        waitUntil(() -> byId.isFinishing());
        assertEquals("Contact Successfully Added!", toast());
        assertEquals(Arrays.asList(friend), serverContacts());
    }

    @Test
    public void deleteContactFromList() throws Exception {
        logIn();
        String friend = newName();
        account(friend);
        WebService.GetService().addContact(friend, myToken());
        ActivityController<HomeActivity> home = home(R.id.tab_contacts);
        final ListView list = (ListView) home.get().findViewById(R.id.list_contacts);
        waitUntil(() -> list.getCount() == 1);

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm("Are you sure you want to delete this contact?");
        waitUntil(() -> list.getCount() == 0);
        assertEquals("Contact deleted.", toast());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.txt_to_radar).getVisibility());
        assertTrue(serverContacts().isEmpty());
    }

    /** A contact's row name, as the list shows it. */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_username)).getText().toString();
    }

    private static void longPress(ListView list, int position, int option) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    @Test
    public void deleteActsOnTheContactLongPressed() throws Exception {
        logIn();
        String suffix = newName();
        String ann = "ann" + suffix, bob = "bob" + suffix, cid = "cid" + suffix;
        for (String n : new String[] {ann, bob, cid})
            account(n);
        WebService.GetService().addContact(bob, myToken());
        WebService.GetService().addContact(cid, myToken());
        ActivityController<HomeActivity> home = home(R.id.tab_contacts);
        final ListView list = (ListView) home.get().findViewById(R.id.list_contacts);
        waitUntil(() -> list.getCount() == 2);

        // bob is long-pressed; while the dialog is open a refresh puts ann above him
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        WebService.GetService().addContact(ann, myToken());
        home.pause().resume();
        waitUntil(() -> list.getCount() == 3);
        shadowOf(options).clickOnItem(0);
        synchronized (server) { // before bob's delete is answered, cid is long-pressed and Delete picked
            confirm("Are you sure you want to delete this contact?");
            shadowOf(Looper.getMainLooper()).idle();
            longPress(list, 2, 0);
        }
        waitUntil(() -> list.getCount() != 3);
        assertEquals(Arrays.asList(ann, cid), Arrays.asList(row(list, 0), row(list, 1)));
        assertEquals(Arrays.asList(cid, ann), serverContacts());
        assertTrue(ChatApp.getApp().getContacts().containsKey(cid));
    }

    /** Taps made before the profile has loaded act on the username the screen was opened with. */
    @Test
    public void profileActionsBeforeTheUserHasLoaded() throws Exception {
        String me = logIn();
        String other = newName();
        account(other);
        final ContactViewDetailsActivity profile;
        synchronized (server) { // the server answers once the taps are made
            profile = profile(other);
            profile.findViewById(R.id.buttonContactViewDetailMessage).performClick();
            assertArrayEquals(new String[] {me, other}, shadowOf(profile).getNextStartedActivity().getStringArrayExtra("participants"));
            profile.findViewById(R.id.layoutMoments).performClick();
            assertEquals(other, shadowOf(profile).getNextStartedActivity().getStringExtra("username"));
            profile.findViewById(R.id.imgAvatar).performClick();
            assertNull(shadowOf(profile).getNextStartedActivity());
            profile.findViewById(R.id.btnContactOptions).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            confirm("Add this user to your contacts?");
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitUntil(() -> profile.isFinishing());
        assertEquals(Arrays.asList(other), serverContacts());
    }

    /** A profile whose load finds no user, or fails, stops loading. */
    @Test
    public void profileThatCannotBeLoadedStopsLoading() throws Exception {
        String me = logIn();
        profile("nobody_" + newName());
        final Dialog nobody = ShadowDialog.getLatestDialog();
        waitUntil(() -> !nobody.isShowing());

        ChatApp.getApp().setToken("expired");
        profile(me);
        final Dialog mine = ShadowDialog.getLatestDialog();
        waitUntil(() -> !mine.isShowing());
        assertEquals("Invalid token", toast());
    }

    @Test
    public void blockContactFromProfile() throws Exception {
        logIn();
        String friend = newName();
        account(friend);
        WebService.GetService().addContact(friend, myToken());
        loadMe();
        final ContactViewDetailsActivity profile = profile(friend);
        profile.findViewById(R.id.btnContactOptions).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm("Block this user?");
        waitUntil(() -> profile.isFinishing());
        assertEquals("Contact blocked.", toast());
        assertFalse(ChatApp.getApp().getContacts().containsKey(friend));
        assertTrue(serverContacts().isEmpty());
        assertEquals(Arrays.asList(friend), serverBlocked());
    }

    @Test
    public void unblockFromBlockedList() throws Exception {
        logIn();
        String first = newName(), second = newName();
        account(first);
        account(second);
        WebService.GetService().blockContact(first, myToken());
        WebService.GetService().blockContact(second, myToken());
        ActivityController<HomeActivity> home = home(R.id.tab_settings);
        home.get().findViewById(R.id.btn_my_account).performClick();
        Activity account = openNext(home.get(), MyAccountActivity.class);
        account.findViewById(R.id.buttonBlockedUsers).performClick();
        final SelectContactsActivity blocked = openNext(account, SelectContactsActivity.class);
        final ListView list = (ListView) blocked.findViewById(R.id.list_contacts);
        waitUntil(() -> list.getCount() == 2);

        blocked.findViewById(R.id.confirmSelectedBtn).performClick();
        assertEquals("You have not selected any contact.", toast());
        list.performItemClick(null, 0, 0);
        blocked.findViewById(R.id.confirmSelectedBtn).performClick();
        waitUntil(() -> blocked.isFinishing());
        assertEquals(first + " unblocked", toast());
        assertEquals(Arrays.asList(second), serverBlocked());
    }

    /** Stands in for the system's contacts provider: the rows of its data table. */
    public static class PhoneContacts extends ContentProvider {
        static SQLiteDatabase data;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return data.query("data", projection, selection, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Fills the phone's contacts: rows of name, e-mail address or phone number, and MIME type. */
    private static void phoneContacts(String[][] rows) {
        PhoneContacts.data = SQLiteDatabase.create(null);
        PhoneContacts.data.execSQL("CREATE TABLE data (display_name TEXT, data1 TEXT, data3 TEXT, photo_thumb_uri TEXT, mimetype TEXT)");
        for (String[] row : rows)
            PhoneContacts.data.execSQL("INSERT INTO data (display_name, data1, mimetype) VALUES (?, ?, ?)", row);
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
    }

    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

    private static SelectContactsActivity invite(int button) {
        AddContactsActivity add = Robolectric.buildActivity(AddContactsActivity.class).setup().get();
        add.findViewById(button).performClick();
        return openNext(add, SelectContactsActivity.class);
    }

    @Test
    public void inviteByEmail() throws Exception {
        String me = logIn();
        loadMe();
        phoneContacts(new String[][] {{"zoe", "zoe@example.com", EMAIL}, {"Ann", "ann@example.com", EMAIL},
                {"Ann", "+1 555 0100", PHONE}});
        SelectContactsActivity select = invite(R.id.btn_invite_by_email);
        ListView list = (ListView) select.findViewById(R.id.list_contacts);
        assertEquals(2, list.getCount());
        assertEquals("ann@example.com", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_subtext)).getText().toString());

        select.findViewById(R.id.confirmSelectedBtn).performClick();
        assertEquals("You have not selected any contact.", toast());
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        select.findViewById(R.id.confirmSelectedBtn).performClick();
        Intent chooser = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertArrayEquals(new String[] {"zoe@example.com", "ann@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("\"" + me + "\""));
        assertEquals("2", ChatApp.getApp().getPreference("preference_invite_count").toString());
    }

    @Test
    public void inviteBySmsUnlocksDrawAtThree() throws Exception {
        String me = logIn();
        loadMe();
        phoneContacts(new String[][] {{"Ben", "+1 (555) 010-2000", PHONE}, {"cat", "555 0101", PHONE},
                {"Dan", "0044 20 7946 0000", PHONE}, {"Ben", "ben@example.com", EMAIL}});
        SelectContactsActivity select = invite(R.id.btn_invite_by_sms);
        ListView list = (ListView) select.findViewById(R.id.list_contacts);
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++)
            list.performItemClick(null, i, i);
        select.findViewById(R.id.confirmSelectedBtn).performClick();

        Intent sms = shadowOf(select).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:15550102000;5550101;00442079460000", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains("\"" + me + "\""));
        assertEquals("3", ChatApp.getApp().getPreference("preference_invite_count").toString());
        assertEquals("Draw Unlocked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void contactsAreSortedHeadedAndIndexedByLetter() throws Exception {
        logIn();
        String suffix = newName();
        String[] names = {"bob" + suffix, "Alice" + suffix, "carl" + suffix, "anna" + suffix};
        for (String n : names) {
            account(n);
            WebService.GetService().addContact(n, myToken());
        }
        ActivityController<HomeActivity> home = home(R.id.tab_contacts);
        final ListView list = (ListView) home.get().findViewById(R.id.list_contacts);
        waitUntil(() -> list.getCount() == 4);
        String[] order = {names[1], names[3], names[0], names[2]};
        boolean[] headed = {true, false, true, true};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(order[i], ((TextView) row.findViewById(R.id.txt_username)).getText().toString());
            assertEquals(headed[i], row.findViewById(R.id.c_section).getVisibility() == View.VISIBLE);
        }
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        assertEquals(0, index.getPositionForSection('#'));
        assertEquals(2, index.getPositionForSection('B'));
        assertEquals(-1, index.getPositionForSection('Z'));

        // touching C on the index bar moves the list to carl
        View sidebar = home.get().findViewById(R.id.sidebar);
        float y = (3 + 0.5f) * sidebar.getHeight() / 27f;
        sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals(3, list.getSelectedItemPosition());
    }

    /** A location the server has not got may come as null, as the text "null" or as no number. */
    @Test
    public void userWithoutLocationKeepsTheFieldsAfterIt() throws Exception {
        for (String location : new String[] { "\"latitude\":null,\"longitude\":\"null\"", "\"latitude\":\"\",\"longitude\":\"n/a\"" }) {
            User user = new User();
            user.parseJSON(new JSONObject("{\"username\":\"ann\"," + location
                    + ",\"photo\":\"a.png\",\"email\":\"ann@example.com\",\"distance\":2.5}"));
            assertEquals(0.0, user.latitude, 0);
            assertEquals(0.0, user.longitude, 0);
            assertEquals("a.png", user.photo);
            assertEquals("ann@example.com", user.email);
            assertEquals(2.5, user.distance, 0);
        }
    }
}
