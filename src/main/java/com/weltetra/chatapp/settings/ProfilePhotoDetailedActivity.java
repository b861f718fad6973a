/*
 * Shows the user's current profile photo and replaces it through a chain of screens.
 * ImageChooserActivity returns a file path, RotateImageActivity optionally returns an adjusted
 * one, and UploadPhoto then uploads the file and stores its URL as the profile's "photo" property.
 * The last path received is kept in filepath. When the user goes back, that path decides whether
 * ProfileActivity is told to reload.
 */
package com.weltetra.chatapp.settings;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.weltetra.chatapp.AsyncTaskManager;
import com.weltetra.chatapp.BaseActivity;
import com.weltetra.chatapp.BaseAsyncTask;
import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.DefaultAsyncTask;
import com.weltetra.chatapp.ImageChooserActivity;
import com.weltetra.chatapp.ImageDownloadTask;
import com.weltetra.chatapp.RotateImageActivity;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.Response;
import com.weltetra.chatapp.webservice.WebService;

public class ProfilePhotoDetailedActivity extends BaseActivity {

	private static final int SELECT_PICTURE = 1;
	private static final int ROTATE_PICTURE = 2;

	Button btnUpdatePhoto;
	ProfilePhotoDetailedActivity mContext = this;
	int imageWidth, imageHeight;
	ImageView userPhoto;
	String filepath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_photo_detailed);

		// ACTIONBAR CUSTOMIZATION
		ActionBar actionbar = getActionBar();
		actionbar.setCustomView(R.layout.actionbar_top_profile_pic);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		userPhoto = (ImageView) findViewById(R.id.quickContactBadgeProfileDetailedPhoto);
		btnUpdatePhoto = (Button) findViewById(R.id.buttonProfilePhotoDetailedChange);

		// A placeholder is shown until the download started just after fills the view.
		userPhoto.setImageResource(R.drawable.default_avatar);

		User user = ChatApp.getApp().getMyUser();

		ImageDownloadTask.setImage(user.photo, userPhoto, true);

		btnUpdatePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// PROFILEPHOTOCHANGE
				if (v.getId() == R.id.buttonProfilePhotoDetailedChange) {
					Intent i_profile = new Intent(getApplicationContext(),
							ImageChooserActivity.class);
					// The extra key is spelled exactly as the chooser reads it.
					i_profile.putExtra("avartar", "true");
					startActivityForResult(i_profile, SELECT_PICTURE, true);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// filepath is set only by a RESULT_OK from the chooser or rotate screen. Picking nothing
		// returns RESULT_CANCELED, so ProfileActivity skips its reload.
		setResult(filepath == null ? RESULT_CANCELED : RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Both the chooser and the rotate screen hand back their file under "filepath". A
			// rotated result therefore replaces the picked one.
			filepath = data.getStringExtra("filepath");
			// With "Rotate uploaded pictures" off, the picked file goes on as if rotated unchanged.
			if (requestCode == SELECT_PICTURE && !getSharedPreferences("User Settings", MODE_PRIVATE).getBoolean("RotatePicture", true))
				requestCode = ROTATE_PICTURE;
			if (requestCode == SELECT_PICTURE) {
				Intent i = new Intent(this, RotateImageActivity.class);
				i.putExtra("filepath", filepath);
				startActivityForResult(i, ROTATE_PICTURE, true);
			} else if (requestCode == ROTATE_PICTURE) {
				UploadPhoto uploadPhoto = new UploadPhoto(
						getApplicationContext(), "upload profile photo");
				uploadPhoto.filepath = filepath;
				// This upload is queued at high priority, while the profile-property saves
				// elsewhere use 0.
				AsyncTaskManager.queueTask(uploadPhoto, BaseAsyncTask.PRIORITY_HIGH);
			}
		}
	}

	public class UploadPhoto extends DefaultAsyncTask {

		private String filepath;

		public UploadPhoto(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected Object doInBackground(Object... params) {
			Response fileResponse = WebService.GetService().uploadFile(filepath);

			if (fileResponse != null && fileResponse.success) {
				// The view is pointed at the new URL as soon as the upload succeeds, before the
				// profile is updated to use it.
				ImageDownloadTask.setImage(fileResponse.data.toString(),
						userPhoto, true);
				// update the photo url
				fileResponse = WebService.GetService().setProfileProperty(
						"photo", fileResponse.data.toString(),
						ChatApp.getApp().getToken());
			}
			// The result is the property-save response when the upload worked. Otherwise it is the
			// failed or null upload response.
			return fileResponse;
		}

		@Override
		public void onSuccess() {
			// Fetches the user again so ChatApp holds the new photo URL when ProfileActivity
			// reloads.
			ChatApp.getApp().getMyUserInfo(); // refresh profile
		}

		@Override
		public void onFinish() {
			hideLoading();
		}
	}
}
