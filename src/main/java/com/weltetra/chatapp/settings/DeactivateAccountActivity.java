/*
 * Lets the signed-in user deactivate their account after re-entering their current password, which
 * is checked against the password on the app's user object. Only when it matches is a background
 * task queued at high priority. The task shows the loading view and makes the button unclickable
 * before it runs, sends the deactivation request with the session token, and makes the button
 * clickable again when it finishes. On success it shows a toast and logs out through the app,
 * passing along the loading indicator.
 */
package com.weltetra.chatapp.settings;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetra.chatapp.AsyncTaskManager;
import com.weltetra.chatapp.BaseActivity;
import com.weltetra.chatapp.BaseAsyncTask;
import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.DefaultAsyncTask;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

public class DeactivateAccountActivity extends BaseActivity {
	private Button submit;
	private View loadingIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deactivate_account);

		final ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_top_deactivate_account);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		final TextView txtCurrentPass = (TextView) findViewById(R.id.txt_curent_pass);
		loadingIndicator = findViewById(R.id.loading_indicator);

		submit = (Button) findViewById(R.id.btn_submit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both checks run before anything is queued. An empty field gets the
				// required-field error, and a user object that has not loaded yet counts as a
				// wrong password, so no request can go out without a matching password.
				boolean canSubmit = true;
				String currentPass = txtCurrentPass.getText().toString();
				if (currentPass.isEmpty()) {
					canSubmit = false;
					txtCurrentPass.setError(getString(R.string.error_field_required));
				} else if (ChatApp.getApp().getMyUser() == null || !currentPass.equals(ChatApp.getApp().getMyUser().password)) {
					txtCurrentPass.setError("Wrong password");
					canSubmit = false;
				}

				if (canSubmit) {
					// Whatever AsyncTaskManager is running is cancelled before the deactivation
					// task is queued at high priority.
					AsyncTaskManager.cancelExecuting();
					AsyncTaskManager.queueTask(new DeactivateAccount(DeactivateAccountActivity.this, "deactivate account"), BaseAsyncTask.PRIORITY_HIGH);
				}
			}
		});
	}

	private class DeactivateAccount extends DefaultAsyncTask {
		public DeactivateAccount(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
			// While the request runs, taps on the button do nothing, so a second deactivation
			// cannot be queued; onFinish makes the button clickable again.
			submit.setClickable(false);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().deactivateAccount(ChatApp.getApp().getToken());
		}

		@Override
		public void onFinish() {
			super.onFinish();
			hideLoading();
			submit.setClickable(true);
		}

		@Override
		public void onSuccess() {
			// The toast comes before logout so that it is shown while this activity still exists.
			Toast.makeText(DeactivateAccountActivity.this, "Your account has been deactivated.", Toast.LENGTH_SHORT).show();
			ChatApp.getApp().logout(DeactivateAccountActivity.this, loadingIndicator, true);
		}
	}
}
