/*
 * Shows one user's profile header and their moments as a paged, newest-first list, with an overlay
 * for reading a moment's comments or likes and posting comments. onCreate wires the views and
 * resolves the user from the "username" extra, either from the app's cached users or by queuing
 * GetProfileInfo, whose success calls populateDetails, which starts getMoments. getMoments queues
 * GetMoments tasks that merge results into the app-wide moments map and append them to the list
 * adapter, and the overlay reads comment and like arrays from that same map by moment id. The
 * comment input's visibility marks whether the overlay shows comments or likes, and its tag holds
 * the current moment id, which the toggle, post and refresh handlers all read. Adding a moment
 * runs ImageChooserActivity, then AddMomentActivity, then reloads page 1.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetra.chatapp.models.Moment;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MomentsActivity extends BaseActivity {
	private CustomListView listMoments;		//home list
	//user details
	private TextView noMoments;
	protected User user;		//user the moments belongs to in case of new activity
	/**
	 * Page number sent to the server; getMoments resets it to 1 on a new search and increments it
	 * for each next-page request.
	 */
	private int momentsPage;
	private UserMomentsAdapter userMomentsAdapter;		//list view adapter

	private Button btnViewLikes;				//showing likes button toggle
	private Button btnPostComment;				//post new comment
	private Button btnCloseOverlay;				//close the comments/likes overlay

	/**
	 * Set when a page comes back empty, which stops further page requests until a new search
	 * resets it.
	 */
	private boolean momentsFull;		
	private MomentsActivity mContext = this;
	private View momentsListLoadingFooter;
	private TextView txtTapHere;
	private TextView usernameTxt;
	private ImageView imgCoverPhoto;
	private ImageView userProfPic;
	/**
	 * Request codes for onActivityResult: picking an image, then adding the moment built from it.
	 */
	public static final int SELECT_IMAGE = 0;
	public static final int ADD_MOMENT = 1;
	private TextView emptyCommentsLikes;
	private View overlayCommentsLikes;			//overlay for comments/likes
	private TextView showMoreComments;				//button for show more comments in overlay
	private View showMore;						//holds button for show more comments in overlay

	/**
	 * Besides holding text, its tag stores the moment id the overlay is showing, and its
	 * visibility tells comments mode (visible) from likes mode (gone).
	 */
	private EditText txtCommentInput;			// holds comment text input
	private ListView momentCommentsLikesList;			// list of all comments in overlay
	private View header;						// header of the moments list
	private MomentCommentsAdapter momentCommentsAdapter;	//comments list adapter
	private MomentLikesAdapter momentLikesAdapter;		//likes list adapter

	/**
	 * The adapter installed last in onCreate, and the one getMoments and GetMoments read and fill.
	 */
	private UserMomentsAdapter adapter;		//user moments list adapter

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//set up layout
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments);
		
		momentsPage = 1;
		momentsFull = false;

	
		ActionBar actionbar = getActionBar();
		
	

		
		actionbar.setCustomView(R.layout.actionbar_top_user_moments);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);


		listMoments = (CustomListView) findViewById(R.id.list_moments);
		momentCommentsLikesList = (ListView) findViewById(R.id.MomentsCommentsListView);
		btnViewLikes = (Button) findViewById(R.id.btnViewLikes);
		btnPostComment = (Button) findViewById(R.id.btnPostComment);
		txtCommentInput = (EditText) findViewById(R.id.txtCommentInput);
		emptyCommentsLikes = (TextView) findViewById(R.id.noComments);
		noMoments = (TextView) findViewById(R.id.noMoments);
		btnCloseOverlay = (Button)findViewById(R.id.btnCloseOverlay);
		header = getLayoutInflater().inflate(R.layout.moments_header, null);
		// Header and footer are added before any setAdapter call, which older Android versions
		// require for ListView.
		listMoments.addHeaderView(header);
		
		//add loading footer
		momentsListLoadingFooter = getLayoutInflater().inflate(R.layout.listview_footer_progress, null);	
		listMoments.addFooterView(momentsListLoadingFooter);
		// Stays hidden except while a next-page request is running.
		momentsListLoadingFooter.setVisibility(View.GONE);
		
		//set ListView adapter first
		userMomentsAdapter = new UserMomentsAdapter(mContext, new ArrayList<Moment>());
		listMoments.setAdapter(userMomentsAdapter);
		
		momentCommentsAdapter = new MomentCommentsAdapter(this);
		momentCommentsLikesList.setAdapter(momentCommentsAdapter);		//setting adapter to listview of  comments
		// Only put on the overlay list by showLikesOverlay; the comments adapter is the initial
		// one.
		momentLikesAdapter = new MomentLikesAdapter(this);
		
		overlayCommentsLikes = findViewById(R.id.momentCommentLikeOverlay);
		
		//footer for showing more comments/likes
		showMore = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.footer_loadmore, null);
		momentCommentsLikesList.addFooterView(showMore);
		showMoreComments = (TextView) showMore
				.findViewById(R.id.showMoreComments);
	
		/*
		 on click listeners
		 */
		btnCloseOverlay.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
			closeOverlay();				
			}
		});
		
		
		// Over-scrolling the list reloads from page 1.
		listMoments.setOnOverScroll(new Runnable() {
		
			@Override
			public void run() {
				getMoments(true);// refresh moments
			}
		});
		
		// on click for comment list item overlay
		momentCommentsLikesList
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				
				String username;
				
				// The overlay list holds either comments or likes, so the input's visibility picks
				// which adapter the clicked row belongs to.
				if (txtCommentInput.getVisibility() == View.VISIBLE)
					username = momentCommentsAdapter.getComments().get(position).user;
				else
					username = momentLikesAdapter.getLikes().get(position).user;

				if (username != null) {
					Intent i = new Intent(getApplicationContext(), ContactViewDetailsActivity.class);
					i.putExtra("username", username);
					startActivity(i, true);
				}	} });
			
		//on click for home list - to close comments overlay
		listMoments.addOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the moments list closes the overlay and keyboard; returning false lets
				// the list still scroll and handle clicks.
				overlayCommentsLikes.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		         imm.hideSoftInputFromWindow(txtCommentInput.getWindowToken(), 0);
				return false;
			}
		});
		
		//on click for button to show like comments page	
		btnViewLikes.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				// The tag is set by showCommentsOverlay or showLikesOverlay, so this handler
				// relies on one of them having run first.
				int momentId = Integer.parseInt(txtCommentInput.getTag().toString());
				
				//show likes
				if(txtCommentInput.getVisibility() == View.VISIBLE) {
					showMoreComments.setVisibility(View.GONE);

					showLikesOverlay(momentId);
					System.out.println("show likes");
					}
				
				//show comments
				else  {
					showCommentsOverlay(momentId);
					System.out.println("show comments");
				}
			}
		});
		
		// showing more comments
		showMoreComments.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				showMoreComments.setVisibility(View.GONE);
				// Drops the 3-comment cap set when the overlay opened, so the full list is shown.
				momentCommentsAdapter.removeLimit();
				momentCommentsAdapter.notifyDataSetChanged();
			}
		});

		//post comment text box in comments stuff
		btnPostComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rejects an empty comment or one over 10,000 characters; only valid input
				// disables the button, which AddComment.onFinish re-enables.
				if (txtCommentInput.getText().length() == 0) {
					txtCommentInput.setError("Comment cannot be empty");
				} else if (txtCommentInput.getText().length() > 10000) {
					txtCommentInput.setError("Comment cannot be more than 10,000 characters");
				} else {
					btnPostComment.setText("Sending...");
					btnPostComment.setClickable(false);

					AddComment addComment = new AddComment(getApplicationContext(), "add comment");
					addComment.momentId = Integer.parseInt(txtCommentInput.getTag().toString());
					addComment.username = user.username;
					addComment.comment = txtCommentInput.getText().toString();
					
					AsyncTaskManager.queueTask(addComment, BaseAsyncTask.PRIORITY_HIGH);
				}
			}
		});

		// setting up the header variables
		imgCoverPhoto = (ImageView)findViewById(R.id.imageCoverPhoto);
		userProfPic = (ImageView)findViewById(R.id.imageUserProfilePictureMoments);

		usernameTxt = (TextView)findViewById(R.id.usernameTxt);
		txtTapHere = (TextView)findViewById(R.id.textViewTapHere);		
		
		//add moment button
		Button btnAddMoment = (Button)findViewById(R.id.buttonAddMoment);
		btnAddMoment.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ImageChooserActivity.class);
				// The three-argument overload comes from BaseActivity; the chosen file path comes
				// back in onActivityResult under SELECT_IMAGE.
				startActivityForResult(i, SELECT_IMAGE, true);				
			}
		});
		
		//cover and prof pic for viewing
		userProfPic.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {	
				// user stays null until the profile is known, so taps before then do nothing.
				if(user != null)			//preventing crashes
					viewMomentPhoto(user.photo);
			}
		});
		imgCoverPhoto.setOnClickListener(new View.OnClickListener() {
		

			@Override
			public void onClick(View v) {		
				if(user != null)
					viewMomentPhoto(user.background);	
			}
		});
		
		/*
		 now getting important details
		 */
		txtTapHere.setVisibility(View.GONE);		

		// set listview
		adapter = new UserMomentsAdapter(mContext, new ArrayList<Moment>());
		listMoments.setAdapter(adapter);
		
		// get user
		user = ChatApp.getApp().findUser(getIntent().getStringExtra("username"));

		if(user != null)		//user is already in app's list
			populateDetails();
		else {
			// If name not found, get profile from server to get user details and moments
			String uname = getIntent().getStringExtra("username");
			// The task's set of usernames holds just the requested name.
			GetProfileInfo getProfileInfo = new GetProfileInfo(ChatApp.getApp(), getApplicationContext(),
					"get profile info: " + uname);
			getProfileInfo.usernames = new HashSet<String>();
			getProfileInfo.usernames.add(uname);
			
			AsyncTaskManager.queueTask(getProfileInfo, BaseAsyncTask.PRIORITY_HIGH);
		}
	}
	/**
	 * Fetches an unknown user's profile through ChatApp's contact loading, then resumes the same
	 * setup as a cached user.
	 */
	private class GetProfileInfo extends
	ChatApp.AddUnknownContacts {
		public GetProfileInfo(ChatApp chatApp, Context ctx, String desc) {
			// AddUnknownContacts is an inner class of ChatApp, so its constructor must be called
			// on a ChatApp instance.
			chatApp.super(ctx, desc);
		}
	
		@Override
		public void onSuccess() {
			super.onSuccess();
			// The user is looked up again after the parent onSuccess has run.
			user = ChatApp.getApp().findUser(getIntent().getStringExtra("username"));
			populateDetails();
		}
	}
	
	/**
	 * Requires a non-null user; fills the header and then loads page 1 of the moments.
	 */
	private void populateDetails() {
		
		//cover photo and prof pic
		ImageDownloadTask.setImage(user.photo, userProfPic, ChatApp.getApp().isContactOrMe(user.username));
		ImageDownloadTask.setImage(user.background, imgCoverPhoto, false);
		usernameTxt.setText(user.username);

		//hide add moment button if not user
		if(!user.username.equals(ChatApp.getApp().getUsername()))
			findViewById(R.id.buttonAddMoment).setVisibility(View.GONE);

		//get moments for this user
		getMoments(true);		
	}
	
	/**
	 * Hides the keyboard as well as the overlay.
	 */
	public void closeOverlay() {
		hideKeyboard(txtCommentInput.getWindowToken());
		overlayCommentsLikes.setVisibility(View.GONE);
	}
	
	public void viewMomentPhoto(String file) {
		// Skips null, empty and the literal text "null"; a file "a.jpg" opens
		// ChatApp.SERVER_DOMAIN + "/media/a.jpg".
		if (file != null && !file.isEmpty() && !file.equals("null")) {
			Intent i = new Intent(this, ImageViewerActivity.class);
			i.putExtra("uri", ChatApp.SERVER_DOMAIN + "/media/" + file);
			startActivity(i, true);
		}
	}
	
	
	
	/**
	 * Requests the next page without clearing the list.
	 */
	public void getMomentsExtendedSearch() {
		getMoments(false);
	}
	
	/**
	 * With newSearch the list is cleared and page 1 requested; without it the page advances, so
	 * two extended searches after a fresh load request pages 2 and 3, each of 20 moments, until an
	 * empty page sets momentsFull.
	 */
	public void getMoments(boolean newSearch) {

		/*
		 * No user yet: only show loading until the profile info arrives
		 */		
		if (user == null)
			showLoading();
		
		else {

			if (newSearch) {
				momentsPage = 1;
				adapter.getMoments().clear();
				adapter.notifyDataSetChanged();
				momentsFull = false;
			} else {
				momentsPage++;
				momentsListLoadingFooter.setVisibility(View.VISIBLE);
			}
			
			// To make sure we dont continue searching if full already
			if (!momentsFull) {
				// Each request asks for 20 moments of this user.
				GetMoments getMoments = new GetMoments(getApplicationContext(), "get moments user: " + user.username);
				getMoments.username = user.username;
				getMoments.page = momentsPage;
				getMoments.limit = 20;
				
				AsyncTaskManager.queueTask(getMoments, BaseAsyncTask.PRIORITY_HIGH);
			} else {
				momentsListLoadingFooter.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open overlay; only a second press cancels running tasks and leaves.
		if (overlayCommentsLikes.getVisibility() == View.VISIBLE)
			overlayCommentsLikes.setVisibility(View.GONE);
		else {
			AsyncTaskManager.cancelExecuting();
			super.onBackPressed();
		}
	}

	
	public void click(View v) {
		switch (v.getId()) {
			
		}
	}
	
	/**
	 * Loads one page of this user's moments and merges it into the shared map and the list.
	 */
	public class GetMoments extends DefaultAsyncTask {
		private int page;
		private int limit;
		private String username;

		public GetMoments(Context ctx, String desc) {
			super(ctx, desc);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The full-screen loader shows only for an empty list; later pages use the footer
			// spinner.
			if (adapter.getMoments().size() == 0)
				showLoading();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().searchMoments(ChatApp.getApp().getToken(),
					username, page, limit, null, null, -1);
		}

		@Override
		public void onSuccess() {
			Map<Integer, Moment> momentsMap = ChatApp.getApp().getMoments();
			
			// An empty page marks the end of this user's moments.
			if (((Moment[]) response.data).length == 0) {
				momentsFull = true;
			} else {
				for (Moment moment: (Moment[]) response.data) {
					// New moments go into the shared map; for ones already there, only comments
					// and likes are refreshed, keeping the map's object.
					if (!momentsMap.containsKey(moment.id))
						momentsMap.put(moment.id, moment);
					else {
						Moment m = momentsMap.get(moment.id);
						m.comments = moment.comments;	// in case already in list and user added more comments
						m.likes = moment.likes; 		// in case already in list and user added more likes
					}
				}
			}
			
			// Appends the response objects to the list and re-sorts the whole list, so results
			// from several pages end up in one date order.
			adapter.getMoments().addAll(Arrays.asList((Moment[]) response.data));
			sortMoments(adapter.getMoments());
			adapter.notifyDataSetChanged();
			
			if (adapter.getMoments().size() == 0) {
				noMoments.setVisibility(View.VISIBLE);
			} else {
				noMoments.setVisibility(View.GONE);
			}
		}

		@Override
		public void onFinish() {
			// If user was updating comments but home list updated, make sure comment list still correct
			if (overlayCommentsLikes.getVisibility() == View.VISIBLE) {
				showCommentsOverlay(Integer.parseInt(txtCommentInput.getTag().toString()));
			}
			momentsListLoadingFooter.setVisibility(View.GONE);
			hideLoading();
		}
	}
	
	/**
	 * Fills the overlay with the moment's comments from the shared map; the toggle button shows
	 * the like count, e.g. 0 gives "no likes", 1 gives "1 like", 4 gives "4 likes".
	 */
	public void showCommentsOverlay(int momentId) {
		Moment m = ChatApp.getApp().getMoments().get(momentId);
		int numLikes = m.likes.length;

		btnViewLikes.setText(numLikes == 0 ? "no likes" : (numLikes == 1 ? numLikes + " like" : numLikes + " likes"));

		btnPostComment.setVisibility(View.VISIBLE);
		txtCommentInput.setVisibility(View.VISIBLE);
		txtCommentInput.setText("");
		txtCommentInput.setTag(m.id);

		emptyCommentsLikes.setText("No Comments Yet");
		emptyCommentsLikes.setVisibility(m.comments.length == 0 ? View.VISIBLE : View.GONE);	//true if no comments

		momentCommentsAdapter.setComments(m.comments);
		// The 3-comment cap is set only when the overlay opens, so a refresh while it is open
		// keeps the current limit.
		if (!isOverlayOpen()) {	
			momentCommentsAdapter.setLimit(3);		//setting limit of how many we show
			overlayCommentsLikes.setVisibility(View.VISIBLE);
		}
		
		//set visibility for showing more
		showMoreComments.setVisibility(momentCommentsAdapter.getComments().size() <= 3 ? View.GONE : View.VISIBLE);
		
		momentCommentsLikesList.setAdapter(momentCommentsAdapter);
		momentCommentsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * In likes mode the toggle label gives the comment count, since pressing it returns to
	 * comments.
	 */
	public void showLikesOverlay(int momentId) {
		Moment m = ChatApp.getApp().getMoments().get(momentId);
		int numComments = m.comments.length;


		btnViewLikes.setText(numComments == 0 ? "no comments" : (numComments == 1 ? numComments + " comment" : numComments + " comments"));

	
		btnPostComment.setVisibility(View.GONE);
		txtCommentInput.setVisibility(View.GONE);
		txtCommentInput.setText("");
		// The tag is kept so that toggling back and reloads still know the moment id.
		txtCommentInput.setTag(m.id);

		emptyCommentsLikes.setText("No Likes Yet");
		emptyCommentsLikes.setVisibility(m.likes.length == 0 ? View.VISIBLE : View.GONE);	//true if no likes

		momentLikesAdapter.setLikes(m.likes);		
		momentCommentsLikesList.setAdapter(momentLikesAdapter);
		momentLikesAdapter.notifyDataSetChanged();
	}
	
	public boolean isOverlayOpen() {
		return overlayCommentsLikes != null && overlayCommentsLikes.getVisibility() == View.VISIBLE;
	}
	
	/*
	 Sort moments based on Date created
	 */
	public void sortMoments(List<Moment> list) {
		
		// Sorts newest first: if lhs was created before rhs it returns 1, placing lhs later, so a
		// moment from Tuesday comes before one from Monday.
		Collections.sort(list, new Comparator<Moment>() {
			@Override
			public int compare(Moment lhs, Moment rhs) {
				if (lhs.date_created.before(rhs.date_created))
					return 1;
				else if (lhs.date_created.after(rhs.date_created))
					return -1;
				else
					return 0;
			}
		});
	}
/**
 * Posts one comment to a moment, then reloads the list so the overlay shows it.
 */
public class AddComment extends DefaultAsyncTask {
		
		/*
		 * server action
		 */
		public String username;
		public String comment;
		public int momentId;

		public AddComment(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the keyboard before the request starts.
			showLoading();
			hideKeyboard(txtCommentInput.getWindowToken());
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().addMomentComment(momentId, username, comment, ChatApp.getApp().getToken());
		}
		
		@Override
		public void onSuccess() {
			// The page-1 reload's onFinish redraws the open overlay with the new comment.
			getMoments(true);
			txtCommentInput.setText("");
		}

		@Override
		public void onFinish() {
			// Runs after success or failure, restoring the button that the post click disabled.
			btnPostComment.setText("Send");
			btnPostComment.setClickable(true);
			hideLoading();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	
	/*
	 * handling activity results
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored; a picked image goes on to AddMomentActivity with its
		// path, and a finished add reloads the list.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SELECT_IMAGE) {
				String filepath = data.getStringExtra("filepath");									
				Intent intent = new Intent(this, AddMomentActivity.class);		
				intent.putExtra("selectedImagePath", filepath);				
				startActivityForResult(intent, ADD_MOMENT);
			} else if (requestCode == ADD_MOMENT) {
				// The new moment is listed once the list reloads from page 1.
				getMoments(true);
			}
		}
	}
	}
