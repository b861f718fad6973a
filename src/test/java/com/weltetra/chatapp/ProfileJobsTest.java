/*
 * Robolectric tests that drive the profile and account screens from end to end. Each test logs in
 * with the inherited logIn, builds activities with Robolectric, clicks their views and checks both
 * what the screens show and what WebService reports as stored on the server. Robolectric does not
 * run the activities a screen starts, so every hop is done by hand: the started intent is taken
 * with getNextStartedActivity, the next activity is built from it, and its result is handed back
 * with receiveResult. All helpers read ChatApp.getApp() for the token and the current user, so a
 * test must log in before it calls them.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltetra.chatapp.customviews.KeyValueButton;
import com.weltetra.chatapp.settings.DeactivateAccountActivity;
import com.weltetra.chatapp.settings.EditProfilePropertyActivity;
import com.weltetra.chatapp.settings.MyAccountActivity;
import com.weltetra.chatapp.settings.ProfileActivity;
import com.weltetra.chatapp.settings.ProfilePhotoDetailedActivity;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobsTest extends AppTest {

    private static String row(Activity a, int id) {
        // Casts to KeyValueButton, so it only works for the profile rows; any other id throws
        // ClassCastException.
        return ((KeyValueButton) a.findViewById(id)).getValueText();
    }

    private static String onServer(String property) {
        // Asks the server directly with the current token, bypassing the screens, so assertions
        // see what was really saved rather than what the UI shows.
        return WebService.GetService().getProfileProperty(property, ChatApp.getApp().getToken()).data.toString();
    }

    /** Logs in and opens My Profile as the Settings tab does; waits for the rows to fill. */
    private static ProfileActivity openProfile() throws Exception {
        final String me = logIn();
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The chat id row is filled only from the loaded profile, so waiting until it matches the
        // logged-in name tells the caller that the rows are populated.
        waitUntil(() -> row(profile, R.id.kv_chatid).equals(me));
        return profile;
    }

    /** Taps a profile row and opens the editor it starts. */
    private static EditProfilePropertyActivity edit(ProfileActivity profile, int rowId) {
        profile.findViewById(rowId).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each click yields
        // exactly one editor intent to consume.
        Intent i = shadowOf(profile).getNextStartedActivity();
        return Robolectric.buildActivity(EditProfilePropertyActivity.class, i).setup().get();
    }

    private static void submit(final EditProfilePropertyActivity edit) throws Exception {
        edit.findViewById(R.id.btnSubmit).performClick();
        // The editor finishes itself once the save is done, so isFinishing serves as the
        // completion signal before any server check.
        waitUntil(() -> edit.isFinishing());
    }

    @Test
    public void myProfileShowsMyServerDetails() throws Exception {
        ProfileActivity profile = openProfile();
        assertEquals("Name " + ChatApp.getApp().getUsername(), row(profile, R.id.kv_name));
        assertEquals("m", row(profile, R.id.kv_gender));
    }

    @Test
    public void myProfileThatCannotLoadAsksTheServerOnce() throws Exception {
        logIn();
        // With a token the server rejects, the load fails and a toast is shown; the test then
        // checks that the failure does not trigger a retry.
        ChatApp.getApp().setToken("expired"); // the server refuses the load
        final AtomicInteger requests = new AtomicInteger();
        // Counts every AsyncTask started while the screen loads, then still runs it on the real
        // pool so the request actually happens; a count of 1 means exactly one server request.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            requests.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        try {
            Robolectric.buildActivity(ProfileActivity.class).setup();
            waitUntil(() -> ShadowToast.shownToastCount() > 0);
            assertEquals(1, requests.get());
        } finally {
            // Clears the override in finally so later tests run their tasks without this counter,
            // even if an assertion above fails.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /** The input type the field gives the keyboard. */
    private static int keyboard(EditText field) {
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills the EditorInfo with the input type the field advertises to
        // the keyboard, which is what the assertions compare.
        field.onCreateInputConnection(info);
        return info.inputType;
    }

    @Test
    public void editAboutMeCountsCharactersAndSaves() throws Exception {
        final ProfileActivity profile = openProfile();
        // The What's Up editor is single-line with sentence caps; About Me below adds MULTI_LINE,
        // so the same editor sets its keyboard per property.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                keyboard((EditText) edit(profile, R.id.kv_whatsup).findViewById(R.id.txtPropertyValue)));
        EditProfilePropertyActivity edit = edit(profile, R.id.kv_aboutme);
        EditText field = (EditText) edit.findViewById(R.id.txtPropertyValue);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE, keyboard(field));
        TextView left = (TextView) edit.findViewById(R.id.charactersLeft);
        // Builds 160 'x' characters from 160 NUL chars; the field caps input at 150, so its length
        // is 150 and the counter reads 0.
        field.setText(new String(new char[160]).replace('\0', 'x'));
        assertEquals(150, field.length());
        assertEquals("0 characters left", left.getText().toString());
        field.setText("I like tea");
        assertEquals("140 characters left", left.getText().toString());

        submit(edit);
        assertEquals("About Me updated.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("I like tea", onServer("aboutme"));
        // The editor's own intent serves as the request intent; the result makes ProfileActivity
        // reload, and the row then shows the new text.
        shadowOf(profile).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        waitUntil(() -> row(profile, R.id.kv_aboutme).equals("I like tea"));
    }

    @Test
    public void eachEditorSendsItsValueInTheServersForm() throws Exception {
        final ProfileActivity profile = openProfile();

        EditProfilePropertyActivity edit = edit(profile, R.id.kv_age);
        ((DatePicker) edit.findViewById(R.id.dp_birthday)).updateDate(1990, 2, 7);
        submit(edit);
        assertEquals("1990-03-07", onServer("birthday"));

        edit = edit(profile, R.id.kv_region);
        Spinner country = (Spinner) edit.findViewById(R.id.spinnerCountry);
        for (int i = 0; i < country.getCount(); i++)
            if (country.getItemAtPosition(i).equals("United States"))
                country.setSelection(i);
        // Idling the main looper lets the country spinner's selection handler run and refill the
        // region spinner; without it "Texas" would not be listed yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Spinner state = (Spinner) edit.findViewById(R.id.spinnerRegion);
        for (int i = 0; i < state.getCount(); i++)
            if (state.getItemAtPosition(i).equals("Texas"))
                state.setSelection(i);
        submit(edit);
        assertEquals("United States, Texas", onServer("region"));

        edit = edit(profile, R.id.kv_ethnicity);
        ((Spinner) edit.findViewById(R.id.spinnerEthnicity)).setSelection(6);
        submit(edit);
        assertEquals("White", onServer("ethnicity"));

        edit = edit(profile, R.id.kv_interests);
        // Interest boxes are EditText children of this layout; leaving child 1 empty shows that
        // blanks are dropped and the rest are joined with '|'.
        android.view.ViewGroup boxes = (android.view.ViewGroup) edit.findViewById(R.id.layoutInterests);
        ((EditText) boxes.getChildAt(0)).setText("music");
        ((EditText) boxes.getChildAt(2)).setText("films");
        submit(edit);
        assertEquals("music|films", onServer("interest"));

        // One result after the last edit is enough, because the reload fetches every property, so
        // the earlier region and ethnicity edits show up too.
        shadowOf(profile).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        waitUntil(() -> row(profile, R.id.kv_interests).equals("music, films"));
        assertEquals("United States, Texas", row(profile, R.id.kv_region));
        assertEquals("White", row(profile, R.id.kv_ethnicity));
        edit = edit(profile, R.id.kv_region);
        // Reopening the region editor must preselect the stored state, so the saved "United
        // States, Texas" is parsed back into both spinners.
        assertEquals("Texas", ((Spinner) edit.findViewById(R.id.spinnerRegion)).getSelectedItem());
    }

    @Test
    public void myChatIdIsShownReadOnly() throws Exception {
        ProfileActivity profile = openProfile();
        EditProfilePropertyActivity edit = edit(profile, R.id.kv_chatid);
        EditText field = (EditText) edit.findViewById(R.id.txtPropertyValue);
        assertEquals(ChatApp.getApp().getUsername(), field.getText().toString());
        // The chat id editor shows the name but cannot take focus and hides its submit button, so
        // the value cannot be changed.
        assertFalse(field.isFocusable());
        assertFalse(edit.findViewById(R.id.btnSubmit).isShown());
    }

    @Test
    public void setMyGenderFromTheDialog() throws Exception {
        final ProfileActivity profile = openProfile();
        profile.findViewById(R.id.kv_gender).performClick();
        // Item 1 of the gender dialog is expected to save "Female" on the server and in the row
        // without opening an editor.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> row(profile, R.id.kv_gender).equals("Female"));
        assertEquals("Gender updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("Female", onServer("gender"));
    }

    /** A real 40x20 PNG file. */
    static File picture(File dir, String name) throws Exception {
        File f = new File(dir, name);
        // A fresh TYPE_INT_RGB image is all black; ImageIO writes it as a real PNG so the screens
        // can decode it.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Test
    public void changeMyProfilePhoto() throws Exception {
        final ProfileActivity profile = openProfile();
        // The photo flow passes through four screens: profile, photo details, image chooser and
        // rotate, with each result delivered back to its caller by hand.
        profile.findViewById(R.id.buttonProfilePhoto).performClick();
        Intent toPhoto = shadowOf(profile).getNextStartedActivity();
        final ProfilePhotoDetailedActivity photo = Robolectric.buildActivity(ProfilePhotoDetailedActivity.class, toPhoto).setup().get();

        photo.findViewById(R.id.buttonProfilePhotoDetailedChange).performClick();
        Intent toChooser = shadowOf(photo).getNextStartedActivity();
        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class, toChooser).setup().get();
        chooser.findViewById(R.id.btn_choose_gallery).performClick();
        Intent pick = shadowOf(chooser).getNextStartedActivity();
        File picked = picture(ChatApp.getApp().getFilesDir(), "gallery.png");
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(chooser.isFinishing());

        // The chooser's result intent goes back to the photo screen unchanged, which then starts
        // the rotate screen.
        shadowOf(photo).receiveResult(toChooser, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        Intent toRotate = shadowOf(photo).getNextStartedActivity();
        RotateImageActivity rotate = Robolectric.buildActivity(RotateImageActivity.class, toRotate).setup().get();
        rotate.findViewById(R.id.btnSend).performClick();
        shadowOf(photo).receiveResult(toRotate, Activity.RESULT_OK, shadowOf(rotate).getResultIntent());

        // The upload runs in the background, so the test first waits for the server to hold a
        // photo name, then for the local user to pick up the same name.
        waitUntil(() -> !onServer("photo").isEmpty());
        final String name = onServer("photo");
        waitUntil(() -> name.equals(ChatApp.getApp().getMyUser().photo));
        // a picture gone before its upload is refused with a message, not taken for a lost connection
        shadowOf(photo).receiveResult(toRotate, Activity.RESULT_OK, new Intent().putExtra("filepath", new File(picked.getParent(), "gone.png").getPath()));
        waitUntil(() -> "File not found.".equals(ShadowToast.getTextOfLatestToast()));
        photo.onBackPressed();
        // After a photo change, leaving with back reports RESULT_OK so the profile knows to
        // refresh.
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
    }

    @Test
    public void changeMyEmailRefusesAnInvalidOneAndRefreshesMyAccount() throws Exception {
        final String me = logIn();
        // Loads the current user, so the email editor starts prefilled and the password check has
        // something to compare against.
        PushJobsTest.loadMyInfo();
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        account.findViewById(R.id.buttonEmail).performClick();
        Intent toEdit = shadowOf(account).getNextStartedActivity();
        EditProfilePropertyActivity edit = Robolectric.buildActivity(EditProfilePropertyActivity.class, toEdit).setup().get();
        EditText field = (EditText) edit.findViewById(R.id.txtPropertyValue);
        assertEquals(me + "@example.com", field.getText().toString());

        field.setText("not an email");
        edit.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Email is invalid.", ShadowToast.getTextOfLatestToast());
        // the keyboard's action checks it too
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(edit.isFinishing());

        field.setText("new." + me + "@example.com");
        submit(edit);
        assertEquals("Email updated.", ShadowToast.getTextOfLatestToast());
        shadowOf(account).receiveResult(toEdit, Activity.RESULT_OK, null);
        // MyAccountActivity refreshes the cached user on the result, so getMyUser() ends with the
        // new address.
        waitUntil(() -> ("new." + me + "@example.com").equals(ChatApp.getApp().getMyUser().email));
    }

    private static ChangePasswordActivity openChangePassword() {
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        account.findViewById(R.id.buttonPassword).performClick();
        return Robolectric.buildActivity(ChangePasswordActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
    }

    /**
     * btn_login is the submit button on the password screens; the three fields are set before it
     * is clicked so validation sees all of them.
     */
    private static void type(Activity a, String current, String new1, String new2) {
        ((EditText) a.findViewById(R.id.txt_curent_pass)).setText(current);
        ((EditText) a.findViewById(R.id.txt_new_pass1)).setText(new1);
        ((EditText) a.findViewById(R.id.txt_new_pass2)).setText(new2);
        a.findViewById(R.id.btn_login).performClick();
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    @Test
    public void changeMyPassword() throws Exception {
        String me = logIn();
        PushJobsTest.loadMyInfo();
        final ChangePasswordActivity change = openChangePassword();
        // "secret1" is the account's starting password, as the later login checks confirm.
        type(change, "secret1", "secret2", "secret2");
        waitUntil(() -> change.isFinishing());
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        // Logging in directly through WebService proves the server took the new password, not just
        // that the screen closed.
        assertTrue(WebService.GetService().login(me, "secret2").success);
        // a second change takes the new password as the current one
        final ChangePasswordActivity again = openChangePassword();
        // The second change must accept "secret2" as current, so the password used for local
        // checking is updated after a change.
        type(again, "secret2", "secret3", "secret3");
        waitUntil(() -> again.isFinishing());
        assertTrue(WebService.GetService().login(me, "secret3").success);
    }

    @Test
    public void changePasswordChecksEachFieldBeforeSending() throws Exception {
        String me = logIn();
        PushJobsTest.loadMyInfo();
        ChangePasswordActivity change = openChangePassword();
        type(change, "wrong", "secret2", "secret2");
        assertEquals("wrong password", error(change, R.id.txt_curent_pass));

        change = openChangePassword();
        // One submit flags both faults at once: the empty new password on the first field and the
        // mismatch on the second.
        type(change, "secret1", "", "x");
        assertEquals("password cannot be empyty", error(change, R.id.txt_new_pass1));
        assertEquals("password mismatch", error(change, R.id.txt_new_pass2));

        // Idling runs any work the click posted; the screen staying open and the old password
        // still working show that nothing reached the server.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(change.isFinishing());
        assertTrue(WebService.GetService().login(me, "secret1").success);
    }

    @Test
    public void myAccountBeforeMyUserHasLoaded() throws Exception {
        String me = logIn();
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        account.findViewById(R.id.buttonEmail).performClick();
        Intent toEdit = shadowOf(account).getNextStartedActivity();
        EditProfilePropertyActivity edit = Robolectric.buildActivity(EditProfilePropertyActivity.class, toEdit).setup().get();
        // The email editor still opens with the right property name even before the user has
        // loaded.
        assertEquals("email", edit.getIntent().getStringExtra("propertyName"));
        // the current password cannot be checked yet, so nothing is sent
        ChangePasswordActivity change = openChangePassword();
        type(change, "secret1", "secret2", "secret2");
        account.findViewById(R.id.btn_deactivate).performClick();
        Activity deactivate = Robolectric.buildActivity(DeactivateAccountActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        ((EditText) deactivate.findViewById(R.id.txt_curent_pass)).setText("secret1");
        deactivate.findViewById(R.id.btn_submit).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(change.isFinishing() || deactivate.isFinishing());
        assertTrue(WebService.GetService().login(me, "secret1").success);
    }

    @Test
    public void rotatePicturesOptionIsKept() throws Exception {
        logIn();
        PushJobsTest.loadMyInfo();
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        CheckBox box = (CheckBox) account.findViewById(R.id.checkBoxRotateUploadedPictures);
        // Rotating uploaded pictures is on by default; one click turns it off and shows a toast.
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals("Uploaded pictures will not be rotated.", ShadowToast.getTextOfLatestToast());
        // A freshly built MyAccountActivity reads the option again, so its unchecked box proves
        // the choice was stored.
        account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        assertFalse(((CheckBox) account.findViewById(R.id.checkBoxRotateUploadedPictures)).isChecked());
        // with it off, a picked profile photo is uploaded without the rotate screen
        ProfilePhotoDetailedActivity photo = Robolectric.buildActivity(ProfilePhotoDetailedActivity.class).setup().get();
        photo.findViewById(R.id.buttonProfilePhotoDetailedChange).performClick();
        Intent toChooser = shadowOf(photo).getNextStartedActivity();
        String picked = picture(ChatApp.getApp().getFilesDir(), "gallery.png").getAbsolutePath();
        // Delivers a "filepath" result straight to the photo screen, skipping the chooser, to test
        // only what happens after a picture is picked.
        shadowOf(photo).receiveResult(toChooser, Activity.RESULT_OK, new Intent().putExtra("filepath", picked));
        // With rotation off, no rotate screen is started and the upload begins at once, which the
        // server check below confirms.
        assertNull(shadowOf(photo).getNextStartedActivity());
        waitUntil(() -> !onServer("photo").isEmpty());
    }
}
