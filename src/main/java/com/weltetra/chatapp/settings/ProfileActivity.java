/*
 * Shows the signed-in user's profile as rows of tappable values and lets each value be changed. It
 * fills the rows from the user cached in ChatApp, or queues a load when none is cached yet. Most
 * rows open EditProfilePropertyActivity with the current value. Gender is instead picked in a
 * dialog and saved right here. Every edit screen and the photo screen use the same request code,
 * so any RESULT_OK from them reloads the whole user and redraws the rows.
 */
package com.weltetra.chatapp.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.weltetra.chatapp.AsyncTaskManager;
import com.weltetra.chatapp.BaseActivity;
import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.DefaultAsyncTask;
import com.weltetra.chatapp.ImageDownloadTask;
import com.weltetra.chatapp.customviews.KeyValueButton;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;
import com.weltetra.chatapp.webservice.WebService;

public class ProfileActivity extends BaseActivity {

	/**
	 * Current values shown in the rows, filled by setValues. They are passed as "propertyValue"
	 * when an editor opens, so they must be filled before any row is tapped.
	 */
	private String name, chatid, gender, region, aboutme, greeting, ethnicity,
			birthday, interest;
	/**
	 * The dialog lists these in this order, and the picked index looks up the same entry to send
	 * as the new gender.
	 */
	private String[] genderOptions = { "Male", "Female" };

	/**
	 * One request code serves every edit row and the photo screen. onActivityResult therefore
	 * cannot tell them apart and reloads everything.
	 */
	private static int EDIT_PROPERTY = 0;

	private Button profilePhotoDetailed;

	private ImageView profilePhotoView;

	private KeyValueButton kvName, kvChatId, kvGender, kvAge, kvEthnicity,
			kvRegion, kvAboutMe, kvWhatsUp, kvInterest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// ACTIONBAR CUSTOMIZATION
		ActionBar actionbar = getActionBar();
		actionbar.setCustomView(R.layout.actionbar_top_profile);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		profilePhotoDetailed = (Button) findViewById(R.id.buttonProfilePhoto);
		profilePhotoView = (ImageView) findViewById(R.id.profilePhotoView);

		kvName = (KeyValueButton) findViewById(R.id.kv_name);
		kvChatId = (KeyValueButton) findViewById(R.id.kv_chatid);
		kvGender = (KeyValueButton) findViewById(R.id.kv_gender);
		kvAge = (KeyValueButton) findViewById(R.id.kv_age);
		kvEthnicity = (KeyValueButton) findViewById(R.id.kv_ethnicity);
		kvRegion = (KeyValueButton) findViewById(R.id.kv_region);
		kvAboutMe = (KeyValueButton) findViewById(R.id.kv_aboutme);
		kvWhatsUp = (KeyValueButton) findViewById(R.id.kv_whatsup);
		kvInterest = (KeyValueButton) findViewById(R.id.kv_interests);

		// Whatever user ChatApp holds now fills the rows at once. When it holds none, setValues
		// queues a load instead.
		setValues(ChatApp.getApp().getMyUser());

		kvName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						EditProfilePropertyActivity.class);
				i.putExtra("title", "Name");
				i.putExtra("propertyName", "name");
				i.putExtra("propertyDescription", "What's your name?");
				i.putExtra("propertyValue", name);
				i.putExtra("maxCharacters", 30);
				startActivityForResult(i, EDIT_PROPERTY, true);
			}
		});

		kvChatId.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						EditProfilePropertyActivity.class);
				i.putExtra("title", "Chat ID");
				// The property is called "username" on the server while the row shows it as Chat
				// ID. This row alone passes editable=false.
				i.putExtra("propertyName", "username");
				i.putExtra("propertyDescription", "This is your Chat ID:");
				i.putExtra("propertyValue", chatid);
				i.putExtra("editable", false);
				i.putExtra("maxCharacters", 255);
				startActivityForResult(i, EDIT_PROPERTY, true);
			}
		});

		kvGender.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ProfileActivity.this);
				builder.setTitle("Select Gender");
				// The -1 leaves no item checked, so the current gender is not marked. Tapping an
				// item saves at once, with no OK button.
				builder.setSingleChoiceItems(genderOptions, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								SetProfileProperty setProfileProperty = new SetProfileProperty(
										getApplicationContext(),
										"set gender: " + genderOptions[item]);
								setProfileProperty.property = "gender";
								setProfileProperty.value = genderOptions[item];
								// Gender is sent straight to the web service rather than through
								// EditProfilePropertyActivity. Its reload comes from
								// SetProfileProperty.onSuccess.
								AsyncTaskManager.queueTask(setProfileProperty,
										0);

								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		kvAge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						EditProfilePropertyActivity.class);
				i.putExtra("title", "Birthday");
				i.putExtra("propertyName", "birthday");
				i.putExtra("propertyDescription", "When were you born?");
				i.putExtra("propertyValue", birthday);
				i.putExtra("maxCharacters", 30);
				startActivityForResult(i, EDIT_PROPERTY, true);
			}
		});

		kvEthnicity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						EditProfilePropertyActivity.class);
				i.putExtra("title", "Ethnicity");
				i.putExtra("propertyName", "ethnicity");
				i.putExtra("propertyDescription", "What's your ethnicity?");
				i.putExtra("propertyValue", ethnicity);
				i.putExtra("maxCharacters", 30);
				startActivityForResult(i, EDIT_PROPERTY, true);
			}
		});

		kvRegion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						EditProfilePropertyActivity.class);
				i.putExtra("title", "Region");
				i.putExtra("propertyName", "region");
				i.putExtra("propertyDescription", "What's your location?");
				i.putExtra("propertyValue", region);
				i.putExtra("maxCharacters", 30);
				startActivityForResult(i, EDIT_PROPERTY, true);
			}
		});

		kvAboutMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						EditProfilePropertyActivity.class);
				i.putExtra("title", "About Me");
				i.putExtra("propertyName", "aboutme");
				i.putExtra("propertyDescription", "Tell people about you.");
				i.putExtra("propertyValue", aboutme);
				i.putExtra("maxCharacters", 150);
				// About Me is the only row that asks for multiline input, and it allows the most
				// characters at 150.
				i.putExtra("multiline", true);
				startActivityForResult(i, EDIT_PROPERTY, true);
			}
		});

		kvWhatsUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						EditProfilePropertyActivity.class);
				i.putExtra("title", "What's Up");
				i.putExtra("propertyName", "greeting");
				i.putExtra("propertyDescription",
						"Set a greeting that everyone can see.");
				i.putExtra("propertyValue", greeting);
				i.putExtra("maxCharacters", 30);
				startActivityForResult(i, EDIT_PROPERTY, true);
			}
		});

		kvInterest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						EditProfilePropertyActivity.class);
				i.putExtra("title", "Interests");
				i.putExtra("propertyName", "interest");
				i.putExtra("propertyDescription", "Share your interests.");
				// Interests passes no maxCharacters, unlike the other editable rows.
				i.putExtra("propertyValue", interest);
				startActivityForResult(i, EDIT_PROPERTY, true);
			}
		});

		profilePhotoDetailed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						ProfilePhotoDetailedActivity.class);
				// The photo screen returns RESULT_OK once a picture was picked, which triggers the
				// same reload as a text edit.
				startActivityForResult(i, EDIT_PROPERTY, true);
			}
		});
	}

	/**
	 * Copies the user into the fields and rows. A null user instead queues a load, whose onFinish
	 * calls back here once it has brought a user.
	 */
	private void setValues(User user) {
		if (user == null) {
			AsyncTaskManager.queueTask(new LoadMyUserInfo(ChatApp.getApp(),
					getApplicationContext(), "load user info"),
					0);
		} else {

			String photo = "";
			// The server can send the text "null" as well as a real null. Both become "" so no row
			// ever shows the word null.
			if (user.photo != null && !user.photo.equals("null")) {
				photo = user.photo;
			}
			name = "";
			if (user.name != null && !user.name.equals("null")) {
				name = user.name;
			}
			chatid = "";
			if (user.username != null && !user.username.equals("null")) {
				chatid = user.username;
			}
			gender = "";
			if (user.gender != null && !user.gender.equals("null")) {
				gender = user.gender;
			}
			region = "";
			if (user.region != null && !user.region.equals("null")) {
				region = user.region;
			}
			aboutme = "";
			if (user.aboutme != null && !user.aboutme.equals("null")) {
				aboutme = user.aboutme;
			}
			greeting = "";
			if (user.greeting != null && !user.greeting.equals("null")) {
				greeting = user.greeting;
			}
			ethnicity = "";
			if (user.ethnicity != null && !user.ethnicity.equals("null")) {
				ethnicity = user.ethnicity;
			}
			birthday = "";
			if (user.birthday != null && !user.birthday.equals("null")) {
				birthday = user.birthday;
			}
			interest = "";
			if (user.interest != null && !user.interest.equals("null")) {
				interest = user.interest;
			}

			kvName.setValueText(name);
			kvChatId.setValueText(chatid);
			kvGender.setValueText(gender);
			kvRegion.setValueText(region);
			kvEthnicity.setValueText(ethnicity);
			kvAboutMe.setValueText(aboutme);
			kvWhatsUp.setValueText(greeting);
			// Birthday is stored as given, but the row shows the age that Utils.getAge works out
			// from it.
			kvAge.setValueText(Utils.getAge(birthday) + "");
			// Interests are stored separated by pipes. The regex needs the escape because a bare |
			// means alternation, so "music|films" shows as "music, films".
			kvInterest.setValueText(interest.replaceAll("\\|", ", "));

			// With no photo URL the image view keeps its layout default, and no download is
			// started.
			if (!photo.isEmpty()) {
				ImageDownloadTask.setImage(photo, profilePhotoView, true);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any successful edit is followed by a fresh load from the server. The rows then show what
		// was actually saved, not what the editor sent.
		if (requestCode == EDIT_PROPERTY && resultCode == RESULT_OK) {
			// reload user info
			AsyncTaskManager.queueTask(new LoadMyUserInfo(ChatApp.getApp(),
					getApplicationContext(), "load user info"),
					0);
		}
	}

	@Override
	public void onBackPressed() {
		// Tasks still running, such as a load or a gender save, are cancelled so they do not call
		// back into this closed screen.
		AsyncTaskManager.cancelExecuting();
		super.onBackPressed();
	}

	private class LoadMyUserInfo extends ChatApp.LoadMyUserInfo {
		public LoadMyUserInfo(ChatApp chatApp, Context ctx, String desc) {
			// ChatApp.LoadMyUserInfo is an inner class of ChatApp, so its constructor needs an
			// enclosing ChatApp instance. This qualified super call supplies the app object.
			chatApp.super(ctx, desc);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner shown here is hidden in onFinish, after the parent's onFinish has run.
			showLoading();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Reads the user back from ChatApp after the parent's onFinish has run, then hides the
			// spinner. A load that brought no user leaves the rows blank instead of loading again.
			if (ChatApp.getApp().getMyUser() != null)
				setValues(ChatApp.getApp().getMyUser());
			hideLoading();
		}
	}

	private class SetProfileProperty extends DefaultAsyncTask {

		/**
		 * These are set directly after construction and before queueing, and doInBackground reads
		 * them on the worker.
		 */
		private String property, value;

		public SetProfileProperty(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService
					.GetService().setProfileProperty(property, value,
							ChatApp.getApp().getToken());
		}

		@Override
		public void onSuccess() {
			// The toast text is fixed. The only caller here sets gender. Calling onActivityResult
			// by hand reuses its reload path.
			Toast.makeText(getApplicationContext(), "Gender updated.",
					Toast.LENGTH_SHORT).show();
			onActivityResult(EDIT_PROPERTY, RESULT_OK, null);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Runs whether or not the save worked, so the spinner never stays up.
			hideLoading();
		}

	}
}
