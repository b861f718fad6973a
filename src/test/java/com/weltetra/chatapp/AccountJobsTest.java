package com.weltetra.chatapp;

import android.content.Intent;
import android.widget.EditText;

import com.weltetra.chatapp.uk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTest {

    @Test
    public void logInWithUsernameReachesHome() throws Exception {
        final String username = newName();
        register(username, "secret1");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_curent_pass)).setText(username);
        ((EditText) login.findViewById(R.id.txt_new_pass1)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(username, ChatApp.getApp().getUsername());
    }
}
