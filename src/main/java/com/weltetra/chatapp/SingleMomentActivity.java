/*
 * Shows one moment, fetched by the id in the intent, with its photo, author picture, like/unlike
 * controls and an overlay listing its comments or its likes. onCreate binds the layout to one
 * Moment instance through RoboBinding, wires the listeners and calls getMoment; GetMomentSingle
 * parses the reply into that same instance and refreshes the binding. Liking, unliking and
 * commenting each queue a task whose success calls getMoment again, so the screen is redrawn from
 * a fresh server copy rather than edited locally. One ListView serves both overlay modes, and the
 * comment input's visibility tells which mode is on.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetra.chatapp.models.Moment;
import com.weltetra.chatapp.models.MomentLike;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;
import com.weltetra.chatapp.webservice.WebServie;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;
import org.robobinding.binder.Binders;

public class SingleMomentActivity extends BaseActivity {
	private TextView showMoreComments;
	private TextView txtUnlike;
	private Button btnViewLikes;
	private Button btnPostComment;
	private Button btnCloseOverlay;
	private Button btnComment;
	private Button btnLike;

	private ImageView imgProfilePic;
	private ImageView imgMomentPhoto;

	private EditText txtCommentInput;
	private TextView emptyCommentsLikes;

	private ListView momentCommentsLikesList;

	private View overlayCommentsLikes, showMore;
	private View commentsLikes;

	private MomentCommentsAdapter momentCommentsAdapter;
	private MomentLikesAdapter momentLikesAdapter;

	/**
	 * The layout is bound to this instance once in onCreate, and parseJSON later fills it in
	 * place; assigning a new Moment here would leave the views bound to the old object.
	 */
	private Moment moment = new Moment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Binders.inflateAndBind(getApplicationContext(),
				R.layout.activity_single_moment, moment));

		getActionBar().setCustomView(R.layout.actionbar_default);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		overlayCommentsLikes = findViewById(R.id.view_moment_comments_likes);
		btnCloseOverlay = (Button) findViewById(R.id.btnCloseOverlay);
		momentCommentsLikesList = (ListView) findViewById(R.id.MomentsCommentsListView);
		btnViewLikes = (Button) findViewById(R.id.btnViewLikes);
		txtCommentInput = (EditText) findViewById(R.id.txtCommentInput);
		emptyCommentsLikes = (TextView) findViewById(R.id.noComments);
		btnPostComment = (Button) findViewById(R.id.btnPostComment);

		// The footer is added while the list has no adapter yet, as older ListView versions
		// require. It stays in the list in both modes, so the toggle listener hides its text by
		// hand when switching to likes.
		showMore = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.footer_loadmore, null);
		momentCommentsLikesList.addFooterView(showMore);
		showMoreComments = (TextView) showMore
				.findViewById(R.id.showMoreComments);

		momentCommentsAdapter = new MomentCommentsAdapter(this);
		momentLikesAdapter = new MomentLikesAdapter(this);

		getMoment();

		// The listener fields are assigned here, before the setOnClickListener calls further down;
		// attaching them any earlier would attach null.
		viewContact = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						ContactViewDetailsActivity.class);
				i.putExtra("username",
						moment.username);
				startActivity(i, true);
			}
		};
		viewCommentsLikes = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCommentsOverlay();
			}
		};
		likeMoment = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The moment id is copied into the task when it is queued. Success reloads the
				// moment, and that reload also decides whether the like button or the unlike text
				// is shown.
				LikeMoment likeMoment = new LikeMoment(getApplicationContext(), "like moment id: " + moment.id);
				likeMoment.momentId = moment.id;
				AsyncTaskManager.queueTask(likeMoment, 0 );
			}
		};
		unlikeMoment = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same as the like listener, but it calls the unlike endpoint.
				UnlikeMoment unlikeMoment = new UnlikeMoment(getApplicationContext(), "unlike moment id: " + moment.id);
				unlikeMoment.momentId = moment.id;
				AsyncTaskManager.queueTask(unlikeMoment, 0 );
			}
		};
		viewMomentPhoto = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the overlay is open, tapping the photo only closes it. Otherwise the
				// viewer opens only when the view carries a tag, the moment has at least one image
				// and that first image is already in the app's bitmap cache; in every other case
				// the tap does nothing.
				if (isOverlayOpen())
					closeOverlay();
				else if (v.getTag() != null) {
					Moment m = moment;
					if (m.images.length == 0
							|| !ChatApp.getApp().getBitmaps()
									.containsKey(m.images[0]))
						return;
					Intent i = new Intent(getApplicationContext(),
							ImageViewerActivity.class);
					i.putExtra("moment_id", m.id);
					// The URL is built the same way as the image load in GetMomentSingle:
					// SERVER_DOMAIN + "/media/" + the first image name.
					i.putExtra("uri",
							ChatApp.SERVER_DOMAIN + "/media/" + m.images[0]);
					startActivity(i, true);
				}
			}
		};

		imgProfilePic = (ImageView) findViewById(R.id.imgProfilePic);
		imgMomentPhoto = (ImageView) findViewById(R.id.imgMomentsPicture);
		btnComment = (Button) findViewById(R.id.btnComment);
		btnLike = (Button) findViewById(R.id.btnLike);
		commentsLikes = findViewById(R.id.commentsAndLikes);
		txtUnlike = (TextView) findViewById(R.id.txtUnlike);

		imgProfilePic.setOnClickListener(viewContact);
		imgMomentPhoto.setOnClickListener(viewMomentPhoto);
		btnLike.setOnClickListener(likeMoment);
		txtUnlike.setOnClickListener(unlikeMoment);
		commentsLikes.setOnClickListener(viewCommentsLikes);

		momentCommentsLikesList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter,
							View clickedView, int index, long elementId) {
						String username;
						// The comment input is visible only in comments mode, so its visibility
						// decides which adapter's list the index refers to. A row whose user is
						// null opens nothing.
						if (txtCommentInput.getVisibility() == View.VISIBLE) {
							username = momentCommentsAdapter.getComments()
									.get(index).user;
						} else {
							username = momentLikesAdapter.getLikes().get(index).user;
						}
						if (username != null) {
							Intent i = new Intent(getApplicationContext(),
									ContactViewDetailsActivity.class);
							i.putExtra("username",
									username);
							startActivity(i, true);
						}
					}
				});
		btnCloseOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeOverlay();
			}
		});
		btnViewLikes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same mode test as the item click. From comments mode it switches to
				// likes and hides the footer, which only applies to comments. From likes mode it
				// switches back. The button's label always shows the count for the other list.
				if (txtCommentInput.getVisibility() == View.VISIBLE) {
					showMoreComments.setVisibility(View.GONE);
					showLikesOverlay();
					System.out.println("show likes");
				} else {
					showCommentsOverlay();
					System.out.println("show comments");
				}
			}
		});
		showMoreComments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Lifts the limit set when the overlay opened and redraws the list. The footer is
				// hidden because nothing further is left to reveal.
				showMoreComments.setVisibility(View.GONE);
				momentCommentsAdapter.removeLimit();
				momentCommentsAdapter.notifyDataSetChanged();
			}
		});
		txtCommentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action posts the comment. Returning false lets the system still apply
				// its default handling of the action.
				addComment();
				return false;
			}
		});
		btnPostComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addComment();
			}
		});
	}

	private void getMoment() {
		// Without a "moment_id" extra, the default of -1 fails the check below and no request is
		// made, so the empty bound Moment stays on screen.
		int momentId = getIntent().getIntExtra("moment_id", -1);

		if (momentId > -1) {

			// For id 42 the action is "moments/get/42", sent as a GET with the session token as
			// the "token" query parameter.
			WebServie ws = new WebServie()
					.setMethod(WebServie.Method.GET)
					.setAction(
							String.format("%s/%s", "moments/get",
									momentId)).addUrlQuery("token",
							ChatApp.getApp().getToken()).build();

			GetMomentSingle getMomentSingle = new GetMomentSingle(ws, getApplicationContext(), "get moment: " + momentId);
			// This task is queued with BaseAsyncTask.PRIORITY_HIGH, while the like, unlike and
			// comment tasks pass 0.
			AsyncTaskManager.queueTask(getMomentSingle, BaseAsyncTask.PRIORITY_HIGH);
		}
	}

	/**
	 * The null check makes this return false if it is called before onCreate has looked up the
	 * overlay.
	 */
	public boolean isOverlayOpen() {
		return overlayCommentsLikes != null
				&& overlayCommentsLikes.getVisibility() == View.VISIBLE;
	}

	public void closeOverlay() {
		// The keyboard is hidden before the overlay, because the comment input inside the overlay
		// may hold focus.
		hideKeyboard(txtCommentInput.getWindowToken());
		overlayCommentsLikes.setVisibility(View.GONE);
	}

	/**
	 * Puts the overlay in comments mode: the toggle shows the like count, the input and post
	 * button appear, and the comments adapter takes over the list. For example, 0 likes gives "no
	 * likes", 1 gives "1 like" and 4 gives "4 likes".
	 */
	public void showCommentsOverlay() {
		Moment m = moment;
		int numLikes = m.likes.length;
		String likesBtnText;
		if (numLikes == 0)
			likesBtnText = "no likes";
		else if (numLikes == 1)
			likesBtnText = numLikes + " like";
		else
			likesBtnText = numLikes + " likes";
		btnViewLikes.setText(likesBtnText);
		btnPostComment.setVisibility(View.VISIBLE);
		txtCommentInput.setVisibility(View.VISIBLE);
		txtCommentInput.setText("");
		// The input is tagged with the moment id on each mode change, but addComment reads the id
		// from moment, not from this tag.
		txtCommentInput.setTag(m.id);

		emptyCommentsLikes.setText("No Comments Yet");
		emptyCommentsLikes.setVisibility(m.comments.length == 0 ? View.VISIBLE
				: View.GONE);

		momentCommentsAdapter.setComments(m.comments);

		// The limit of three is set only when the overlay is being opened. A call while it is
		// already open keeps any limit the footer has lifted. The footer shows only for more than
		// three comments: 5 comments show it, 3 hide it.
		if (!isOverlayOpen()) {
			momentCommentsAdapter.setLimit(3);
			overlayCommentsLikes.setVisibility(View.VISIBLE);
		}
		showMoreComments
				.setVisibility(momentCommentsAdapter.getComments().size() <= 3 ? View.GONE
						: View.VISIBLE);

		// The adapter is set on every call because the same ListView is passed back and forth with
		// the likes adapter.
		momentCommentsLikesList.setAdapter(momentCommentsAdapter);

		momentCommentsAdapter.notifyDataSetChanged();
	}

	/**
	 * Likes mode: the toggle shows the comment count with the same wording (0 gives "no comments",
	 * 1 gives "1 comment", 7 gives "7 comments"). Hiding the input marks this mode for the
	 * item-click and toggle listeners. This method is reached only from the toggle inside the
	 * already open overlay, so it never opens the overlay itself.
	 */
	public void showLikesOverlay() {
		Moment m = moment;
		int numComments = m.comments.length;
		String commentsBtnText;
		if (numComments == 0)
			commentsBtnText = "no comments";
		else if (numComments == 1)
			commentsBtnText = numComments + " comment";
		else
			commentsBtnText = numComments + " comments";

		btnViewLikes.setText(commentsBtnText);

		btnPostComment.setVisibility(View.GONE);
		txtCommentInput.setVisibility(View.GONE);
		txtCommentInput.setText("");
		txtCommentInput.setTag(m.id);

		emptyCommentsLikes.setText("No Likes Yet");
		emptyCommentsLikes.setVisibility(m.likes.length == 0 ? View.VISIBLE
				: View.GONE);

		momentLikesAdapter.setLikes(m.likes);

		momentCommentsLikesList.setAdapter(momentLikesAdapter);

		momentLikesAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void addComment() {
		// Empty input is refused in place: the error appears on the field and the keyboard
		// reopens. Text made only of spaces has a nonzero length, so it is sent.
		if (txtCommentInput.getText().length() == 0) {
			txtCommentInput.setError("Comment cannot be empty");
			txtCommentInput.requestFocus();
			showKeyboard(txtCommentInput);
		} else {
			AddComment addComment = new AddComment(getApplicationContext(), "add comment");
			Moment m = moment;
			addComment.momentId = m.id;
			// The username passed to the task comes from the moment, not from the signed-in user.
			addComment.username = m.username;
			addComment.comment = txtCommentInput.getText().toString();
			AsyncTaskManager.queueTask( addComment, 0 );
		}
	}

	// =======================================================================
	// async tasks
	// =======================================================================

	public class GetMomentSingle extends WebServiceAsyncTask {

		public GetMomentSingle(WebServie ws, Context ctx, String description) {
			super(ws, ctx, description);
		}

		/**
		 * The loading indicator shown here is hidden again in onFinish.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}
		
		@Override
		public void onSuccess() {
			try {
				// Expects a body shaped {"data":{"moment":{...}}}. Any parse or view error is
				// caught below and only printed, so a bad reply does not end the activity.
				JSONObject responseJson = new JSONObject(getWebService().getResponseData() );
				moment.parseJSON(responseJson.getJSONObject("data").getJSONObject(
						"moment"));
				
				// Makes the bound views reread the whole model after parseJSON has rewritten its
				// fields.
				moment.getPresentationModelChangeSupport().refreshPresentationModel();
				// The buttons follow the moment just fetched, after a like or unlike too.
				if ( youLike(moment) ) {
					btnLike.setVisibility(View.INVISIBLE);
					txtUnlike.setVisibility(View.VISIBLE);
				} else {
					btnLike.setVisibility(View.VISIBLE);
					txtUnlike.setVisibility(View.INVISIBLE);
				}
				if (moment != null && moment.images.length > 0) {
					ImageView momentImg = (ImageView) findViewById(R.id.imgMomentsPicture);
					Log.i("Moment.updateData", moment.images[0]);
					// Loads the first image by URL with a fade-in. A moment with no images leaves
					// the view as it was.
					Ion.with(momentImg).animateLoad(R.anim.fade_in)
							.load(String.format("%s/media/%s", ChatApp.SERVER_DOMAIN, moment.images[0]));
				}
				// The author's picture is set only when the app knows the user. The last argument
				// tells whether that user is a contact or the signed-in user.
				User user = ChatApp.getApp().findUser(moment.username);
					if(user != null){
					ImageView profileImg = (ImageView) findViewById(R.id.imgProfilePic);
					ImageDownloadTask.setImage(user.photo, profileImg,ChatApp.getApp().isContactOrMe(user.username));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		public void onFinish() {
			hideLoading();
		}
	}

	/**
	 * addComment sets these fields before queueing, and doInBackground reads them off the UI
	 * thread.
	 */
	private class AddComment extends DefaultAsyncTask {
		public int momentId;
		public String username;
		public String comment;

		public AddComment(Context ctx, String description) {
			super(ctx, description);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
			hideKeyboard(txtCommentInput.getWindowToken());
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().addMomentComment( momentId, username, comment, ChatApp.getApp().getToken());
		}

		@Override
		public void onSuccess() {
			// Reloads the moment so the new comment arrives with the server's copy, then clears
			// the input.
			getMoment();
			txtCommentInput.setText("");
		}

		@Override
		public void onFinish() {
			hideLoading();
		}
	}
	
	/**
	 * momentId is private, but the enclosing activity may still set it, because this is an inner
	 * class.
	 */
	public class LikeMoment extends DefaultAsyncTask {
		private int momentId;

		public LikeMoment(Context ctx, String description) {
			super(ctx, description);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().likeMoment(momentId, ChatApp.getApp().getToken());
		}

		@Override
		public void onSuccess() {
			getMoment();
		}
	}
	
	public class UnlikeMoment extends DefaultAsyncTask {
		private int momentId;

		public UnlikeMoment(Context ctx, String description) {
			super(ctx, description);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().unlikeMoment(momentId, ChatApp.getApp().getToken());
		}

		@Override
		public void onSuccess() {
			getMoment();
		}
	}
	
	private View.OnClickListener viewContact;

	private View.OnClickListener viewCommentsLikes;

	private View.OnClickListener likeMoment;

	private View.OnClickListener unlikeMoment;

	private View.OnClickListener viewMomentPhoto;
	
	//=======================================================================
	// helpers
	//=======================================================================
	
	private boolean youLike(Moment m) {
		// Returns true when any like on the moment has the signed-in username, and false for an
		// empty likes array. The result decides whether the like button or the unlike text is
		// shown.
		for (MomentLike like : m.likes)
			if (  like.user.equals( ChatApp.getApp().getUsername() ) )
				return true;
		
		return false;
	}
}
