/*
 * Lets the user change their password. It checks locally that the current password matches the
 * cached user and that the new password is non-empty and typed the same twice. Only then does it
 * queue an UpdatePassword task at high priority. The task hides the keyboard and shows loading,
 * sends the new password as the profile property "password" with the app token, and on success
 * stores it in the cached user and leaves the screen. Loading is hidden in onFinish, which
 * BaseAsyncTask calls on every completion, including a timeout.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

public class ChangePasswordActivity extends BaseActivity
{

	private EditText currentPass;
	private EditText newPass1;
	private EditText newPass2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		final ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_top_changepassword);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		this.currentPass = (EditText) findViewById(R.id.txt_curent_pass);
		this.newPass1 = (EditText) findViewById(R.id.txt_new_pass1);
		this.newPass2 = (EditText) findViewById(R.id.txt_new_pass2);

		this.newPass2.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Any editor action on the confirmation field submits. Returning false leaves the
				// event unconsumed.
				ChangePasswordActivity.this.submit();
				return false;
			}
		});

		Button submit = (Button) findViewById(R.id.btn_login);
		submit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ChangePasswordActivity.this.submit();
			}
		});

	}

	private void submit()
	{
		boolean valid = true;

		// The current password is checked against the locally stored user before any request is
		// made. The new fields are validated only when it matches; before the user has loaded, it
		// never does.
		if (ChatApp.getApp().getMyUser() == null || !this.currentPass.getText().toString().equals(ChatApp.getApp().getMyUser().password))
		{
			this.currentPass.setError("wrong password");
			showKeyboard(this.currentPass);
			valid = false;
		}
		else
		{
			String new1 = this.newPass1.getText().toString();
			String new2 = this.newPass2.getText().toString();

			// The two checks run independently; if both fail, focus ends on the confirmation field
			// because its check runs last.
			if (new1.length() == 0)
			{
				this.newPass1.setError("password cannot be empyty");
				this.newPass1.requestFocus();
				showKeyboard(this.newPass1);
				valid = false;
			}
			if (!new1.equals(new2))
			{
				this.newPass2.setError("password mismatch");
				this.newPass2.requestFocus();
				showKeyboard(this.newPass2);
				valid = false;
			}
		}
		if (valid)
		{

			UpdatePassword updatePassword = new UpdatePassword(getApplicationContext(), "change password");
			// After validation both new fields hold the same text.
			updatePassword.newPassword = this.newPass1.getText().toString();
			AsyncTaskManager.queueTask(updatePassword, BaseAsyncTask.PRIORITY_HIGH);
		}
	}

	class UpdatePassword extends DefaultAsyncTask
	{
		String newPassword;

		public UpdatePassword(Context ctx, String desc)
		{
			super(ctx, desc);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The confirmation field's window token is used to close the keyboard before the
			// loading view appears.
			hideKeyboard(ChangePasswordActivity.this.newPass2.getWindowToken());
			showLoading();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			return WebService.GetService().setProfileProperty("password", newPassword, ChatApp.getApp().getToken());
		}

		@Override
		public void onSuccess()
		{
			Toast.makeText(getApplicationContext(), "Password changed", Toast.LENGTH_SHORT).show();
			// The cached user keeps the new password, which later checks compare against.
			ChatApp.getApp().getMyUser().password = newPassword;
			// Leaves the screen the same way the back button does.
			ChangePasswordActivity.this.onBackPressed();
		}

		@Override
		public void onFinish()
		{
			hideLoading();
		}
	}
}
