package com.weltetra.chatapp;

import android.os.AsyncTask;
import android.os.Looper;

import com.weltetra.chatapp.webservice.WebService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import chatserver.ChatServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one replacement server for the run, the app pointed at it, and a
 * main looper that is run until the app's background tasks have posted their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ChatServer server;
    private static int users;

    @Before
    public void pointAtServer() {
        if (server == null)
            server = ChatServer.start();
        ChatApp.SERVER_DOMAIN = server.url();
        AsyncTaskManager.initAsyncTaskManager();
    }

    /**
     * Lets the app's background tasks end within the test that started them, so that their
     * results are not delivered into the next test.
     */
    @After
    public void letBackgroundTasksEnd() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 250 && pool.getActiveCount() > 0; i++)
            Thread.sleep(20);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A new account's username, unique in this run. */
    protected static String newName() {
        return "user" + (++users) + "_" + Long.toString(System.nanoTime() % 1000000, 36);
    }

    /** Registers an account on the server through the app's web service; returns its token. */
    protected static String register(String username, String password) {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("email", username + "@example.com"));
        fields.add(new BasicNameValuePair("username", username));
        fields.add(new BasicNameValuePair("name", "Name " + username));
        fields.add(new BasicNameValuePair("gender", "m"));
        fields.add(new BasicNameValuePair("password", password));
        return WebService.GetService().register(fields).data.toString();
    }

    /** Registers an account and stores it in the app as the logged-in user; returns its name. */
    protected static String logIn() {
        String username = newName();
        ChatApp.getApp().setToken(register(username, "secret1"));
        ChatApp.getApp().setUsername(username);
        return username;
    }
}
