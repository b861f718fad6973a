/*
 * Shows one user's profile, with actions to message, add, block or delete them and a strip of
 * their recent moments. onCreate reads the user from ChatApp's cache, and setValues either fills
 * the views or queues a lookup task whose onFinish reads the cache again and calls setValues once
 * more. Every piece of work is a task queued on AsyncTaskManager; most show the loading indicator
 * in onPreExecute and hide it in onFinish, and add, block and delete close the screen on success.
 * Most tasks read the activity's username field, while DeleteContact and GetRecentMoments carry
 * their own copy, which must be set before queueing.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetra.chatapp.models.Moment;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;
import com.weltetra.chatapp.webservice.WebService;

import java.util.HashSet;

/**
 * Profile screen for one user, looked up by the "username" extra. If the user is not cached yet, a
 * load is queued and the screen is filled when it finds the user.
 */
public class ContactViewDetailsActivity extends BaseActivity
{
	/**
	 * Both lists keep "Block" at index 1, so the choice handler can act on the index alone.
	 */
	private final CharSequence[] nonfriendOptions = {"Add", "Block"};
	private final CharSequence[] friendOptions = {"Delete", "Block"};
	private ImageView imgAvatar;
	private TextView txtName, txtUsername, txtAboutme, txtRegion, txtDistance, txtStatus, txtGender,
						txtInterest, txtEthnicity, txtAge, noMoments;
	/**
	 * Stays null until the user is found in the cache; the lookup tasks' onFinish methods reassign
	 * it.
	 */
	private User user;
	/**
	 * Taken from the intent extra and read by the click handlers and most inner tasks at the
	 * moment they run.
	 */
	private String username;
	private ProgressBar progressMoments;
	private View viewMoments;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_view_details);
		final ActionBar ab = getActionBar();
		ab.setCustomView(R.layout.actionbar_top_contacts_detailed);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		Button btnOptions = (Button) findViewById(R.id.btnContactOptions);
		Button btnMsg = (Button) findViewById(R.id.buttonContactViewDetailMessage);
		Button btnAddMe = (Button) findViewById(R.id.buttonContactViewDetailAddMe);
		viewMoments = findViewById(R.id.layoutMoments);
		progressMoments = (ProgressBar) findViewById(R.id.progressMoments);
		imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		txtName = (TextView)findViewById(R.id.txtName);
		txtUsername = (TextView)findViewById(R.id.txtUsername);
		txtAboutme = (TextView)findViewById(R.id.txtAboutMe);
		txtRegion = (TextView)findViewById(R.id.txtRegion);
		txtDistance = (TextView)findViewById(R.id.txtDistance);
		txtStatus = (TextView)findViewById(R.id.txtStatus);
		txtGender = (TextView)findViewById(R.id.txtGender);
		noMoments =(TextView) findViewById(R.id.noMoments);
		txtInterest = (TextView)findViewById(R.id.txtInterests);
		txtEthnicity = (TextView)findViewById(R.id.txtEthnicity);
		txtAge = (TextView)findViewById(R.id.txtAge);
		
		// user may be null here. setValues then queues a load, and the task's onFinish calls
		// setValues again once the load has found the user.
		username = getIntent().getStringExtra("username");
		user = ChatApp.getApp().findUser(username);
		setValues();
		
		btnAddMe.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				attemptAddConfirmation();
			}
		});
		
		btnMsg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The current user comes first, then the user on this screen.
				String[] participants = {ChatApp.getApp().getUsername(), username};
				Intent intent = new Intent(ContactViewDetailsActivity.this, ChatActivity.class);
				// With CLEAR_TOP plus SINGLE_TOP, a ChatActivity already in the back stack is
				// brought forward with this intent and the activities above it are removed,
				// instead of a second chat being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("participants", participants);
				startActivity(intent, true);
			}
		});
		
		btnOptions.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{			
				// Checked on each click rather than once, so an add or delete made since the
				// screen opened picks the right list.
				boolean isFriend = ChatApp.getApp().getContacts().containsKey(username);
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactViewDetailsActivity.this);
				builder.setTitle("Select Action");
				// -1 leaves no item preselected.
				builder.setSingleChoiceItems(isFriend ? friendOptions : nonfriendOptions, -1, 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// which is the index in whichever list is shown. Index 0 is "Delete" for
						// friends and "Add" otherwise; index 1 is "Block" in both lists.
						if(which == 0)
						{
							if(isFriend)
								attemptDeleteConfirmation();
							else
								attemptAddConfirmation();
						}
						else if(which == 1)
							attemptBlockConfirmation();
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		viewMoments.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent(getApplicationContext(), MomentsActivity.class);
				i.putExtra("username", username);
				startActivity(i);
				overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);
			}
		});
		
		imgAvatar.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0) 
			{
				// The viewer opens only when the photo's bitmap is already in the app cache; an
				// empty photo or the literal "null" counts as no photo.
				if(user != null && !user.photo.isEmpty() && !user.photo.equals("null") && ChatApp.getApp().getBitmaps().containsKey(user.photo))
				{
					Intent imageViewerIntent = new Intent(getApplicationContext(), ImageViewerActivity.class);
					imageViewerIntent.putExtra("uri", ChatApp.SERVER_DOMAIN + "/media/" + user.photo);
					ContactViewDetailsActivity.this.startActivity(imageViewerIntent, true);
				}
			}
		});
		
		// On your own profile the message and options buttons are hidden.
		if(username.equals(ChatApp.getApp().getUsername()))
		{
			btnMsg.setVisibility(View.GONE);
			ab.getCustomView().findViewById(R.id.btnContactOptions).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills every view from user, or, if user is null, queues one high-priority lookup:
	 * LoadMyUserInfo for your own name, AddUnknownContacts with a one-name set for anyone else.
	 */
	private void setValues() 
	{
		if(user != null)
		{
			setProperty(user.name, txtName);
			setProperty(user.username, txtUsername);
			setProperty(user.aboutme, txtAboutme);
			setProperty(user.region, txtRegion);
			setProperty(user.ethnicity, txtEthnicity);
			int age = Utils.getAge(user.birthday);
			// An age below 1 shows the placeholder text; for example, 0 shows it and 27 shows
			// "27".
			setProperty(age < 1 ? "unkown" : "" + age, txtAge);
			// Two stored formats: a bracketed list loses pipes, brackets and quotes and then gets
			// spaced commas, so ["music","art"] becomes "music, art"; otherwise each pipe becomes
			// ", ", so music|art becomes "music, art". A null interest leaves the view unchanged.
			if(user.interest != null)
				if(user.interest.contains("["))
					setProperty(user.interest.replaceAll("(\\|)|(\\[)|(\\])|(\")", "").replace(",", ", "), txtInterest);
				else
					setProperty(user.interest.replaceAll("\\|", ", "), txtInterest);
			// Unless the miles preference parses as "true", distance shows in kilometers:
			// user.distance is divided by 0.62137, so 10 becomes about 16.09.
			if(!Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_distance_miles").toString()))
			{
				// Division keeps the sign, so a negative distance still gives an empty label.
				double distance = user.distance / 0.62137;
				txtDistance.setText(distance >= 0 ? Utils.decimalFormat.format(distance) + " kilometers away" : "");
			}
			else
				txtDistance.setText(user.distance >= 0 ? Utils.decimalFormat.format(user.distance) + " miles away" : "");
			setProperty(user.greeting, txtStatus);
			setProperty(user.gender, txtGender);
			ImageDownloadTask.setImage(user.photo, imgAvatar, ChatApp.getApp().isContactOrMe(user.username));
			// Runs only from this branch because it reads user.username.
			getRecentMoments();
		}
		else
		{
			if(username.equals(ChatApp.getApp().getUsername()))
			{
				LoadMyUserInfo loadMyUserInfo = new LoadMyUserInfo(ChatApp.getApp(),
						getApplicationContext(), "load my user info");
				AsyncTaskManager.queueTask(loadMyUserInfo, BaseAsyncTask.PRIORITY_HIGH);
			}
			else
			{
				HashSet<String> usernames = new HashSet<String>();
				usernames.add(username);
				AddUnknownContacts addUnknownContacts = new AddUnknownContacts(ChatApp.getApp(),
						getApplicationContext(), "add unkown contact: " + username);
				addUnknownContacts.usernames = usernames;
				AsyncTaskManager.queueTask(addUnknownContacts, BaseAsyncTask.PRIORITY_HIGH);
			}
		}
	}
	
	/**
	 * Null, empty and the literal "null" all set an empty string, so the view is cleared rather
	 * than left with older text.
	 */
	private void setProperty(String value, TextView textView)
	{
		textView.setText(value != null && value.length() != 0 && !value.equals("null") ? value : "");
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Leaving the foreground cancels what AsyncTaskManager is executing.
		AsyncTaskManager.cancelExecuting();
	}
	
	@Override
  public void onBackPressed()
  {
		// Finishes without calling super and plays the slide-back animation.
		finish();
		overridePendingTransition(R.anim.animation_slide_from_left,
				R.anim.animation_slide_to_right);
  }
	
	/**
	 * Yes queues AddContact at priority 0; No only closes the dialog.
	 */
	public void attemptAddConfirmation()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
		  @Override
		  public void onClick(DialogInterface dialog, int which)
		  {
		  	AsyncTaskManager.queueTask(new AddContact(getApplicationContext(),
		  			"add contact: " + username), 0);
		  }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Add this user to your contacts?")
		.setPositiveButton("Yes", dialogClickListener)
		.setNegativeButton("No", null)
		.show();
	}
	
	/**
	 * Yes queues BlockContact at priority 0; No only closes the dialog.
	 */
	public void attemptBlockConfirmation()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
		  @Override
		  public void onClick(DialogInterface dialog, int which)
		  {
		  	AsyncTaskManager.queueTask(new BlockContact(getApplicationContext(),
		  			"block contact: " + username), 0);
		  }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Block this user?")
		.setPositiveButton("Yes", dialogClickListener)
		.setNegativeButton("No", null)
		.show();
	}
	
	public void attemptDeleteConfirmation()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
		  @Override
		  public void onClick(DialogInterface dialog, int which)
		  {
		  	// The anonymous subclass shows a toast and then calls the base onSuccess, which
		  	// removes the contact from the cache and closes the screen.
		  	DeleteContact deleteContact = new DeleteContact(getApplicationContext(),
		  			"delete contact: " + username)
		  	{
		  		@Override
		  		public void onSuccess()
		  		{
		  			Toast.makeText(context, "Contact deleted.", Toast.LENGTH_SHORT).show();
		  			super.onSuccess();
		  		}
		  	};
		  	// DeleteContact sends its own field, so without this line the request would go out
		  	// with a null name.
		  	deleteContact.username = username;
				AsyncTaskManager.queueTask(deleteContact, BaseAsyncTask.PRIORITY_HIGH);
		  }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to delete this contact?")
		.setPositiveButton("Yes", dialogClickListener)
		.setNegativeButton("No", null)
		.show();
	}
	
	/**
	 * ChatApp.LoadMyUserInfo is an inner class of ChatApp, so its constructor needs a ChatApp
	 * instance.
	 */
	class LoadMyUserInfo extends ChatApp.LoadMyUserInfo
	{
		public LoadMyUserInfo(ChatApp chatApp, Context context, String description)
		{
			// A qualified superclass constructor call: chatApp becomes the enclosing instance of
			// the superclass part.
			chatApp.super(context, description);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showLoading();
		}
		
		@Override
		public void onFinish()
		{
			super.onFinish();
			hideLoading();
			// setValues runs only on a non-null user; with null it would queue this same load
			// again and again.
			user = ChatApp.getApp().getMyUser();
			if(user != null)
				setValues();
		}
	}
	
	class AddUnknownContacts extends ChatApp.AddUnknownContacts
	{
		public AddUnknownContacts(ChatApp chatApp, Context context, String description)
		{
			chatApp.super(context, description);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showLoading();
		}
		
		@Override
		public void onFinish()
		{
			super.onFinish();
			hideLoading();
			// As in LoadMyUserInfo, the null check keeps setValues from queueing another lookup on
			// every miss.
			user = ChatApp.getApp().findUser(username);
			if(user != null)
				setValues();
		}
	}
	
	class AddContact extends DefaultAsyncTask
	{
		public AddContact(Context context, String description)
		{
			super(context, description);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showLoading();
		}
		
		@Override
		protected Object doInBackground(Object... arg0) 
		{
			return WebService.GetService().addContact(username, ChatApp.getApp().getToken());
		}
		
		@Override
		public void onSuccess()
		{
			Toast.makeText(getApplicationContext(), "Contact added.", Toast.LENGTH_SHORT).show();
			finish(true);
		}
		
		@Override
		public void onFinish()
		{
			hideLoading();
		}
	}
	
	class BlockContact extends DefaultAsyncTask
	{
		public BlockContact(Context context, String description)
		{
			super(context, description);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showLoading();
		}
		
		@Override
		protected Object doInBackground(Object... arg0) 
		{
			return WebService.GetService().blockContact(username,
					ChatApp.getApp().getToken());
		}
		
		@Override
		public void onSuccess()
		{
			Toast.makeText(ContactViewDetailsActivity.this.getApplicationContext(),
					"Contact blocked.", Toast.LENGTH_SHORT).show();
			// Removing the name from the cached contacts makes later friend checks treat this user
			// as a non-friend.
			ChatApp.getApp().getContacts().remove(username);
			finish(true);
		}
		
		@Override
		public void onFinish()
		{
			hideLoading();
		}
	}
	
	class DeleteContact extends DefaultAsyncTask
	{
		/**
		 * Shadows the activity's username; the caller must set it before queueing.
		 */
		private String username;
		
		public DeleteContact(Context context, String description)
		{
			super(context, description);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showLoading();
		}
		
		@Override
		protected Object doInBackground(Object... arg0) 
		{
			return WebService.GetService().deleteContact(username, ChatApp.getApp().getToken());
		}
		
		@Override
		public void onSuccess()
		{
			Toast.makeText(getApplicationContext(),
					"Contact deleted.", Toast.LENGTH_SHORT).show();
			ChatApp.getApp().getContacts().remove(username);
			finish(true);
		}
		
		@Override
		public void onFinish()
		{
			hideLoading();
		}
	}
	
	/**
	 * Needs user to be non-null.
	 */
	private void getRecentMoments()
  {
  	GetRecentMoments getRecentMoments = new GetRecentMoments(getApplicationContext(), "get recent moments: " + user.username);
		getRecentMoments.username = user.username;
  	AsyncTaskManager.queueTask(getRecentMoments, BaseAsyncTask.PRIORITY_HIGH);
  }
	
	public class GetRecentMoments extends DefaultAsyncTask
	{
		/**
		 * Shadows the activity field and is set from user.username before queueing.
		 */
		private String username;
		public GetRecentMoments(Context context, String description)
		{
			super(context, description);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressMoments.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Object doInBackground(Object... arg0) 
		{
			return WebService.GetService().searchMoments(ChatApp.getApp().getToken(), username, 1, 3, null, null, -1);
		}
		
		@Override
		public void onSuccess()
		{
			try 
			{
				// Each moment's first image fills one of the three slots in order, and the view is
				// tagged with its Moment.
				Moment[] moments = (Moment[]) response.data;
				ImageView[] imgViews = { (ImageView) findViewById(R.id.recentMomentImg1), (ImageView) findViewById(R.id.recentMomentImg2), (ImageView) findViewById(R.id.recentMomentImg3) };
				// With more than three moments the fourth write overruns imgViews; the catch then
				// hides the placeholder and the first three slots stay filled. A moment with no
				// images ends the same way.
				for (int i = 0; i < moments.length; i++) 
				{
					imgViews[i].setTag(moments[i]);
					ImageDownloadTask.setImage(moments[i].images[0], imgViews[i], false);
				}
				// An empty array shows the "no moments" placeholder.
				if(moments.length == 0)
					noMoments.setVisibility(View.VISIBLE);
				else
					noMoments.setVisibility(View.GONE);
			} 
			catch (ArrayIndexOutOfBoundsException e) 
			{
				noMoments.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onFinish()
		{
			progressMoments.setVisibility(View.GONE);
		}

		@Override
		public void onFail() {}
	}
}
