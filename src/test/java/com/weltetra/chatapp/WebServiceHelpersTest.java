/*
 * Points ChatApp.SERVER_DOMAIN at a throwaway local HttpServer that gives one fixed status and
 * body to every request, or at a port with no listener. It then checks what the helpers return and
 * what the login and sign-up screens show. Because SERVER_DOMAIN is a static that the whole app
 * reads, each test must set it before its calls. The @After method restores the shared server's
 * address.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.Response;
import com.weltetra.chatapp.webservice.WebServie;
import com.weltetra.chatapp.webservice.helpers.AuthorizationHelper;
import com.weltetra.chatapp.webservice.helpers.FileHelper;
import com.weltetra.chatapp.webservice.helpers.MomentsHelper;
import com.weltetra.chatapp.webservice.helpers.ProfileHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.weltetra.chatapp.AccountJobsTest.click;
import static com.weltetra.chatapp.AccountJobsTest.open;
import static com.weltetra.chatapp.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How the web service, its helpers and tasks take a server's replies: failures (500, other statuses,
 * replies that can't be read), no reply, and text in any script.
 */
public class WebServiceHelpersTest extends AppTest {
    /**
     * A 500 failure body in the shape the helpers read. "Boom" is the message they are expected to
     * pass on as data.
     */
    private static final String FAILURE = "{\"success\":false,\"data\":{\"message\":\"Boom\"}}";
    private HttpServer fixed;

    /** Points the app at a server that answers every request with this status and body. */
    private void answer(final int status, final String body) throws IOException {
        // Port 0 lets the system pick a free port. The actual port is read back below.
        fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The Content-Length sent is the byte count of the UTF-8 body, not its character
                // count.
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(status, out.length);
                ex.getResponseBody().write(out);
                // Closing the exchange ends the reply. Without it the client would keep waiting
                // for the body.
                ex.close();
            }
        });
        fixed.start();
        ChatApp.SERVER_DOMAIN = "http://127.0.0.1:" + fixed.getAddress().getPort();
    }

    /** Points the app at a port where nothing listens. */
    private static void noReply() throws IOException {
        // Binds a free port and closes it at once, so connections to that port are refused and the
        // helpers see no reply.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        ChatApp.SERVER_DOMAIN = "http://127.0.0.1:" + socket.getLocalPort();
    }

    @After
    public void stopFixedServer() {
        // fixed is null when the test never called answer.
        if (fixed != null)
            fixed.stop(0);
        ChatApp.SERVER_DOMAIN = server.url();
    }

    /** Each account call the jobs make, straight on its helper. */
    private static List<Response> callAll() {
        // register takes raw name-value pairs, and here only a username is sent.
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("username", "ann"));
        AuthorizationHelper auth = new AuthorizationHelper();
        // The order matters: the asserts index this list, with 0–4 being login, Facebook login,
        // Facebook register, recover and setProfileProperty, 5 being register and 6 being
        // deactivateAccount.
        return Arrays.asList(auth.login("ann", "pw"), auth.facebookLogin("1", "t"),
                auth.facebookRegister("1", "t", "ann", "pw", ""), auth.recover("username", "ann"),
                new ProfileHelper().setProfileProperty("endroidGcmId", null, "t"),
                auth.register(fields), new ProfileHelper().deactivateAccount("t"));
    }

    @Test
    public void helpersGiveTheServerMessageOn500AFixedTextOnOtherStatusesOrUnreadableRepliesAndNullWithoutReply() throws Exception {
        answer(500, FAILURE);
        List<Response> replies = callAll();
        for (Response r : replies)
            assertFalse(r.success);
        // On 500 the first six helpers return the server's message, while deactivateAccount (index
        // 6) returns null data.
        for (Response r : replies.subList(0, 6))
            assertEquals("Boom", r.data);
        assertNull(replies.get(6).data);
        fixed.stop(0);

        // On 404 most helpers return the fixed text "Server error.", but register's data is
        // expected to end with the status reason "Not Found".
        answer(404, "missing");
        replies = callAll();
        for (Response r : replies.subList(0, 5))
            assertEquals("Server error.", r.data);
        assertTrue(replies.get(5).data.toString().endsWith("Not Found"));
        assertEquals("Server error.", replies.get(6).data);
        for (Response r : replies)
            assertFalse(r.success);
        fixed.stop(0);

        // A 200 whose body is not JSON must still give a non-null, failed Response with the fixed
        // text from every helper.
        answer(200, "<html>Bad gateway</html>");
        for (Response r : callAll()) {
            assertNotNull(r);
            assertFalse(r.success);
            assertEquals("Server error.", r.data);
        }

        // With no listener, every helper returns null instead of a Response.
        noReply();
        for (Response r : callAll())
            assertNull(r);
    }

    /**
     * Scans the log lines Robolectric captured under tag AsyncTaskManager for one starting
     * "Completed: " plus the description. It signals a finished task when no toast is expected.
     */
    private static boolean completed(String description) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AsyncTaskManager"))
            if (item.msg.startsWith("Completed: " + description))
                return true;
        return false;
    }

    @Test
    public void loginScreenToastsServerFailuresButNotSqlErrorsAndReportsNoReply() throws Exception {
        // The username is typed once and kept for all three tries. Each try changes the password,
        // so its completed description is distinct, e.g. "login: ann, pwSQL".
        final LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.txt_curent_pass, "ann");

        answer(404, "missing");
        type(login, R.id.txt_new_pass1, "pw404");
        click(login, R.id.btn_login);
        waitUntil(() -> "Server error.".equals(ShadowToast.getTextOfLatestToast()));
        fixed.stop(0);

        // Clears earlier toasts, so the zero count below covers only the SQL-error try.
        ShadowToast.reset();
        answer(500, "{\"success\":false,\"data\":{\"message\":\"SQL error: deadlock\"}}");
        type(login, R.id.txt_new_pass1, "pwSQL");
        click(login, R.id.btn_login);
        // No toast is expected for a message starting "SQL error", so the test waits for the
        // task's log line instead.
        waitUntil(() -> completed("login: ann, pwSQL"));
        assertEquals(0, ShadowToast.shownToastCount());

        noReply();
        type(login, R.id.txt_new_pass1, "pwNone");
        click(login, R.id.btn_login);
        final String noInternet = login.getString(R.string.no_internet);
        waitUntil(() -> noInternet.equals(ShadowToast.getTextOfLatestToast()));
        // On no reply the screen stays open and no token is stored.
        assertFalse(login.isFinishing());
        assertEquals("", ChatApp.getApp().getToken());
    }

    @Test
    public void facebookLogInThatFailsOnTheServerStillSignsUpWithTheSessionToken() throws Exception {
        AccountJobsTest.forgetFacebookUser();
        final LoginActivity login = open(LoginActivity.class, null);
        noReply();
        click(login, R.id.fb_login_button);
        final String noInternet = login.getString(R.string.no_internet);
        waitUntil(() -> noInternet.equals(ShadowToast.getTextOfLatestToast()));
        // With no reply a toast shows and no activity is started for a result.
        assertNull(shadowOf(login).peekNextStartedActivityForResult());

        answer(500, FAILURE);
        click(login, R.id.fb_login_button);
        // On a 500 the message is toasted, yet the sign-up screen is still requested for a result.
        waitUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        assertEquals("Boom", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();

        // Sign-up must reach the shared server. The fixed 500 server keeps running until @After
        // stops it.
        ChatApp.SERVER_DOMAIN = server.url();
        // The sign-up screen gets the intent the login screen built.
        final FacebookSignUpActivity signUp = open(FacebookSignUpActivity.class, request.intent);
        type(signUp, R.id.username, newName());
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.confirmPassword, "secret1");
        ((CheckBox) signUp.findViewById(R.id.chkboxTerms)).setChecked(true);
        click(signUp, R.id.buttonRegister);
        // The button text going back to "Register" marks the end of the sign-up task, after which
        // the result code is checked.
        waitUntil(() -> "Register".equals(signUp.<TextView>findViewById(R.id.buttonRegister).getText().toString()));
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
    }

    /** A reply a moment call or an image fetch can't use is a failure; only no reply at all is null. */
    @Test
    public void momentCallsAndImagesFailOnRepliesTheyCannotUse() throws Exception {
        answer(200, "<html>Bad gateway</html>");
        MomentsHelper moments = new MomentsHelper();
        // The calls cover search, addMoment with and without photos, comment, like, unlike and
        // block, and each must fail with the fixed text on a non-JSON 200.
        for (Response r : Arrays.asList(moments.searchMoments("t", "", 1, 20, null, null, -1),
                moments.addMoment("m", new String[] {"a.png"}, null, null, "t"), moments.addMoment("m", null, null, null, "t"),
                moments.addMomentComment(1, "ann", "hi", "t"), moments.likeMoment(1, "t"), moments.unlikeMoment(1, "t"),
                moments.blockMoment(1, "t"))) {
            assertNotNull(r);
            assertFalse(r.success);
            assertEquals("Server error.", r.data);
        }
        fixed.stop(0);

        // An image fetch answered with 502 must fail with the same fixed text.
        answer(502, "<html>Bad gateway</html>");
        Response image = new FileHelper().getImage("a.png");
        assertFalse(image.success);
        assertEquals("Server error.", image.data);

        noReply();
        // The helper built earlier is expected to use the new domain, so the domain is taken per
        // call.
        assertNull(moments.likeMoment(1, "t"));
    }

    /** Posts through WebServie (profile edits) and the helpers keep text in any script whole. */
    @Test
    public void postsCarryTextInAnyScriptAndMayHaveOnlyQueryArguments() throws Exception {
        logIn();
        // The name mixes non-ASCII characters from several scripts, so any lossy charset step in
        // the post would change it.
        String token = ChatApp.getApp().getToken(), name = "Zo\u00eb \u0416\u0443\u043a \u674e";
        // The token goes in the URL query, while the property and value go as form fields. build()
        // comes before execute().
        WebServie ws = new WebServie().setMethod(WebServie.Method.POST).setAction("profile/set_property")
                .addUrlQuery("token", token).addPostField("property", "name").addPostField("value", name).build();
        ws.execute();
        assertTrue(ws.success());
        ProfileHelper profile = new ProfileHelper();
        // Reading the property back shows the text arrived and was stored unchanged.
        assertEquals(name, profile.getProfileProperty("name", token).data);
        assertTrue(profile.setProfileProperty("aboutme", name, token).success);
        assertEquals(name, profile.getProfileProperty("aboutme", token).data);

        // Every argument is in the query and there are no post fields, so this POST carries no
        // form body.
        ws = new WebServie().setMethod(WebServie.Method.POST).setAction("profile/set_property")
                .addUrlQuery("token", token).addUrlQuery("property", "greeting").addUrlQuery("value", "hi").build();
        ws.execute();
        assertTrue(ws.success());
        assertEquals("hi", profile.getProfileProperty("greeting", token).data);
    }
}
