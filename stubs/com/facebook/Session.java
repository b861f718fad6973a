// Stand-in for the Facebook SDK 3.x's Session: there is no Facebook here, so opening a session
// logs in at once as the stand-in's one user (see Request.newMeRequest) and grants whatever is asked.
// The access token it issues has the format "fb-token-<facebook user id>", i.e. "fb-token-1000001";
// the stand-in chat server derives the Facebook user id from it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {

    // The stand-in's Facebook user.
    static final String USER_ID = "1000001";
    static final String ACCESS_TOKEN = "fb-token-" + USER_ID;

    // Before anything is opened the active session is a closed one; it is null only once set so
    // with setActiveSession, as the real SDK's is on a start before any session.
    private static Session activeSession = new Session();

    private SessionState state = SessionState.CLOSED;
    private String accessToken;
    private final List<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = open(new ArrayList<String>());
        session.addCallback(callback);
        callback.call(session, session.state, null);
        return session;
    }

    // Not in the real SDK: opens a new active session with the given read permissions and no
    // callback. openActiveSession and the stand-in LoginButton (another package) use it.
    public static Session open(List<String> readPermissions) {
        Session session = new Session();
        session.state = SessionState.OPENED;
        session.accessToken = ACCESS_TOKEN;
        session.permissions.addAll(readPermissions);
        activeSession = session;
        return session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    // The callback hears the session's later changes of state; one already added is not added again.
    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    // The permissions are granted at once; the session's callbacks hear OPENED_TOKEN_UPDATED.
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        permissions.addAll(request.permissions);
        state = SessionState.OPENED_TOKEN_UPDATED;
        // A session opened by the LoginButton has none until a screen adds one.
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, state, null);
        }
    }

    // Nothing to do: the stand-in starts no login activity whose result would come back here.
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
        permissions.clear();
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = Arrays.asList(permissions);
        }
    }
}
