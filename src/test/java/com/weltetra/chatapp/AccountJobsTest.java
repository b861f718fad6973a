/*
 * Drives the account screens end to end under Robolectric: splash routing, login with its checks
 * and remembered credentials, Facebook and form sign-up, code confirmation, password recovery,
 * logout and deactivation. Each test opens a screen with open and fills and presses its views with
 * type and click. It then reads field errors, toasts or the next started intent. Accounts are made
 * on the server shared through AppTest, each under a name from newName, so tests do not meet each
 * other's users. Work a screen hands to a background task is awaited with waitUntil, which idles
 * the main looper until the posted result shows.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.weltetra.chatapp.gcm.GCMUtilities;
import com.weltetra.chatapp.settings.DeactivateAccountActivity;
import com.weltetra.chatapp.settings.MyAccountActivity;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inherits the per-test setup that points ChatApp at the shared server, and the teardown that lets
 * background tasks end before the next test starts.
 */
public class AccountJobsTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume, so its listeners are wired when
     * this returns; with a null intent Robolectric supplies an empty one.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the field (it takes the focus) and types into it. */
    static void type(Activity screen, int id, String text) {
        shadowOf(screen).setCurrentFocus(screen.findViewById(id));
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        // performClick runs the listener on the test thread, so anything the listener hands to a
        // background task has not finished when this returns, hence waitUntil in the tests.
        screen.findViewById(id).performClick();
    }

    static String error(Activity screen, int id) {
        // String.valueOf turns a missing error into the text "null", so an unset error fails an
        // equality check instead of throwing.
        return String.valueOf(((TextView) screen.findViewById(id)).getError());
    }

    static String nextScreen(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // start; with none queued, getComponent throws a NullPointerException.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashRoutesToLoginWithoutTokenAndHomeForStoredUser() throws Exception {
        // With nothing stored yet, the splash screen finishes only after posted work has run, so
        // the test waits before reading where it went.
        final SplashActivity first = open(SplashActivity.class, null);
        waitUntil(() -> first.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextScreen(first));

        ChatApp.getApp().setUsername(newName());
        SplashActivity again = open(SplashActivity.class, null);
        // No wait here: with a stored username the screen is already finishing by the end of
        // setup, and it routes to Home although no token was set.
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextScreen(again));
    }

    @Test
    public void logInWithUsernameReachesHome() throws Exception {
        final String username = newName();
        // The account is made directly through the web service, so only the login form is under
        // test.
        register(username, "secret1");
        final LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.txt_curent_pass, username);
        type(login, R.id.txt_new_pass1, "secret1");
        click(login, R.id.btn_login);
        // Login calls the server in the background, and the screen finishes once the reply is
        // handled.
        waitUntil(() -> login.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextScreen(login));
        assertEquals(username, ChatApp.getApp().getUsername());
        // The server accepts the token the app saved, which shows that login stored a real session
        // token and not only the name.
        assertTrue(WebService.GetService().getProfileProperty("email", ChatApp.getApp().getToken()).success);
    }

    @Test
    public void logInShowsEmptyFieldAndWrongCredentialMessages() throws Exception {
        final String username = newName();
        register(username, "secret1");
        final LoginActivity login = open(LoginActivity.class, null);
        // Empty fields are refused before any request, so their errors can be read at once:
        // username first, then password.
        click(login, R.id.btn_login);
        assertEquals("Username/Email cannot be empty", error(login, R.id.txt_curent_pass));
        type(login, R.id.txt_curent_pass, username);
        click(login, R.id.btn_login);
        assertEquals("Password cannot be empty", error(login, R.id.txt_new_pass1));

        type(login, R.id.txt_new_pass1, "wrong");
        click(login, R.id.btn_login);
        final String incorrect = login.getString(R.string.error_incorrect_password);
        // A wrong password is only known from the server's reply, so this waits; this message
        // comes from a string resource, while the empty-field ones are literals.
        waitUntil(() -> incorrect.equals(error(login, R.id.txt_new_pass1)));
        // Putting a prefix on the registered name gives a username that no account has.
        type(login, R.id.txt_curent_pass, "nobody" + username);
        click(login, R.id.btn_login);
        waitUntil(() -> "Username/Email not found".equals(error(login, R.id.txt_curent_pass)));
        assertFalse(login.isFinishing());
        // After both rejected logins, no token has been stored.
        assertEquals("", ChatApp.getApp().getToken());
    }

    @Test
    public void rememberMeFillsTheNextLoginForm() throws Exception {
        final String username = newName();
        register(username, "secret1");
        final LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.txt_curent_pass, username);
        type(login, R.id.txt_new_pass1, "secret1");
        ((CheckBox) login.findViewById(R.id.chk_remember_me)).setChecked(true);
        // Remember me was ticked just above, so this successful login must leave the credentials
        // for the next form.
        click(login, R.id.btn_login);
        waitUntil(() -> login.isFinishing());

        // A new LoginActivity comes up with the saved username, password and checkbox state
        // already in place.
        final LoginActivity again = open(LoginActivity.class, null);
        assertEquals(username, ((EditText) again.findViewById(R.id.txt_curent_pass)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.txt_new_pass1)).getText().toString());
        CheckBox remember = (CheckBox) again.findViewById(R.id.chk_remember_me);
        assertTrue(remember.isChecked());
        // Unticking and logging in again must clear what was saved, which is checked both on a
        // third form and in the stored preference.
        remember.setChecked(false);
        click(again, R.id.btn_login);
        waitUntil(() -> again.isFinishing());
        assertEquals("", open(LoginActivity.class, null).<EditText>findViewById(R.id.txt_curent_pass).getText().toString());
        assertEquals("", ChatApp.getApp().getPreference("preference_remember_password"));
    }

    @Test
    public void clearButtonsEmptyTheLoginFields() {
        // No server call is involved: each clear button empties its own field and leaves the other
        // one as it was.
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.txt_curent_pass, "someone");
        type(login, R.id.txt_new_pass1, "secret1");
        click(login, R.id.btn_clear_username);
        assertEquals("", login.<EditText>findViewById(R.id.txt_curent_pass).getText().toString());
        assertEquals("secret1", login.<EditText>findViewById(R.id.txt_new_pass1).getText().toString());
        click(login, R.id.btn_clear_password);
        assertEquals("", login.<EditText>findViewById(R.id.txt_new_pass1).getText().toString());
    }

    /** The stand-in has one Facebook user: this makes it unknown to the server again. */
    static void forgetFacebookUser() throws Exception {
        // Logs the fixed Facebook uid in. When the reply carries a token, the uid is tied to an
        // account, and that account is deactivated so the next Facebook login starts from sign-up.
        JSONObject known = (JSONObject) WebService.GetService().facebookLogin("1000001", "fb-token-1000001").data;
        if (known.has("token"))
            WebService.GetService().deactivateAccount(known.getString("token"));
    }

    @Test
    public void facebookSignUpForNewUserThenFacebookLogInForKnownUser() throws Exception {
        // Without this, a uid linked by an earlier test would skip the sign-up screen.
        forgetFacebookUser();
        final LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.fb_login_button);
        // peek leaves the request queued, so the get below can take it together with its request
        // code.
        waitUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signUpRequest = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookSignUpActivity.class.getName(), signUpRequest.intent.getComponent().getClassName());

        // Opening the sign-up screen with the request's own intent gives it the extras the login
        // screen put there.
        final FacebookSignUpActivity signUp = open(FacebookSignUpActivity.class, signUpRequest.intent);
        String username = newName();
        type(signUp, R.id.username, username);
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.confirmPassword, "secret1");
        ((CheckBox) signUp.findViewById(R.id.chkboxTerms)).setChecked(true);
        click(signUp, R.id.buttonRegister);
        waitUntil(() -> signUp.isFinishing());
        assertEquals("Account created successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals(username, ChatApp.getApp().getUsername());
        assertTrue(WebService.GetService().login(username, "secret1").success);
        // Hands RESULT_OK back to the login screen as if the sign-up screen had returned, which
        // must make it start Home.
        shadowOf(login).receiveResult(signUpRequest.intent, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), nextScreen(login));

        // With the token cleared, the app counts as logged out; the uid now belongs to an account,
        // so the Facebook login goes straight to Home.
        ChatApp.getApp().setToken("");
        final LoginActivity again = open(LoginActivity.class, null);
        click(again, R.id.fb_login_button);
        waitUntil(() -> again.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextScreen(again));
        // The server holds, as the account's password, the one typed on the Facebook sign-up form.
        assertEquals("secret1", WebService.GetService().getProfileProperty("password", ChatApp.getApp().getToken()).data);
    }

    @Test
    public void signUpFormRegistersAndLogsIn() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.buttonSignUp);
        // buttonSignUp starts SignUp for a result, which is delivered back to the login screen at
        // the end of the test.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        final SignUp signUp = open(SignUp.class, request.intent);
        String username = newName();
        type(signUp, R.id.editTextEmailSignup, username + "@example.com");
        type(signUp, R.id.editTextEmailVerifySignup, username + "@example.com");
        type(signUp, R.id.editTextRegisterFirstName, "Ann");
        type(signUp, R.id.editTextRegisterLastName, "Lee");
        type(signUp, R.id.editTextRegisterUsername, username + " "); // stored trimmed, as registered
        type(signUp, R.id.editTextRegisterPhoneNumber, "5550100");
        type(signUp, R.id.editTextRegisterPassword, "secret1");
        type(signUp, R.id.editTextRegisterConfirmPassword, "secret1");
        ((CheckBox) signUp.findViewById(R.id.chkboxTerms)).setChecked(true);
        click(signUp, R.id.buttonNextRegisterInfo);
        waitUntil(() -> signUp.isFinishing());
        assertEquals("You have successfully registered with the username: " + username, ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // The username is stored without the trailing space typed above.
        assertEquals(username, ChatApp.getApp().getUsername());
        // First and last name reach the server joined by a single space.
        assertEquals("Ann Lee", WebService.GetService().getProfileProperty("name", ChatApp.getApp().getToken()).data);
        Session.setActiveSession(null); // no Facebook session, as before any Facebook login
        try {
            shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, null);
        } finally {
            // The session is restored in finally, so a failure in receiveResult does not leave
            // later tests without an active session.
            Session.setActiveSession(new Session());
        }
        assertEquals(HomeActivity.class.getName(), nextScreen(login));
    }

    @Test
    public void signUpFormsCheckTheirFieldsInOrder() {
        // Every check here runs before any request, so no waiting is needed; each fix moves the
        // reported error on to the next field in form order.
        SignUp signUp = open(SignUp.class, null);
        int next = R.id.buttonNextRegisterInfo;
        click(signUp, next);
        assertEquals("Field cannot be empty", error(signUp, R.id.editTextEmailSignup));
        type(signUp, R.id.editTextEmailSignup, "ann.example.com");
        click(signUp, next);
        assertEquals("Invalid email", error(signUp, R.id.editTextEmailSignup));
        type(signUp, R.id.editTextEmailSignup, "ann@example.com");
        type(signUp, R.id.editTextEmailVerifySignup, "ann@example.org");
        click(signUp, next);
        assertEquals("Emails do not match", error(signUp, R.id.editTextEmailVerifySignup));
        type(signUp, R.id.editTextEmailVerifySignup, "ann@example.com");
        click(signUp, next);
        // The last name and phone number stay empty all the way to the terms check, so the form
        // does not require them.
        assertEquals("Name cannot be empty", error(signUp, R.id.editTextRegisterFirstName));
        type(signUp, R.id.editTextRegisterFirstName, "Ann");
        click(signUp, next);
        assertEquals("Username cannot be empty", error(signUp, R.id.editTextRegisterUsername));
        type(signUp, R.id.editTextRegisterUsername, "ann");
        click(signUp, next);
        assertEquals("Password cannot be empty", error(signUp, R.id.editTextRegisterPassword));
        type(signUp, R.id.editTextRegisterPassword, "secret1");
        click(signUp, next);
        // An empty confirmation gets the same text as an empty password, but on its own field.
        assertEquals("Password cannot be empty", error(signUp, R.id.editTextRegisterConfirmPassword));
        type(signUp, R.id.editTextRegisterConfirmPassword, "secret2");
        click(signUp, next);
        assertEquals("Passwords do not match", error(signUp, R.id.editTextRegisterConfirmPassword));
        type(signUp, R.id.editTextRegisterConfirmPassword, "secret1");
        click(signUp, next);
        String termsError = signUp.getString(R.string.terms_error);
        assertEquals(termsError, error(signUp, R.id.chkboxTerms));
        // Unticked terms alone keep the form from submitting.
        assertFalse(signUp.isFinishing());

        // The Facebook form needs only a uid extra, and it checks username, password, matching
        // confirmation and then terms.
        FacebookSignUpActivity facebook = open(FacebookSignUpActivity.class, new Intent().putExtra("uid", "1000001"));
        click(facebook, R.id.buttonRegister);
        String required = facebook.getString(R.string.error_field_required);
        assertEquals(required, error(facebook, R.id.username));
        type(facebook, R.id.username, "ann");
        click(facebook, R.id.buttonRegister);
        assertEquals(required, error(facebook, R.id.password));
        type(facebook, R.id.password, "secret1");
        type(facebook, R.id.confirmPassword, "secret2");
        click(facebook, R.id.buttonRegister);
        assertEquals("Passwords do not match", error(facebook, R.id.confirmPassword));
        type(facebook, R.id.confirmPassword, "secret1");
        click(facebook, R.id.buttonRegister);
        assertEquals(termsError, error(facebook, R.id.chkboxTerms));
        // The button label is unchanged after the failed checks.
        assertEquals("Register", facebook.<TextView>findViewById(R.id.buttonRegister).getText().toString());
    }

    @Test
    public void termsLinkShowsTheTermsWhoseAnswerSetsTheBox() {
        SignUp signUp = open(SignUp.class, null);
        TextView label = signUp.findViewById(R.id.termsLabel);
        CheckBox terms = signUp.findViewById(R.id.chkboxTerms);
        // The first clickable span in the terms label opens the terms dialog.
        ClickableSpan link = ((Spanned) label.getText()).getSpans(0, label.length(), ClickableSpan.class)[0];
        link.onClick(label);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.<TextView>findViewById(R.id.textTerms).length() > 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button posted before the checkbox is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting ticks the box and clears its error; declining, below, unticks it and sets the
        // terms error.
        assertTrue(terms.isChecked());
        assertNull(terms.getError());
        link.onClick(label);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isChecked());
        assertEquals(signUp.getString(R.string.terms_error), String.valueOf(terms.getError()));
    }

    @Test
    public void registerConfirmAcceptsTheIssuedCodeOnly() throws Exception {
        String username = newName();
        register(username, "secret1");
        // RegisterConfirm is opened with no intent, and an empty code is refused before any
        // request.
        final RegisterConfirm confirm = open(RegisterConfirm.class, null);
        click(confirm, R.id.buttonNextRegister);
        assertEquals("Field cannot be empty", error(confirm, R.id.editTextCaptcha));
        type(confirm, R.id.editTextCaptcha, "000000");
        click(confirm, R.id.buttonNextRegister);
        // The server judges a wrong code, and the wait also needs the button clickable again
        // before the next code is tried.
        waitUntil(() -> "Code is incorrect".equals(error(confirm, R.id.editTextCaptcha))
                && confirm.findViewById(R.id.buttonNextRegister).isClickable());
        // server.verificationCode reads the code the server issued for this username.
        type(confirm, R.id.editTextCaptcha, server.verificationCode(username));
        click(confirm, R.id.buttonNextRegister);
        waitUntil(() -> confirm.isFinishing());
        assertEquals("Account created. You may now log in", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextScreen(confirm));
        // Once accepted, the code is used up and the server holds none for the user.
        assertEquals("", server.verificationCode(username));
    }

    @Test
    public void recoverPasswordByUsernameEmailOrPhone() throws Exception {
        String username = newName();
        // The fields are built here, not through register, because the phone option needs a phone
        // number on the account.
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("email", username + "@example.com"));
        fields.add(new BasicNameValuePair("username", username));
        fields.add(new BasicNameValuePair("password", "secret1"));
        fields.add(new BasicNameValuePair("phone_number", "555" + username));
        WebService.GetService().register(fields);
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.txtForgotPassword);
        // The same recovery intent opens a fresh screen for each option.
        Intent recovery = shadowOf(login).getNextStartedActivity();

        int[] options = {R.id.radioUsernameRecovery, R.id.radioEmailRecovery, R.id.radioPhoneNumberRecovery};
        String[] values = {username, username + "@example.com", "555" + username};
        // Each pass picks one radio option and enters the matching value: username, then email,
        // then phone number.
        for (int i = 0; i < options.length; i++) {
            final RecoveryActivity screen = open(RecoveryActivity.class, recovery);
            click(screen, options[i]);
            type(screen, R.id.etxtUsername, values[i]);
            click(screen, R.id.btn_recover);
            waitUntil(() -> screen.isFinishing());
            assertEquals("New password sent to your email.", ShadowToast.getTextOfLatestToast());
        }
        // the old password no longer logs in; the new one does
        assertFalse(WebService.GetService().login(username, "secret1").success);
        // server.recoveredPassword gives the password the server generated, and only that one logs
        // in now.
        assertTrue(WebService.GetService().login(username, server.recoveredPassword(username)).success);
        // The phone option with a username as its value matches no account, so a toast reports it
        // and the screen stays open.
        final RecoveryActivity screen = open(RecoveryActivity.class, recovery);
        click(screen, R.id.radioPhoneNumberRecovery);
        type(screen, R.id.etxtUsername, username);
        click(screen, R.id.btn_recover);
        waitUntil(() -> "Account not found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }

    static Object gcmIdOnServer(String token) {
        // Reads the push id the server stores on the profile under endroidGcmId.
        return WebService.GetService().getProfileProperty("endroidGcmId", token).data;
    }

    @Test
    public void logOutFromSettingsClearsPushIdAndData() throws Exception {
        final String username = logIn();
        // The token is kept here because logout clears the app's copy, and it is still needed to
        // ask the server afterwards.
        final String token = ChatApp.getApp().getToken();
        GCMUtilities.REG_ID = "gcm-" + username;
        HomeActivity home = open(HomeActivity.class, null);
        // Home sends the id in the background; waiting until the server holds it gives the later
        // clearing something to undo.
        waitUntil(() -> GCMUtilities.REG_ID.equals(gcmIdOnServer(token)));
        // Opening Home has also saved the user to the private file myuser.
        assertTrue(ChatApp.getApp().getFileStreamPath("myuser").exists());

        click(home, R.id.tab_settings);
        click(home, R.id.btn_logout);
        // Logout finishes Home at once and opens login, clearing the token, the username, the
        // saved file and the in-memory user.
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextScreen(home));
        assertEquals("", ChatApp.getApp().getToken());
        assertEquals("", ChatApp.getApp().getUsername());
        assertFalse(ChatApp.getApp().getFileStreamPath("myuser").exists());
        assertNull(ChatApp.getApp().getMyUser());
        // The server's copy of the id is emptied later by a background request, hence the wait.
        waitUntil(() -> "".equals(gcmIdOnServer(token)));
    }

    @Test
    public void deactivateFromMyAccountNeedsTheRightPassword() throws Exception {
        final String username = logIn();
        HomeActivity home = open(HomeActivity.class, null);
        // Waits until the user has been saved to myuser before moving into settings.
        waitUntil(() -> ChatApp.getApp().getFileStreamPath("myuser").exists());
        click(home, R.id.tab_settings);
        click(home, R.id.btn_my_account);
        // Each screen is opened with the intent its predecessor started, as the app would pass it.
        MyAccountActivity account = open(MyAccountActivity.class, shadowOf(home).getNextStartedActivity());
        click(account, R.id.btn_deactivate);
        final DeactivateAccountActivity deactivate = open(DeactivateAccountActivity.class,
                shadowOf(account).getNextStartedActivity());

        click(deactivate, R.id.btn_submit);
        // An empty password is refused before any request.
        assertEquals(deactivate.getString(R.string.error_field_required), error(deactivate, R.id.txt_curent_pass));
        type(deactivate, R.id.txt_curent_pass, "secret2");
        click(deactivate, R.id.btn_submit);
        // The wrong password is reported right after the click, with no wait, and the account
        // still logs in with its real password.
        assertEquals("Wrong password", error(deactivate, R.id.txt_curent_pass));
        assertTrue(WebService.GetService().login(username, "secret1").success);

        type(deactivate, R.id.txt_curent_pass, "secret1");
        click(deactivate, R.id.btn_submit);
        // The right password deactivates the account in the background; the screen then finishes
        // into login with the token cleared.
        waitUntil(() -> deactivate.isFinishing());
        assertEquals("Your account has been deactivated.", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextScreen(deactivate));
        assertEquals("", ChatApp.getApp().getToken());
        // Once the account is deactivated, the server answers a login for its name with "Username
        // not found" as the data.
        assertEquals("Username not found", WebService.GetService().login(username, "secret1").data);
    }
}
