// Stand-in for the Facebook SDK 3.x's Request: nothing goes over the network. The me-request
// answers with the stand-in's own user; the photo upload is dropped and simply completes.
// executeAsync delivers the callback later on the main thread.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    private final Callback callback;
    private Bundle parameters = new Bundle();

    private Request(Callback callback) {
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted(new GraphUser(Session.USER_ID, "Facebook User", "facebook.user@example.com"), response);
            }
        });
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        return new Request(callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    // The last request executed, so that a check can see what would have gone to Facebook.
    public static Request lastExecuted;

    public void executeAsync() {
        lastExecuted = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new Response());
            }
        });
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
