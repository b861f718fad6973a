/*
 * Shows a menu of three ways to add contacts. Adding by ID opens AddContactsByIdActivity, while
 * the email and SMS buttons both open SelectContactsActivity and differ only in the "selectType"
 * extra they pass. Each button builds an explicit Intent from the application context and launches
 * it through the base class's startActivity overload that takes a boolean.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.weltetra.chatapp.uk.R;

public class AddContactsActivity extends BaseActivity {
	AddContactsActivity mContext = this;
	Button btnAddContactById;
	Button btnInviteByEmail;
	Button btnInviteBySMS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contacts);
		ActionBar actionbar = getActionBar();
		actionbar.setCustomView(R.layout.actionbar_top_add_contacts);
		// setDisplayOptions with a single flag clears the other display options, so the bar shows
		// only the custom layout set just above and no default title or home icon.
		actionbar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		btnAddContactById = (Button) findViewById(R.id.buttonAddContactAddById);
		btnAddContactById.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(AddContactsActivity.this
						.getApplicationContext(), AddContactsByIdActivity.class);
				startActivity(i, true);

			}
		});

		// Invite Contact email button
		btnInviteByEmail = (Button) findViewById(R.id.btn_invite_by_email);
		btnInviteByEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(AddContactsActivity.this
						.getApplicationContext(),
						SelectContactsActivity.class);
				// The email button asks for email invites; the SMS button asks for SMS invites.
				i.putExtra("selectType", SelectContactsActivity.TYPE_PHONE_CONTACTS_EMAIL);
				startActivity(i, true);

			}
		});
		// Invite Contact SMS button
		btnInviteBySMS = (Button) findViewById(R.id.btn_invite_by_sms);
		btnInviteBySMS.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(AddContactsActivity.this
						.getApplicationContext(),
						SelectContactsActivity.class);
				// SelectContactsActivity reads "selectType" to pick its mode, so this key must
				// match what that activity expects.
				i.putExtra("selectType", SelectContactsActivity.TYPE_PHONE_CONTACTS_SMS);
				startActivity(i, true);
			}
		});
	}

}
