/*
 * Settings hub for the signed-in account. Its buttons open the deactivation screen, the password
 * screen, the blocked-users contact picker, and the generic property editor set up for email. The
 * email editor is started with request code 0. onActivityResult queues LoadMyUserInfo only when
 * that request comes back with RESULT_OK. The task fetches the profile with the stored username
 * and token and replaces the app's user object with the "user" entry of the response. A checkbox
 * keeps a RotatePicture flag in the "User Settings" preferences, which is read back when the
 * screen is created.
 */
package com.weltetra.chatapp.settings;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.weltetra.chatapp.AsyncTaskManager;
import com.weltetra.chatapp.BaseActivity;
import com.weltetra.chatapp.BaseAsyncTask;
import com.weltetra.chatapp.ChangePasswordActivity;
import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.DefaultAsyncTask;
import com.weltetra.chatapp.SelectContactsActivity;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import java.util.Map;

public class MyAccountActivity extends BaseActivity {
	private Button email;
	private Button password;
	private Button myBlockedUsers;
	private Button btnDeactivate;
	private CheckBox rotatePicture;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myaccount);

		ActionBar actionbar = getActionBar();
		actionbar.setCustomView(R.layout.actionbar_top_myaccount);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		btnDeactivate = (Button) findViewById(R.id.btn_deactivate);
		btnDeactivate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), DeactivateAccountActivity.class);
				MyAccountActivity.this.startActivity(i, true);
			}
		});

		email = (Button) findViewById(R.id.buttonEmail);
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), EditProfilePropertyActivity.class);				
				// These extra keys are the ones EditProfilePropertyActivity reads. With no
				// multiline or editable extra, it opens as an editable single-line box with a
				// 50-character limit.
				i.putExtra("title", "Email");
				i.putExtra("propertyName", "email");
				i.putExtra("propertyDescription", "Enter your email");
				// Before my user has loaded the editor opens empty.
				i.putExtra("propertyValue", ChatApp.getApp().getMyUser() != null ? ChatApp.getApp().getMyUser().email : null);
				i.putExtra("maxCharacters", 50);
				// Request code 0 is the code onActivityResult checks before reloading the user.
				startActivityForResult(i, 0);
				overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);
			}
		});

		password = (Button) findViewById(R.id.buttonPassword);
		password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ChangePasswordActivity.class);		
				startActivity(i);
				overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);
			}
		});

		myBlockedUsers = (Button) findViewById(R.id.buttonBlockedUsers);
		myBlockedUsers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), SelectContactsActivity.class);				
				i.putExtra("selectType", SelectContactsActivity.TYPE_BLOCKED_USERS);
				startActivity(i);
				overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);
			}
		});

		rotatePicture = (CheckBox) findViewById(R.id.checkBoxRotateUploadedPictures);
		rotatePicture.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				// Each click writes the checkbox's new state to RotatePicture and shows a toast
				// describing it. commit writes synchronously before the toast appears.
				if (rotatePicture.isChecked()) {
					SharedPreferences sp = getSharedPreferences("User Settings", MODE_PRIVATE);
					SharedPreferences.Editor spe = sp.edit();
					spe.putBoolean("RotatePicture", true);
					spe.commit();
					Toast.makeText(getApplicationContext(), "Uploaded pictures will now be rotated.", Toast.LENGTH_SHORT).show();
				}				
				if (!rotatePicture.isChecked()) {
					SharedPreferences sp = getSharedPreferences("User Settings", MODE_PRIVATE);
					SharedPreferences.Editor spe = sp.edit();
					spe.putBoolean("RotatePicture", false);
					spe.commit();
					Toast.makeText(getApplicationContext(), "Uploaded pictures will not be rotated.", Toast.LENGTH_SHORT).show();
				}				
			}
		});		
		SharedPreferences sp = getSharedPreferences("User Settings", MODE_PRIVATE);
		// The flag defaults to true, so when nothing is stored the box is shown checked. A stored
		// false leaves the box as the layout sets it.
		if (sp.getBoolean("RotatePicture", true)) {
			rotatePicture.setChecked(true);
		}			
	}	

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  { 
		// Only the email editor's successful result triggers a reload; cancellations and any other
		// request codes are ignored.
		if(resultCode == RESULT_OK && requestCode == 0){
			AsyncTaskManager.queueTask(new LoadMyUserInfo(getApplicationContext(), "load user info"), BaseAsyncTask.PRIORITY_HIGH);
		}
	}

	// Load the data for the user
	public class LoadMyUserInfo extends DefaultAsyncTask {
		public LoadMyUserInfo(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The profile is looked up by the app's stored username and authorised with its token.
			return WebService.GetService().getProfileInfo(ChatApp.getApp().getUsername(), ChatApp.getApp().getToken());
		}

		@Override
		public void onSuccess() {
			try {
				// If the response data is not a map, or its "user" entry is not a User, a
				// ClassCastException is thrown; it is caught and printed, and the app's user
				// object is left as it was.
				ChatApp.getApp().setMyUser((User) ((Map<String, Object>) response.data).get("user"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
