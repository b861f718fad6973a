/*
 * Lets the user preview a picked image, rotate it, and send it either as a moment with a caption
 * and the last known location, or as the user's cover or profile photo. Before the moment is sent,
 * a Facebook photo post can go out first. onCreate reads the upload type and image path from the
 * intent, decodes a full bitmap for Facebook and a small preview for display, and wires the
 * buttons. Sending goes through upload(), which queues an UploadMomentNew or UploadBackground task
 * on AsyncTaskManager; each task uploads the file first, then sends the returned reference. When
 * the Facebook toggle is on and a session is open, the photo request runs first and its callback
 * calls upload(). pendingAction carries a waiting post across permission requests and session
 * callbacks.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.maps.model.LatLng;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.LocationUtils;
import com.weltetra.chatapp.utils.Utils;
import com.weltetra.chatapp.webservice.WebService;
import com.weltetra.chatapp.webservice.WebServie;

import java.io.File;

public class AddMomentActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Dialog indices 0 and 1 map to the two hints set in the share dialog.
	 */
	final CharSequence[] shareToOptions = {"All","Private"};
	/**
	 * Lets the inner task classes reach the activity as a Context.
	 */
	AddMomentActivity mContext = this;	
	EditText txtSaySomething;
	Button btnShareTo;
	Button btnSend;
	Button btnShowLocation;
	Button btnMention;
	Button shareFb;
	Button btnRotateLeft;
	Button btnRotateRight;
	ImageView imageView;
	ToggleButton toggle;
	/**
	 * Values of the "uploadType" intent extra; a missing extra means a moment.
	 */
	public static final int TYPE_UPLOAD_MOMENT = 1;
	public static final int TYPE_UPLOAD_COVER = 0;
	public static final int TYPE_UPLOAD_PROF_PHOTO = 2; 
	int uploadType;
	String filepath;
	/**
	 * myBm is the full-size decode sent to Facebook, and photo is the small preview shown in
	 * imageView; both are rotated together so they stay in step.
	 */
	Bitmap myBm, photo;
	/**
	 * Set once upload() queues a task and not reset here, so later Send presses do nothing.
	 */
	boolean isUploading = false;
	
	private boolean postFacebook = false;
    /**
     * Holds a Facebook post that is waiting on a permission grant; handlePendingAction clears it
     * before running it.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_moment);

		final ActionBar actionBar = getActionBar();
		
		actionBar.setCustomView(R.layout.actionbar_top_add_moments);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		txtSaySomething = (EditText) findViewById(R.id.editTextMomentsSaySomething);
    	btnShareTo = (Button)findViewById(R.id.buttonMomentShareTo);
    	btnSend = (Button)findViewById(R.id.buttonAddMomentsSend);
    	btnMention = (Button)findViewById(R.id.buttonMomentsMention);
    	btnShowLocation = (Button)findViewById(R.id.buttonMomentsShowLocation);
    	btnRotateLeft = (Button)findViewById(R.id.btnRotateLeft);
    	btnRotateRight = (Button)findViewById(R.id.btnRotateRight);    	
    	imageView = (ImageView) findViewById(R.id.imageViewTester);
    	toggle = (ToggleButton) findViewById(R.id.toggleButton);
    	toggle.setOnCheckedChangeListener(this);
    	
    	uploadType = getIntent().getIntExtra("uploadType", TYPE_UPLOAD_MOMENT);
    	// Cover and profile uploads carry no caption, audience, mention or location, so those
    	// controls are hidden and only the title changes.
    	if (uploadType == TYPE_UPLOAD_COVER || uploadType == TYPE_UPLOAD_PROF_PHOTO) {
    		TextView txtTitle = (TextView)findViewById(R.id.textViewActionbarSendMoment);
    		if (uploadType == TYPE_UPLOAD_COVER)
        		txtTitle.setText("Set Cover Photo");
    		else
    			txtTitle.setText("Set Profile Photo");
			
    		txtSaySomething.setVisibility(View.GONE);
    		btnShareTo.setVisibility(View.GONE);
    		txtSaySomething.setVisibility(View.GONE);
    		btnMention.setVisibility(View.GONE);
    		btnShowLocation.setVisibility(View.GONE);
    	}
    	
    	// A null path would throw when getBitmap builds its File, so the starting intent must
    	// supply it.
    	filepath = getIntent().getStringExtra("selectedImagePath");
		myBm = getBitmap(filepath);
		
		photo = getPreview(filepath);
		imageView.setImageBitmap(photo);
		
		// A tap on the root layout hides the soft keyboard.
		findViewById(R.id.add_moment_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		
		// Rotate Bitmap
		btnRotateLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Utils gets the preview before it is rotated, with the path and the angle; the
				// preview and the full bitmap then turn by the same -90 degrees, so the Facebook
				// post matches what is shown.
				Utils.saveTempRotatedBitmap(photo, filepath, -90);
				photo = Utils.rotateBitmap(photo, -90F);
				myBm = Utils.rotateBitmap(myBm, -90F); 
				imageView.setImageBitmap(photo);
			}
		});
		// Rotate Bitmap
		btnRotateRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.saveTempRotatedBitmap(photo, filepath, 90);
				photo = Utils.rotateBitmap(photo, 90F);
				myBm = Utils.rotateBitmap(myBm, 90F);
				imageView.setImageBitmap(photo);
				
			}
		});
    	
    	//Send Button
    	btnSend.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The caption is read at press time, so the Facebook message and the moments/add
				// name both use the text as it was when Send was pressed.
				momentName = txtSaySomething.getText().toString();
				
				// check if user wants to upload to facebook
				if (postFacebook && Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			        // With Facebook on and its session open, upload() is started from the photo
			        // request's callback in postPhoto rather than here; without one the moment goes alone.
			        performPublish(PendingAction.POST_PHOTO, false);
				}
				else {
					upload();
				}
				
			}
		});
    	//ShareTo Button
    	btnShareTo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (v.getId()==R.id.buttonMomentShareTo){
		        	AlertDialog.Builder builder = new AlertDialog.Builder(AddMomentActivity.this);
		        	builder.setTitle("Select Share Option");
		        	// -1 opens the dialog with nothing checked; a pick only changes the button's
		        	// hint text.
		        	builder.setSingleChoiceItems(shareToOptions, -1, new DialogInterface.OnClickListener() {		    	    							
		        	    @Override
		        	    public void onClick(DialogInterface dialog, int which) {
		        	    	if (which==0)
		        	    		btnShareTo.setHint("Share to...                      All");
		        	    	else if (which==1)
		        	    		btnShareTo.setHint("Share to...                  Private");
		        	    	dialog.dismiss();
		        	    }
		        	});        	
		        	AlertDialog alert = builder.create();
		        	alert.show();        	
		        }

			}
		});
	}
	
	/**
	 * Caption from the last Send press; it stays null until Send is first pressed, a case
	 * postPhoto handles.
	 */
	private String momentName;
	
	/**
	 * Two-step task. doInBackground uploads the image file on its own, then adds the returned
	 * reference as photos[0] to the moments/add request, and the base class sends that request. A
	 * null or failed file response is returned as is, and the moment request is not sent.
	 */
	public class UploadMomentNew extends WebServiceAsyncTask {

		/**
		 * Set by upload() right after construction and before queueing.
		 */
		private String file;
		
		public UploadMomentNew(WebServie ws, Context ctx, String description) {
			super(ws, ctx, description);
			
			// check if user wants to upload to facebook
			if (postFacebook) {
		        performPublish(PendingAction.POST_PHOTO, false);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
			hideKeyboard(txtSaySomething.getWindowToken());
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			hideLoading();
		}

		@Override
		public void onSuccess() {
			super.onSuccess();
			Toast.makeText(mContext, "Moment uploaded successfully", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			// Refreshes the moments list through the fragment's static reference, then counts one
			// more posted moment.
			MomentsFragment.fragment.searchMoments(true);
			momentCount(1);

			finish(true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			com.weltetra.chatapp.webservice.Response resp = WebService.GetService().uploadFile(file);
			if (null == resp || !resp.success)
				return resp;

			
			getWebService().addPostField("photos[0]", resp.data.toString());
			// The photo field can only be added here, after the file upload, because its value
			// comes from that response.
			getWebService().build();
			
			return super.doInBackground(params);
		}
		
	}	
	/**
	 * Re-reads the image path from the intent, then queues one high-priority task: a moments/add
	 * POST for a moment, or UploadBackground for a cover or profile photo. The isUploading guard
	 * lets this run at most once per activity.
	 */
	private void upload(){		
		if (!isUploading){
			filepath = this.getIntent().getExtras().getString("selectedImagePath");
			System.out.println("selectedImagePath in add moments: " + this.filepath);
			WebServie ws;
			isUploading = true;
			if (uploadType == TYPE_UPLOAD_MOMENT){
				LatLng pos = LocationUtils.getLastKnownLatLng(getApplicationContext());
				ws = new WebServie()
				.setMethod(WebServie.Method.POST)
				.setAction("moments/add")
				.addUrlQuery("token", ChatApp.getApp().getToken())
				.addPostField("name", momentName);
				// pos may be null when no location is known; the catch then leaves out the
				// coordinates rather than failing the upload.
				try {
					ws.addPostField("latitude", pos.latitude);
					ws.addPostField("longitude", pos.longitude);
				}catch(Exception e){
					
				}
				UploadMomentNew uploadMoment = new UploadMomentNew(ws, getApplicationContext(), "add moment");
				uploadMoment.file = filepath;
				// AsyncTaskManager logs and skips a task whose description is already executing,
				// so a second "add moment" is not queued while one runs.
				AsyncTaskManager.queueTask(uploadMoment, BaseAsyncTask.PRIORITY_HIGH);
			}
			else{
				UploadBackground uploadBackground = new UploadBackground(getApplicationContext(), "upload Background");
				uploadBackground.file = filepath;
				AsyncTaskManager.queueTask(uploadBackground, BaseAsyncTask.PRIORITY_HIGH);
			}
		}
	}
	/**
	 * With no session or a closed one, this opens a new session that may prompt for login.
	 * Otherwise it adds the status callback to the existing session, so later state changes still
	 * reach onSessionStateChange.
	 */
	private void openNewSession() {
		Session session = Session.getActiveSession();
	    if (session == null || session.isClosed())
	    {
	        Session.openActiveSession(this, true, (callback));
	    }
	    else
	    	session.addCallback(callback);
	}
	
	/**
	 * Adds count to the stored total, which must parse as an int. The message appears only on the
	 * call that crosses five: an old total of 4 plus 1 gives 5 and shows it, while 5 plus 1 does
	 * not.
	 */
	public void momentCount(int count){
		int oldCount = Integer.parseInt(ChatApp.getApp().getPreference("preference_moment_count").toString());
		ChatApp.getApp().setPreference("preference_moment_count", oldCount + count);
		
		if (oldCount < 5 && oldCount + count >= 5){
			
			String[] seriesMessage = new String[]{
				"Thank you for posting 5 moments on ChatApp.\nYou have now unlocked the new Stickers.", 
				"Go to Chat and press the + button to find the new Stickers."};
			
			showSeriesMessages(this, "Draw Unlocked!", seriesMessage, 0);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		// Back drops the temporary bitmap kept for filepath without uploading.
		Utils.deleteTempResizedBitmap(filepath);
		finish(true);
	}

	
	
	/**
	 * Uploads the image, then stores the returned reference as the user's "background" profile
	 * property, or as "photo" for a profile photo.
	 */
	public class UploadBackground extends DefaultAsyncTask {
		/**
		 * Set by upload() before queueing.
		 */
		String file;

		public UploadBackground(Context ctx, String description) {
			super(ctx, description);
		}

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected Object doInBackground(Object... params) {

			com.weltetra.chatapp.webservice.Response resp = WebService.GetService().uploadFile(file);
			if (null == resp || !resp.success)
				return resp;
			
			// delete orginal file
			File f = new File(file);
			// The original image file is deleted once the upload succeeds, before the profile
			// update.
			f.delete();
			
			if (null == file)
				return null;

			try {
				User u = ChatApp.getApp().getMyUser();
				
				//Delete previous picture
				File f1 = new File(file);
				if(f1.exists())
					f1.delete();
				
				// A profile photo writes "photo", and every other non-moment type writes
				// "background". The local User takes the new reference before the server call
				// returns.
				if (uploadType == TYPE_UPLOAD_PROF_PHOTO) {
					u.photo = resp.data.toString();
					return WebService.GetService().setProfileProperty("photo", resp.data.toString(), ChatApp.getApp().getToken());
				}
				u.background = resp.data.toString();
				return WebService.GetService().setProfileProperty("background", resp.data.toString(), ChatApp.getApp().getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only after a caught exception; the caller gets a failed Response.
			return new com.weltetra.chatapp.webservice.Response(false, null);
		}

		@Override
		public void onSuccess() {
			Toast.makeText(getApplicationContext(), uploadType == TYPE_UPLOAD_PROF_PHOTO ? "Profile photo uploaded." : "Cover photo uploaded.", Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			Utils.deleteTempResizedBitmap(filepath);
			finish(true);
		}

		@Override
		public void onFinish() {
			hideLoading();
		}
	}
	/**
	 * Decodes the bounds first to learn the size without loading pixels. An outWidth or outHeight
	 * of -1 means the file could not be read, and null is returned. Otherwise Utils picks a sample
	 * size for a 120x120 target; for example, a factor of 4 decodes a 1200x900 image to 300x225.
	 */
	private Bitmap getPreview(String filepath) {
		
		File image = new File(filepath);
		
		Bitmap bm = null;	
		
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), bounds);
		if (bounds.outWidth != -1 && bounds.outHeight != -1) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = Utils.calculateInSampleSize(bounds,120,120);
			bm = BitmapFactory.decodeFile(image.getPath(), opts);
		}
		
		return bm;			
	}
	/**
	 * Full-resolution decode used for the Facebook upload; returns null when the file is missing.
	 */
	private Bitmap getBitmap(String filepath) {
		
		Bitmap myBitmap = null;
		
		File imgFile = new  File(filepath);
		 if(imgFile.exists()){
		       myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		 }
		 return myBitmap;
	}

	private enum PendingAction {
        NONE,
        POST_PHOTO
    }
	
	 private Session.StatusCallback callback = new Session.StatusCallback() {
	        @Override
	        public void call(Session session, SessionState state, Exception exception) {
	            onSessionStateChange(session, state, exception);
	        }

	    };
	    /**
	     * A canceled or denied login or permission request while a post is waiting shows a dialog
	     * and drops the post. OPENED_TOKEN_UPDATED, which follows a granted permission, runs the
	     * waiting post.
	     */
	    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	        if (pendingAction != PendingAction.NONE &&
	                (exception instanceof FacebookOperationCanceledException ||
	                exception instanceof FacebookAuthorizationException)) {
	                new AlertDialog.Builder(AddMomentActivity.this)
	                    .setTitle("cancelled")
	                    .setMessage("permission_not_granted")
	                    .setPositiveButton("ok", null)
	                    .show();
	            pendingAction = PendingAction.NONE;
	        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
	            handlePendingAction();
	        }     
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Turning the toggle on only opens or joins a session; the post itself waits for Send.
		if (isChecked){
			openNewSession();
			postFacebook = true;
		}
		else{
			postFacebook = false;
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Passes the result to the active session so the login and permission screens can finish;
	    // this assumes a session exists.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * With the flag set and publish_actions granted, this uploads myBm with the caption plus a
	 * download line. The callback runs on success or failure, hides loading and calls upload(), so
	 * the moment always follows the post. Without the permission it only records POST_PHOTO for
	 * later. With the flag off it closes the activity.
	 */
	private void postPhoto() {
		if (postFacebook){
			if (hasPublishPermission()) {
		        showLoading();
		        Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), myBm, 
		        		new Request.Callback() {
		                    @Override
		                    public void onCompleted(Response response) {
		                        hideLoading();
		                        // The flag is cleared before upload() so the UploadMomentNew
		                        // constructor does not start a second post.
		                        postFacebook = false;
		                        upload();
		                    }
		                });
		        Bundle params = request.getParameters();
		        if (null != momentName)
		        	params.putString("message", momentName + "\nDownload #ChatApp at http://app-download.example/");
		        else
		        	params.putString("message", "\nDownload #ChatApp at http://app-download.example/");
		        
		        request.setParameters(params);
		        request.executeAsync();
		    } else {
		        pendingAction = PendingAction.POST_PHOTO;
		    }
		}
		else{
			finish(true);
		}
    }
	
	/**
	 * The action is cleared before dispatch so postPhoto can set POST_PHOTO again if the
	 * permission is still missing.
	 */
	private void handlePendingAction() {
	    PendingAction previouslyPendingAction = pendingAction;
	    // These actions may re-set pendingAction if they are still pending, but we assume they
	    // will succeed.
	    pendingAction = PendingAction.NONE;
	
	    switch (previouslyPendingAction) {
       		case POST_PHOTO:
       			postPhoto();
       			break;
       		case NONE:
       		default:
       		break;
	    }
	}

	private boolean hasPublishPermission() {
	    Session session = Session.getActiveSession();
	    return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * There are three cases. If the permission is granted, the action runs now. If the session is
	 * open but lacks the permission, this requests publish_actions and waits for
	 * OPENED_TOKEN_UPDATED. If there is no session, the action runs only when allowNoSession is
	 * true; Send passes false, so nothing happens.
	 */
	private void performPublish(PendingAction action, boolean allowNoSession) {
	    Session session = Session.getActiveSession();
	    if (session != null) {
	        pendingAction = action;
	        if (hasPublishPermission()) {
	            // We can do the action right away.
	            handlePendingAction();
	            return;
	        } else if (session.isOpened()) {
	            // We need to get new permissions, then complete the action when we get called back.
	            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, "publish_actions"));
	            return;
	        }
	    }

	    if (allowNoSession) {
	        pendingAction = action;
	        handlePendingAction();
	    }
	}
	
}
