/*
 * Lets the user enter an ID or username and send a request to add that user as a contact. Both the
 * keyboard's editor action and the find button call addContact, which rejects blank input and
 * otherwise hides the keyboard and queues an AddContact task at high priority. The task calls the
 * web service with the stored token in the background. Failure puts the server's message on the
 * input field, no response shows a toast, and success shows a toast and closes the screen; the
 * loading indicator appears before the request and is hidden in onFinish.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

public class AddContactsByIdActivity extends BaseActivity {
	AddContactsByIdActivity mContext = this;
	private EditText txtFindUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contacts_by_id);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_top_add_contacts_byid);
		actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);

		this.txtFindUser = (EditText) findViewById(R.id.editTextAddContactsByIdText);
		this.txtFindUser
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						addContact();
						// Any editor action sends the request, and returning false leaves the
						// event to the editor's default handling.
						return false;
					}
				});

	}

	/**
	 * Dispatches on the clicked view's id; the find button sends the request, the clear button
	 * empties the field, and other ids do nothing.
	 */
	public void click(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonAddContactsByIdFind:
			this.addContact();
			break;
		case R.id.btn_clear:
			this.txtFindUser.setText("");
			break;
		}
	}

	private void addContact() {
		// Validation
		String username = this.txtFindUser.getText().toString().trim();
		// Input is trimmed first, so an entry of only spaces counts as empty and gets the error.
		if (username.isEmpty()) {
			this.txtFindUser.setError("ID is required");
			this.txtFindUser.requestFocus();
			this.showKeyboard(this.txtFindUser);
		} else {
			this.hideKeyboard(this.txtFindUser.getWindowToken());
			// Remove any errors
			this.txtFindUser.setError(null);
			// Make a web request to the server
			AddContact addContact = new AddContact(this.getApplicationContext(),
					"add contact: " + username);
			// The username is assigned after construction and before queueing, because
			// doInBackground reads it from this field.
			addContact.username = username;
			AsyncTaskManager.queueTask(addContact, BaseAsyncTask.PRIORITY_HIGH);
		}
	}

	private class AddContact extends DefaultAsyncTask {
		private String username;

		public AddContact(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AddContactsByIdActivity.this.showLoading();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().addContact(this.username,
					ChatApp.getApp().getToken());
		}

		@Override
		public void onFail() {
			AddContactsByIdActivity.this.txtFindUser
					.setError(this.response.data.toString());
			AddContactsByIdActivity.this.showKeyboard(AddContactsByIdActivity.this.txtFindUser);
		}

		@Override
		public void onNoResponse() {
			Toast.makeText(AddContactsByIdActivity.this.getApplicationContext(),
					"Username/email not found.", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess() {
			Toast.makeText(AddContactsByIdActivity.this.getApplicationContext(),
					"Contact Successfully Added!", Toast.LENGTH_SHORT).show();
			AddContactsByIdActivity.this.finish(true);
		}

		@Override
		public void onFinish() {
			// Hides the loading indicator shown in onPreExecute.
			AddContactsByIdActivity.this.hideLoading();
		}
	}
}
