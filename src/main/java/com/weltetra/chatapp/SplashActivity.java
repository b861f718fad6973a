/*
 * Decides where the app starts. In onResume, a stored username sends the user straight to
 * HomeActivity. Otherwise a one-shot timer waits DELAY ms, then opens LoginActivity when the token
 * is empty or HomeActivity when it is not. The scheduled flag keeps repeated resumes from queueing
 * a second timer task, and onDestroy cancels the timer. onCreate also logs a hash of each signing
 * certificate.
 */
package com.weltetra.chatapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import com.weltetra.chatapp.gcm.GCMUtilities;
import com.weltetra.chatapp.uk.R;

import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {
	/**
	 * Delay in milliseconds before SplashScreenTask runs: three seconds.
	 */
	private final int DELAY = 3000;
	private Timer timer;

	private boolean scheduled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		timer = new Timer();

		// Log the SHA hash of each signing certificate
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String sign = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.i("KeyHash:", sign);
			}
		} catch (Exception e) {
			// A failure here is only printed, and the splash carries on.
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only the first.
		GCMUtilities.initGCM(getApplicationContext());

		ChatApp app = ChatApp.getApp();
		// If they are already logged in, attempt auto-login
		if (app.getUsername() != null && !app.getUsername().isEmpty()) {
			Intent i = new Intent(this, HomeActivity.class);
			startActivity(i);
			finish();
		} else if (!scheduled) {
			timer.schedule(new SplashScreenTask(), DELAY);
			scheduled = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A task still pending would open the next screen after this one is gone.
		timer.cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses return false before super.onKeyDown is called, so the base class never
		// handles them.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;

		return super.onKeyDown(keyCode, event);
	}

	private class SplashScreenTask extends TimerTask {
		/**
		 * Runs on the Timer's own background thread, not on the UI thread.
		 */
		@Override
		public void run() {
			Intent i;
			if (ChatApp.getApp().getToken().length() == 0) {
				i = new Intent(SplashActivity.this, LoginActivity.class);
				// Login starts in a fresh task that clears the old one, so pressing back from
				// login cannot return here.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				i = new Intent(SplashActivity.this, HomeActivity.class);
			}
			startActivity(i);
			finish();
		}
	}

}
