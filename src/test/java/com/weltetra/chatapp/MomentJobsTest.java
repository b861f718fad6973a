/*
 * Robolectric tests for moments: the feed on the home screen's Moments tab, my own and another
 * user's list in MomentsActivity, a single moment, posting with AddMomentActivity (also as a cover
 * photo and with a Facebook share), the feed filters and the relative age text. Test data is put
 * on the server first through WebService calls such as addMoment, likeMoment and addMomentComment,
 * made with other accounts' tokens, and the app is then driven by clicks and its rows read back.
 * The static helpers reach the feed through MomentsFragment.fragment, count moments inside the
 * header-wrapped adapters, and wait with loaded until the paging footer is hidden, so no assertion
 * runs while a page is still being fetched. Results of activities started for a result are
 * forwarded by hand with receiveResult.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.weltetra.chatapp.models.Moment;
import com.weltetra.chatapp.settings.SettingsGeneralActivity;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// tall enough to show a few moments under the header
@Config(qualifiers = "w360dp-h2000dp")
public class MomentJobsTest extends AppTest {

    /** A 640x480 JPEG on disk, as a camera or gallery would hand it over. */
    static File picture() throws Exception {
        // A temporary file removed when the JVM exits; the written image is all black, since a new
        // BufferedImage starts with zeroed pixels.
        File f = File.createTempFile("moment", ".jpg");
        f.deleteOnExit();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    static String upload() throws Exception {
        // Each call writes and uploads a new picture and returns the server's name for it.
        return WebService.GetService().uploadFile(picture().getPath()).data.toString();
    }

    /** Posts a moment for the token's owner through the app's web service. */
    static void post(String token, String caption) throws Exception {
        // One image, no mentions and an empty location.
        WebService.GetService().addMoment(caption, new String[] {upload()}, new String[0], "", token);
    }

    /** The user's moments on the server, newest first. */
    static Moment[] moments(String token, String username) {
        // Passes 1 and 20, matching the first page of 20 that the paging test sees, with the
        // remaining filters left null or -1; the result's data is cast to Moment[].
        return (Moment[]) WebService.GetService().searchMoments(token, username, 1, 20, null, null, -1).data;
    }

    static int id(String token, String username, String caption) {
        // The first listed moment with this caption wins; if there is none, the AssertionError
        // carrying the caption fails the test.
        for (Moment m : moments(token, username))
            if (m.name.equals(caption))
                return m.id;
        throw new AssertionError(caption);
    }

    static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static View tab() {
        return MomentsFragment.fragment.getView();
    }

    /** Home's Moments tab once its feed lists these moments and fetches no more. */
    static ListView feed(final HomeActivity home, final String... captions) throws Exception {
        home.findViewById(R.id.tab_moments).performClick();
        // MomentsFragment.fragment is static and may still hold the fragment of an earlier
        // HomeActivity, so the wait also requires it to belong to this home; with no captions it
        // only waits for the loading footer to hide.
        waitUntil(() -> MomentsFragment.fragment != null && MomentsFragment.fragment.getHomeActivity() == home
                && tab() != null && loaded((ListView) tab().findViewById(R.id.list_moments), captions));
        return (ListView) tab().findViewById(R.id.list_moments);
    }

    /** Settings tab, "My moments". */
    static MomentsActivity myMoments(final HomeActivity home) throws Exception {
        home.findViewById(R.id.tab_settings).performClick();
        waitUntil(() -> home.findViewById(R.id.btn_my_moments) != null);
        home.findViewById(R.id.btn_my_moments).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MomentsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MomentsActivity.class, next).setup().get();
    }

    /** The moments a list holds, without its headers and footers. */
    static int count(ListView list) {
        // The cast to HeaderViewListAdapter requires the list to have a header or footer added,
        // which is what wraps its adapter.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** How many times a moment with this caption is listed. */
    static int times(ListView list, String caption) {
        int n = 0;
        // Walks the wrapped adapter, so header and footer rows are never taken for moments.
        for (int i = 0; i < count(list); i++)
            if (caption.equals(((Moment) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(i)).name))
                n++;
        return n;
    }

    /** The loading footer is hidden, so no page is being fetched, and these moments are listed. */
    static boolean loaded(ListView list, String... captions) {
        ListAdapter a = list.getAdapter();
        for (String caption : captions)
            if (times(list, caption) == 0)
                return false;
        // The last item of the full adapter is the loading footer; its view is built fresh and
        // read for visibility. With no captions only this check remains.
        return a.getView(a.getCount() - 1, null, list).getVisibility() == View.GONE;
    }

    /** The shown row whose caption is the given one. */
    static View row(ListView list, String caption) {
        // Only rows laid out on screen are searched, so a moment scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.txtMomentsName);
            if (name != null && caption.equals(name.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether a shown view under v has this text. */
    static boolean shows(View v, String text) {
        // isShown is true only when the view and all its ancestors are visible, so text inside
        // hidden overlays does not count.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Picks a new picture from the gallery in the ImageChooserActivity started with the intent. */
    static Intent pickPicture(Intent chooserIntent) throws Exception {
        assertEquals(ImageChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());
        // The chooser is built from the intent the caller started, and its gallery request is
        // answered with a new picture.
        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class, chooserIntent).setup().get();
        chooser.findViewById(R.id.btn_choose_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(chooser).getNextStartedActivityForResult();
        shadowOf(chooser).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        assertTrue(chooser.isFinishing());
        // The chooser's result, for the caller to pass on to its own receiveResult.
        return shadowOf(chooser).getResultIntent();
    }

    static AlertDialog dialog() {
        // The most recent AlertDialog shown, cast so its buttons can be clicked.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void feedShowsMomentsOnTheMomentsTab() throws Exception {
        String other = newName();
        post(register(other, "secret1"), "Sunset");
        String me = logIn();
        post(ChatApp.getApp().getToken(), "Breakfast");
        ListView list = feed(home(), "Sunset", "Breakfast");
        View row = row(list, "Sunset");
        assertEquals(other, text(row, R.id.txtUsername));
        assertEquals("just now", text(row, R.id.txtAge));
        assertEquals("no likes", text(row, R.id.txtLikes));
        assertEquals("no comments", text(row, R.id.txtComments));
        assertEquals(me, text(row(list, "Breakfast"), R.id.txtUsername));
        assertEquals(me, text(tab(), R.id.usernameTxt));
        // page 1 is kept for the next start
        assertEquals("Breakfast", ChatApp.getApp().getCacheMoments().get(0).name);
        // Newest first: my later Breakfast at index 0 and Sunset at index 1.
        assertEquals("Sunset", ChatApp.getApp().getCacheMoments().get(1).name);
    }

    @Test
    public void likeAndUnlikeInTheFeed() throws Exception {
        post(register(newName(), "secret1"), "Garden");
        logIn();
        final ListView list = feed(home(), "Garden");
        row(list, "Garden").findViewById(R.id.btnLike).performClick();
        // The like reloads the feed, so the wait also requires loaded before the new count text is
        // read.
        waitUntil(() -> loaded(list) && "1 like".equals(text(row(list, "Garden"), R.id.txtLikes)));
        // the reload replaces the rows
        assertEquals(1, times(list, "Garden"));
        // Like and unlike share one spot: one of them is visible and the other INVISIBLE.
        assertEquals(View.VISIBLE, row(list, "Garden").findViewById(R.id.txtUnlike).getVisibility());
        assertEquals(View.INVISIBLE, row(list, "Garden").findViewById(R.id.btnLike).getVisibility());

        row(list, "Garden").findViewById(R.id.txtUnlike).performClick();
        waitUntil(() -> loaded(list) && "no likes".equals(text(row(list, "Garden"), R.id.txtLikes)));
        assertEquals(1, times(list, "Garden"));
        assertEquals(View.VISIBLE, row(list, "Garden").findViewById(R.id.btnLike).getVisibility());
        assertEquals(View.INVISIBLE, row(list, "Garden").findViewById(R.id.txtUnlike).getVisibility());
    }

    @Test
    public void commentsAndLikesOfAMoment() throws Exception {
        String owner = newName(), fan = newName();
        String ownerToken = register(owner, "secret1"), fanToken = register(fan, "secret1");
        post(ownerToken, "Lake");
        post(ownerToken, "Hill");
        // The fan comments on Lake and likes Hill, so each moment has exactly one of the two.
        WebService.GetService().addMomentComment(id(ownerToken, owner, "Lake"), owner, "Lovely", fanToken);
        WebService.GetService().likeMoment(id(ownerToken, owner, "Hill"), fanToken);
        logIn();
        ListView list = feed(home(), "Lake", "Hill");
        // The comments-and-likes overlay is one set of views reused for every moment: empty is its
        // empty text, and other is the button that shows the likes count and switches to the likes
        // list.
        TextView empty = (TextView) tab().findViewById(R.id.noComments);
        TextView other = (TextView) tab().findViewById(R.id.btnViewLikes);

        row(list, "Lake").findViewById(R.id.commentsAndLikes).performClick();
        waitUntil(() -> shows(tab(), "Lovely"));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("no likes", other.getText().toString());
        // Switching to the likes of a moment with none shows the empty-likes text.
        other.performClick();
        assertTrue(shows(tab(), "No Likes Yet"));

        tab().findViewById(R.id.btnCloseOverlay).performClick();
        row(list, "Hill").findViewById(R.id.commentsAndLikes).performClick();
        assertTrue(shows(tab(), "No Comments Yet"));
        assertEquals("1 like", other.getText().toString());
        other.performClick();
        // Likes are listed in the same list view as comments, here showing the fan's name.
        waitUntil(() -> shows(tab().findViewById(R.id.MomentsCommentsListView), fan));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void commentOnAMomentInTheFeed() throws Exception {
        post(register(newName(), "secret1"), "Beach");
        logIn();
        final ListView list = feed(home(), "Beach");
        row(list, "Beach").findViewById(R.id.commentsAndLikes).performClick();
        EditText input = (EditText) tab().findViewById(R.id.txtCommentInput);
        tab().findViewById(R.id.btnPostComment).performClick();
        // An empty comment is refused with an error on the input.
        assertEquals("Comment cannot be empty", input.getError().toString());

        input.setText("Great shot");
        tab().findViewById(R.id.btnPostComment).performClick();
        waitUntil(() -> loaded(list) && "1 comment".equals(text(row(list, "Beach"), R.id.txtComments)));
        // The comment reloads the feed, which still lists Beach once.
        assertEquals(1, times(list, "Beach"));
        waitUntil(() -> shows(tab(), "Great shot"));
        // The input is emptied once the comment is posted.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void momentPhotoOpensFullScreen() throws Exception {
        String other = newName(), token = register(other, "secret1");
        post(token, "Meadow");
        final String photo = moments(token, other)[0].images[0];
        logIn();
        HomeActivity home = home();
        ListView list = feed(home, "Meadow");
        // Waiting for the photo to be in the bitmap map first lets the viewer reuse it: assertSame
        // checks that the viewer shows that same Bitmap object.
        waitUntil(() -> ChatApp.getApp().getBitmaps().containsKey(photo));
        row(list, "Meadow").findViewById(R.id.imgMomentsPicture).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The intent carries the full media URL on the test server.
        assertEquals(server.url() + "/media/" + photo, next.getStringExtra("uri"));
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, next).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.img_viewer)).getDrawable()).getBitmap();
        assertSame(ChatApp.getApp().getBitmaps().get(photo), shown);
    }

    @Test
    public void myMomentsFromSettings() throws Exception {
        String me = logIn();
        post(ChatApp.getApp().getToken(), "Picnic");
        MomentsActivity screen = myMoments(home());
        final ListView list = (ListView) screen.findViewById(R.id.list_moments);
        waitUntil(() -> loaded(list, "Picnic") && row(list, "Picnic") != null);
        // Only my one moment is listed; the count leaves out the header and footer.
        assertEquals(1, count(list));
        // the list's own header names the owner
        assertTrue(shows(list, me));
        Calendar today = Calendar.getInstance();
        // For a moment posted just now, the row shows today's day of month and the short English
        // month name.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "", text(row(list, "Picnic"), R.id.txtDay));
        assertEquals(today.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US), text(row(list, "Picnic"), R.id.txtMonth));
        assertEquals(View.GONE, screen.findViewById(R.id.noMoments).getVisibility());
    }

    @Test
    public void postAMomentWithCaptionAndLocation() throws Exception {
        String me = logIn();
        // The default location preferences become the posted moment's location, "51.5,-0.1" below.
        ChatApp.getApp().setPreference("preference_default_location_lat", 51.5);
        ChatApp.getApp().setPreference("preference_default_location_lng", -0.1);
        final MomentsActivity screen = myMoments(home());
        waitUntil(() -> text(screen, R.id.usernameTxt).equals(me));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonAddMoment).getVisibility());
        screen.findViewById(R.id.buttonAddMoment).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser is driven through the gallery and its result fed back to the moments screen,
        // which then starts AddMomentActivity for a result.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, pickPicture(chooser.intent));

        ShadowActivity.IntentForResult adding = shadowOf(screen).getNextStartedActivityForResult();
        final AddMomentActivity add = Robolectric.buildActivity(AddMomentActivity.class, adding.intent).setup().get();
        // the preview is sampled down from the 640x480 picture
        Bitmap preview = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.imageViewTester)).getDrawable()).getBitmap();
        // 160 is 640 divided by 4, a quarter of the picture's width.
        assertEquals(160, preview.getWidth());
        ((EditText) add.findViewById(R.id.editTextMomentsSaySomething)).setText("First light");
        add.findViewById(R.id.buttonAddMomentsSend).performClick();
        // Sending does not finish the screen at once, so the test waits for it.
        waitUntil(add::isFinishing);
        assertEquals("Moment uploaded successfully", ShadowToast.getTextOfLatestToast());
        // The newest of my moments on the server is the one just posted.
        Moment posted = moments(ChatApp.getApp().getToken(), me)[0];
        assertEquals("First light", posted.name);
        assertEquals("51.5,-0.1", posted.location);
        assertEquals(1, posted.images.length);
        // the feed reloads with it, and so does the list the screen was started from
        waitUntil(() -> loaded((ListView) tab().findViewById(R.id.list_moments), "First light"));
        // Forwards the result AddMomentActivity set to the screen that started it, as the system
        // would.
        shadowOf(screen).receiveResult(adding.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        final ListView mine = (ListView) screen.findViewById(R.id.list_moments);
        waitUntil(() -> loaded(mine, "First light"));
        assertEquals(1, count(mine));
    }

    // after a password login (no Facebook session), and after a Facebook login (its session open)
    @Test
    public void postAMomentToFacebookToo() throws Exception {
        String me = newName();
        register(me, "secret1");
        // A password login first, with no Facebook session; further down, a Facebook login into an
        // account registered for a Facebook id.
        final LoginActivity login = AccountJobsTest.open(LoginActivity.class, null);
        AccountJobsTest.type(login, R.id.txt_curent_pass, me);
        AccountJobsTest.type(login, R.id.txt_new_pass1, "secret1");
        AccountJobsTest.click(login, R.id.btn_login);
        waitUntil(login::isFinishing);
        postToFacebook(me, "Harbour lights");

        AccountJobsTest.forgetFacebookUser();
        String facebookUser = newName();
        // Registers a server account tied to a Facebook id and token so that the Facebook button
        // can log into it.
        WebService.GetService().facebookRegister("1000001", "fb-token-1000001", facebookUser, "secret1", "");
        final LoginActivity again = AccountJobsTest.open(LoginActivity.class, null);
        AccountJobsTest.click(again, R.id.fb_login_button);
        waitUntil(again::isFinishing);
        assertTrue(Session.getActiveSession().isOpened());
        postToFacebook(facebookUser, "From a Facebook login");
    }

    private static void postToFacebook(String me, String caption) throws Exception {
        HomeActivity home = home();
        // Opens this home's Moments tab and waits for it to load before posting.
        feed(home);
        // Cleared so that the check below sees only a request executed by this post.
        Request.lastExecuted = null;
        Intent intent = new Intent(home, AddMomentActivity.class).putExtra("selectedImagePath", picture().getPath());
        final AddMomentActivity add = Robolectric.buildActivity(AddMomentActivity.class, intent).setup().get();
        // Turns on sharing to Facebook.
        add.findViewById(R.id.toggleButton).performClick();
        ((EditText) add.findViewById(R.id.editTextMomentsSaySomething)).setText(caption);
        add.findViewById(R.id.buttonAddMomentsSend).performClick();
        waitUntil(add::isFinishing);
        // Sharing has added publish permission to the session.
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        // The shared message is the caption followed by a line inviting downloads of the app.
        assertEquals(caption + "\nDownload #ChatApp at http://app-download.example/",
                Request.lastExecuted.getParameters().getString("message"));
        assertEquals(caption, moments(ChatApp.getApp().getToken(), me)[0].name);
    }

    // the toggle on, but no open Facebook session (its login cancelled): the moment goes up alone
    @Test
    public void postAMomentWithoutAnOpenFacebookSession() throws Exception {
        String me = logIn();
        feed(home());
        Request.lastExecuted = null;
        // A bare intent: Robolectric fills in the AddMomentActivity component.
        Intent intent = new Intent().putExtra("selectedImagePath", picture().getPath());
        final AddMomentActivity add = Robolectric.buildActivity(AddMomentActivity.class, intent).setup().get();
        add.findViewById(R.id.toggleButton).performClick();
        // Closing the session after the toggle, as if its login had been cancelled.
        Session.getActiveSession().closeAndClearTokenInformation();
        ((EditText) add.findViewById(R.id.editTextMomentsSaySomething)).setText("Quiet harbour");
        add.findViewById(R.id.buttonAddMomentsSend).performClick();
        waitUntil(add::isFinishing);
        // No Facebook request was executed at all.
        assertEquals(null, Request.lastExecuted);
        assertEquals("Quiet harbour", moments(ChatApp.getApp().getToken(), me)[0].name);
        waitUntil(() -> loaded((ListView) tab().findViewById(R.id.list_moments), "Quiet harbour"));
    }

    @Test
    public void deleteMyMomentAfterConfirming() throws Exception {
        String me = logIn();
        post(ChatApp.getApp().getToken(), "Old photo");
        final MomentsActivity screen = myMoments(home());
        final ListView list = (ListView) screen.findViewById(R.id.list_moments);
        waitUntil(() -> loaded(list, "Old photo") && row(list, "Old photo") != null);
        View delete = row(list, "Old photo").findViewById(R.id.btnDeleteMoment);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The delete button asks first, and only the positive button deletes.
        assertEquals("Delete this moment?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the empty text, which shows once the last moment is gone.
        waitUntil(() -> screen.findViewById(R.id.noMoments).getVisibility() == View.VISIBLE);
        assertEquals("Moment successfully deleted.", ShadowToast.getTextOfLatestToast());
        // Both the list and the server are left with no moments.
        assertEquals(0, count(list));
        assertEquals(0, moments(ChatApp.getApp().getToken(), me).length);
    }

    @Test
    public void likeAndUnlikeASingleMoment() throws Exception {
        String other = newName(), token = register(other, "secret1");
        post(token, "Harbour");
        logIn();
        Intent intent = new Intent().putExtra("moment_id", id(token, other, "Harbour"));
        final SingleMomentActivity screen = Robolectric.buildActivity(SingleMomentActivity.class, intent).setup().get();
        // The screen's content view, searched for the caption, the owner's name and the likes
        // text.
        final View root = screen.findViewById(android.R.id.content);
        final View like = screen.findViewById(R.id.btnLike), unlike = screen.findViewById(R.id.txtUnlike);
        waitUntil(() -> shows(root, "Harbour") && shows(root, other));
        assertEquals(View.VISIBLE, like.getVisibility());

        like.performClick();
        waitUntil(() -> shows(root, "1 like") && unlike.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, like.getVisibility());

        unlike.performClick();
        // The single-moment screen says "no likes yet", where feed rows say "no likes".
        waitUntil(() -> shows(root, "no likes yet") && like.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, unlike.getVisibility());
    }

    @Test
    public void filterTheFeedToNearest() throws Exception {
        post(register(newName(), "secret1"), "Tower");
        logIn();
        post(ChatApp.getApp().getToken(), "Mine");
        HomeActivity home = home();
        final ListView list = feed(home, "Tower", "Mine");
        // The filter button is in the home screen's custom action bar while the Moments tab is
        // open.
        home.getActionBar().getCustomView().findViewById(R.id.btn_filter_moments).performClick();
        ShadowActivity.IntentForResult filter = shadowOf(home).getNextStartedActivityForResult();
        FilterMomentsActivity screen = Robolectric.buildActivity(FilterMomentsActivity.class, filter.intent).setup().get();
        screen.findViewById(R.id.kvbtn_sort_by).performClick();
        // Item 1 of the sort dialog is "Nearest", the value then saved in the preference.
        shadowOf(dialog()).clickOnItem(1);
        screen.findViewById(R.id.btn_apply).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Nearest", ChatApp.getApp().getPreference("preference_moments_sort_by"));

        // Forwards the filter screen's result to home, which reloads the feed with the new sort.
        shadowOf(home).receiveResult(filter.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // my own moments are left out when sorting by distance
        waitUntil(() -> loaded(list, "Tower") && times(list, "Mine") == 0);
    }

    @Test
    public void momentsContactsOnlySetting() throws Exception {
        logIn();
        SettingsGeneralActivity screen = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        assertEquals("Contacts & Radar", text(screen, R.id.txtMomentsFilter));
        screen.findViewById(R.id.buttonMomentsFilter).performClick();
        // Item 1 is "Contacts Only", stored as Boolean true and shown on the screen.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(true, ChatApp.getApp().getPreference("preference_moments_filter_contacts_only"));
        assertEquals("Contacts Only", text(screen, R.id.txtMomentsFilter));
        // the feed then leaves out moments of people who are not my contacts
        post(register(newName(), "secret1"), "A stranger's moment");
        post(ChatApp.getApp().getToken(), "My own moment");
        // The feed is waited for until my own moment is listed, so the stranger's moment being
        // absent cannot be a page still loading.
        assertEquals(0, times(feed(home(), "My own moment"), "A stranger's moment"));
    }

    @Test
    public void changeMyCoverPhoto() throws Exception {
        logIn();
        HomeActivity home = home();
        feed(home);
        // The tap-here hint is checked only after my user has loaded.
        waitUntil(() -> ChatApp.getApp().getMyUser() != null);
        assertEquals(View.VISIBLE, tab().findViewById(R.id.textViewTapHere).getVisibility());
        // a profile read without a cover photo: a tap on the cover opens nothing
        ChatApp.getApp().getMyUser().background = null;
        // With no cover photo, a plain tap starts no activity; only a long press offers a change.
        tab().findViewById(R.id.imageCoverPhoto).performClick();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        tab().findViewById(R.id.imageCoverPhoto).performLongClick();
        assertEquals("Change cover photo?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper by the dialog's button before looking for the
        // started chooser.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        // The chooser is started with request code 3, the code that receiveResult hands back to
        // home below.
        assertEquals(3, chooser.requestCode);
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, pickPicture(chooser.intent));

        ShadowActivity.IntentForResult upload = shadowOf(home).getNextStartedActivityForResult();
        final AddMomentActivity add = Robolectric.buildActivity(AddMomentActivity.class, upload.intent).setup().get();
        // The same AddMomentActivity, started from here, is titled for a cover photo.
        assertEquals("Set Cover Photo", text(add, R.id.textViewActionbarSendMoment));
        add.findViewById(R.id.buttonAddMomentsSend).performClick();
        waitUntil(add::isFinishing);
        assertEquals("Cover photo uploaded.", ShadowToast.getTextOfLatestToast());
        // The server's profile now has a background, and the app's copy of my user holds the same
        // value.
        String cover = WebService.GetService().getProfileProperty("background", ChatApp.getApp().getToken()).data.toString();
        assertFalse(cover.isEmpty());
        assertEquals(cover, ChatApp.getApp().getMyUser().background);

        shadowOf(home).receiveResult(upload.intent, shadowOf(add).getResultCode(), null);
        // Once a cover is set, the tap-here hint is hidden.
        assertEquals(View.GONE, tab().findViewById(R.id.textViewTapHere).getVisibility());

        // the upload removed the picture: sent again, it is refused with a message, not taken for a lost connection
        final AddMomentActivity again = Robolectric.buildActivity(AddMomentActivity.class, upload.intent).setup().get();
        again.findViewById(R.id.buttonAddMomentsSend).performClick();
        // The toast names the missing file, and the screen stays open.
        waitUntil(() -> "File not found.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    // who may like or delete: another's list, reached from their profile
    @Test
    public void othersMomentsOfferNoDeleteOrAddAndShowMyLike() throws Exception {
        String other = newName(), token = register(other, "secret1");
        post(token, "Bridge");
        logIn();
        // My like is made through the web service before the screen opens, so the row can only
        // show it from the server's data.
        WebService.GetService().likeMoment(id(token, other, "Bridge"), ChatApp.getApp().getToken());
        final ContactViewDetailsActivity profile = Robolectric.buildActivity(ContactViewDetailsActivity.class,
                new Intent().putExtra("username", other)).setup().get();
        // the profile of someone who is not a contact comes from the server first
        waitUntil(() -> text(profile, R.id.txtUsername).equals(other));
        // The profile's moments entry starts MomentsActivity, built here from that intent.
        profile.findViewById(R.id.layoutMoments).performClick();
        MomentsActivity screen = Robolectric.buildActivity(MomentsActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.list_moments);
        waitUntil(() -> loaded(list, "Bridge") && row(list, "Bridge") != null);
        View row = row(list, "Bridge");
        // Another user's list has no delete button on its rows and no add button, and my earlier
        // like shows as the unlike control.
        assertEquals(View.GONE, row.findViewById(R.id.btnDeleteMoment).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.buttonAddMoment).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btnLike).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtUnlike).getVisibility());
        assertTrue(shows(list, other));
    }

    // paging: 20 a page, the next one when the last row shows; only the first is kept
    @Test
    public void feedPagesOnAtTheLastRow() throws Exception {
        String token = register(newName(), "secret1");
        String photo = upload();
        // 21 moments with one photo: the first page of 20 holds Moment 21 down to Moment 2, newest
        // first, and Moment 1 is on page 2.
        for (int i = 1; i <= 21; i++)
            WebService.GetService().addMoment("Moment " + i, new String[] {photo}, new String[0], "", token);
        logIn();
        final ListView list = feed(home(), "Moment 21", "Moment 2");
        assertEquals(20, count(list));
        assertEquals(0, times(list, "Moment 1"));
        // Selecting the last position, the loading footer, is what asks for the next page.
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> loaded(list, "Moment 1"));
        // Moment 2 is listed once: the second page is appended without repeating the first.
        assertEquals(1, times(list, "Moment 2"));
        // The cache still holds only the first page, headed by the newest moment.
        assertEquals(20, ChatApp.getApp().getCacheMoments().size());
        assertEquals("Moment 21", ChatApp.getApp().getCacheMoments().get(0).name);
    }

    // relative dates, from either form the server may send
    @Test
    public void momentAgeIsRelativeToNow() throws Exception {
        long now = System.currentTimeMillis(), minute = 60000, hour = 60 * minute;
        // A date given as milliseconds: 20 s old is "just now", 5 min 1 s is "5m ago", 3 h 1 s is
        // "3h ago", 30 h is "yesterday", and 72 h falls back to the date in "MMM d, yyyy" form.
        assertEquals("just now", age(now - 20000));
        assertEquals("5m ago", age(now - 5 * minute - 1000));
        assertEquals("3h ago", age(now - 3 * hour - 1000));
        assertEquals("yesterday", age(now - 30 * hour));
        assertEquals(new java.text.SimpleDateFormat("MMM d, yyyy").format(new java.util.Date(now - 72 * hour)), age(now - 72 * hour));
        // The other form is a JSONObject with a date string written in the named zone plus that
        // zone's id; 2 h 1 min before now reads "2h ago" only if the string is read in New York
        // time.
        java.text.SimpleDateFormat server = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        server.setTimeZone(java.util.TimeZone.getTimeZone("America/New_York"));
        assertEquals("2h ago", age(new org.json.JSONObject().put("date", server.format(new java.util.Date(now - 2 * hour - minute)))
                .put("timezone", "America/New_York")));
    }

    /**
     * Parses a minimal moment JSON whose date_created is the given value, a number or an object,
     * and returns the age text the parse computed.
     */
    private static String age(Object dateCreated) throws Exception {
        Moment m = new Moment();
        m.parseJSON(new org.json.JSONObject().put("id", "1").put("username", "u").put("name", "n").put("location", "")
                .put("images", new org.json.JSONArray()).put("mention", new org.json.JSONArray())
                .put("likes", new org.json.JSONArray()).put("comments", new org.json.JSONArray()).put("date_created", dateCreated));
        return m.age;
    }
}
