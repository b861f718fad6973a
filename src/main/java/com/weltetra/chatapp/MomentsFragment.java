/*
 * Shows the signed-in user's moments feed: a paged list of moments under a header with their
 * avatar and cover photo, plus an overlay that lists one moment's comments or likes. Each search
 * builds a GET request to moments/search from the user's filter preferences and queues a task.
 * When the task succeeds it merges the returned moments into the app-wide moment map, appends them
 * to the list adapter, caches the first page and requests unknown users. The fields page,
 * momentsWorking and momentsFull are shared by the fragment and its tasks, and keep searches from
 * overlapping or running past the last page. In the overlay, the comment box's visibility marks
 * comments or likes mode, and its tag holds the open moment's id.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetra.chatapp.models.Moment;
import com.weltetra.chatapp.models.MomentComment;
import com.weltetra.chatapp.models.MomentLike;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;
import com.weltetra.chatapp.webservice.WebService;
import com.weltetra.chatapp.webservice.WebServie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MomentsFragment extends BaseFragment {

	/**
	 * Set by the constructor, so it holds the most recently constructed instance.
	 */
	public static MomentsFragment fragment;
	private CustomListView listMoments;
	private View momentsHeader;
	private EditText txtCommentInput;
	private TextView txtUsername, txtTapHere, emptyCommentsLikes, showMoreComments;
	private View listFooterLoading, overlayCommentsLikes, showMore;
	private ImageView imgCoverPhoto, imgAvatar;
	private Button btnViewLikes, btnPostComment, btnCloseOverlay;
	private ListView momentCommentsLikesList;
	private MomentLikesAdapter momentLikesAdapter;
	private MomentCommentsAdapter momentCommentsAdapter;
	private MomentsAdapter momentsAdapter;
	/**
	 * Next page number to request: reset to 1 by a new search and advanced each time a search task
	 * is queued.
	 */
	private int page;
	/**
	 * momentsWorking is true from a task's onPreExecute to its onFinish and makes searchMoments
	 * return at once. momentsFull is set when a page comes back empty and stops further searches
	 * until a new search resets it.
	 */
	private boolean momentsWorking, momentsFull;

	public MomentsFragment() {
		super("Moments", R.layout.fragment_moments, R.layout.actionbar_top_moments, 3);
		fragment = this; 
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching starts paging afresh. The adapter is seeded from the app's moment map, in
		// Moment's own sort order, so earlier rows show before the first search returns.
		momentsWorking = false;
		momentsFull = false;
		page = 1;
		
		momentsAdapter = new MomentsAdapter(this, new ArrayList<Moment>());
		
		momentsAdapter.getMoments().addAll(ChatApp.getApp().getMoments().values());
		Collections.sort(momentsAdapter.getMoments());
	}

	@Override
	public void init(View view) {

		overlayCommentsLikes = view.findViewById(R.id.view_moment_comments_likes);
		btnCloseOverlay = (Button) overlayCommentsLikes.findViewById(R.id.btnCloseOverlay);
		momentCommentsLikesList = (ListView) view.findViewById(R.id.MomentsCommentsListView);
		btnViewLikes = (Button) view.findViewById(R.id.btnViewLikes);
		txtCommentInput = (EditText) view.findViewById(R.id.txtCommentInput);
		emptyCommentsLikes = (TextView) view.findViewById(R.id.noComments);
		btnPostComment = (Button) view.findViewById(R.id.btnPostComment);

		// The "show more" footer goes on the overlay list before any adapter is set on it, which
		// older ListView versions require.
		showMore = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_loadmore, null);
		momentCommentsLikesList.addFooterView(showMore);

		showMoreComments = (TextView) showMore.findViewById(R.id.showMoreComments);
		
		momentCommentsAdapter = new MomentCommentsAdapter(getHomeActivity());
		momentLikesAdapter = new MomentLikesAdapter(getHomeActivity());

		listMoments = (CustomListView) view.findViewById(R.id.list_moments);
		momentsHeader = LayoutInflater.from(getApplicationContext()).inflate(R.layout.moments_header, null);
		listFooterLoading = LayoutInflater.from(getApplicationContext()).inflate(R.layout.listview_footer_progress, null);

		listMoments.addHeaderView(momentsHeader);
		listMoments.addFooterView(listFooterLoading);
		listMoments.setAdapter(momentsAdapter);

		imgCoverPhoto = (ImageView) momentsHeader.findViewById(R.id.imageCoverPhoto);
		imgAvatar = (ImageView) momentsHeader.findViewById(R.id.imageUserProfilePictureMoments);
		txtTapHere = (TextView) momentsHeader.findViewById(R.id.textViewTapHere);
		txtUsername = (TextView) momentsHeader.findViewById(R.id.usernameTxt);

		txtUsername.setText(ChatApp.getApp().getUsername());

		refreshHeader();

		// list view events
		listMoments.setOnOverScroll(new Runnable() {
			// Overscrolling the moments list clears everything and reloads from page 1.
			@Override
			public void run() {
				refreshMoments();
			}
		});
		
		momentCommentsLikesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The comment box's visibility tells which adapter fills the list, so position is
			// looked up in the comments when it is visible and in the likes otherwise.
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				String username = null;
				if (txtCommentInput.getVisibility() == View.VISIBLE) {
					username = momentCommentsAdapter.getComments().get(position).user;
				} else {
					username = momentLikesAdapter.getLikes().get(position).user;
				}
				if (username != null) {
					Intent i = new Intent(getApplicationContext(), ContactViewDetailsActivity.class);
					i.putExtra("username", username);
					getHomeActivity().startActivity(i, true);
				}
			}
		});

		// overlay events
		btnCloseOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeOverlay();
			}
		});

		btnViewLikes.setOnClickListener(new View.OnClickListener() {
			// Toggles the overlay between comments and likes for the moment whose id is in the
			// comment box's tag. The button's label always names the other mode.
			@Override
			public void onClick(View v) {
				int momentId = Integer.parseInt(txtCommentInput.getTag().toString());
				if (txtCommentInput.getVisibility() == View.VISIBLE) {
					showMoreComments.setVisibility(View.GONE);
					showLikesOverlay(momentId);
					System.out.println("show likes");
				} else {
					showCommentsOverlay(momentId);
					System.out.println("show comments");
				}
			}
		});

		showMoreComments.setOnClickListener(new View.OnClickListener() {
			// Lifts the three-comment cap set when the overlay opened and hides this link, since
			// every comment is now listed.
			@Override
			public void onClick(View v) {
				showMoreComments.setVisibility(View.GONE);
				momentCommentsAdapter.removeLimit();
				momentCommentsAdapter.notifyDataSetChanged();
			}
		});

		txtCommentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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

		// profile picture click
		imgAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ContactViewDetailsActivity.class);
				i.putExtra("username", ChatApp.getApp().getUsername());
				startActivity(i, true);
			}
		});

		// cover photo click
		imgCoverPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the user's profile may not have loaded yet
				if (ChatApp.getApp().getMyUser() != null)
					viewMomentPhoto(ChatApp.getApp().getMyUser().background);
			}
		});
		imgCoverPhoto.setOnLongClickListener(new View.OnLongClickListener() {
			// Returning true consumes the long press, so the plain click handler does not also
			// open the photo viewer.
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(getHomeActivity()).setTitle("Cover Photo")
						.setMessage("Change cover photo?")
						.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(getApplicationContext(), ImageChooserActivity.class);
								// The request code identifies the cover photo pick when the result
								// returns to the home activity.
								getHomeActivity().startActivityForResult(i, HomeActivity.REQUEST_COVER_PHOTO, true);
							}
						}).setNegativeButton(getString(android.R.string.no), null).show();
				return true;
			}
		}); 

		listMoments.addOnTouchListener(new View.OnTouchListener() {
			// Any touch on the feed closes an open overlay. Returning false lets the list still
			// scroll.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isOverlayOpen()) {
					closeOverlay();
				}
				return false;
			}
		});

	}

	/**
	 * Ignores null, empty and the literal text "null". Otherwise it opens the viewer at
	 * SERVER_DOMAIN + "/media/" + file, so "a.jpg" becomes SERVER_DOMAIN/media/a.jpg.
	 */
	public void viewMomentPhoto(String file) {
		if (file != null && !file.isEmpty() && !file.equals("null")) {
			Intent i = new Intent(getApplicationContext(), ImageViewerActivity.class);
			i.putExtra("uri", ChatApp.SERVER_DOMAIN + "/media/" + file);
			startActivity(i, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// page is still 1 only if no search has been queued since attach, so coming back to the
		// fragment later does not reload.
		if (page == 1) {
			searchMoments(true);
		}

		// The header and footer added in init make a count of 2 mean no moment rows, so a search
		// still running with an empty list shows the full loading view.
		if (listMoments.getCount() == 2 && momentsWorking) {
			showLoading();
		}
	}

	@Override
	public void onHideFragment() {
		super.onHideFragment();

		closeOverlay();
	}

	public boolean isOverlayOpen() {
		return overlayCommentsLikes != null && overlayCommentsLikes.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides the keyboard using the comment box's window token before hiding the overlay.
	 */
	public void closeOverlay() {
		hideKeyboard(txtCommentInput.getWindowToken());
		overlayCommentsLikes.setVisibility(View.GONE);
	}

	/**
	 * Returns early while the user's profile is not loaded. Once a background is set, the "tap
	 * here" hint is hidden, and this method never shows it again.
	 */
	public void refreshHeader() {
		User user = ChatApp.getApp().getMyUser();
		if (user == null)
			return;

		ImageDownloadTask.setImage(user.photo, imgAvatar, true);
		ImageDownloadTask.setImage(user.background, imgCoverPhoto, true);

		if (user.background != null && user.background.length() > 0 && !user.background.equals("null")) {
			txtTapHere.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks the moment up in the app map, so the id must be present there. The likes button reads
	 * 0 as "no likes", 1 as "1 like" and 4 as "4 likes".
	 */
	public void showCommentsOverlay(int momentId) {

		Moment m = ChatApp.getApp().getMoments().get(momentId);
		int numLikes = m.likes.length;

		// show likes button
		btnViewLikes.setText(numLikes == 0 ? "no likes" : numLikes == 1 ? numLikes + " like" : numLikes + " likes");
		btnPostComment.setVisibility(View.VISIBLE);
		txtCommentInput.setVisibility(View.VISIBLE);
		txtCommentInput.setText("");
		txtCommentInput.setTag(m.id);

		emptyCommentsLikes.setText("No Comments Yet");
		emptyCommentsLikes.setVisibility(m.comments.length == 0 ? View.VISIBLE : View.GONE);

		momentCommentsAdapter.setComments(m.comments);
		// The limit of 3 is applied only when the overlay opens. A refresh while it is already
		// open keeps whatever the user expanded with "show more". With 5 comments the "show more"
		// link is shown, and with 3 it is hidden.
		if (!isOverlayOpen()) {
			momentCommentsAdapter.setLimit(3);
			overlayCommentsLikes.setVisibility(View.VISIBLE);
		}

		// check if we need to show more comments button
		showMoreComments.setVisibility(momentCommentsAdapter.getComments().size() <= 3 ? View.GONE : View.VISIBLE);

		// display comments
		momentCommentsLikesList.setAdapter(momentCommentsAdapter);
		momentCommentsAdapter.notifyDataSetChanged();

	}

	/**
	 * The likes mode hides the comment box, which is the flag the other handlers read, but still
	 * stores the moment id in its tag so the toggle button can switch back.
	 */
	public void showLikesOverlay(int momentId) {

		Moment m = ChatApp.getApp().getMoments().get(momentId);
		int numComments = m.comments.length;

		// show comments button
		btnViewLikes.setText(numComments == 0 ? "no comments" : numComments == 1 ? numComments + " comment" : numComments + " comments");
		btnPostComment.setVisibility(View.GONE);
		txtCommentInput.setVisibility(View.GONE);
		txtCommentInput.setText("");
		txtCommentInput.setTag(m.id);
		emptyCommentsLikes.setText("No Likes Yet");
		emptyCommentsLikes.setVisibility(m.likes.length == 0 ? View.VISIBLE : View.GONE);

		momentLikesAdapter.setLikes(m.likes);
		momentCommentsLikesList.setAdapter(momentLikesAdapter);
		momentLikesAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the app-wide moment map as well as the rows, so the merge that follows sees every
	 * returned moment as new.
	 */
	public void refreshMoments() {
		ChatApp.getApp().getMoments().clear();
		momentsAdapter.getMoments().clear();
		momentsAdapter.notifyDataSetChanged();
		searchMoments(true);
	}

	/**
	 * With newSearch false it only asks for the next page, and does nothing once momentsFull is
	 * set. Either way it does nothing while another search is running.
	 */
	public void searchMoments(boolean newSearch) {
		if (momentsWorking)
			return;

		if (newSearch) {
			momentsFull = false;
			page = 1;
		}

		if (!momentsFull) {

			ChatApp app = ChatApp.getApp();

			// The contacts-only preference overrides the chosen search type.
			String searchType = app.getPreference("preference_moments_filter_search_type").toString().toLowerCase();
			// "Moments From: Contacts Only" asks for contacts' moments, as the filter's "Friends" does.
			if (Boolean.parseBoolean(app.getPreference("preference_moments_filter_contacts_only").toString()))
				searchType = "friends";
			// "Nearest" maps to distance sorting and every other value maps to recent.
			String sortBy = app.getPreference("preference_moments_sort_by").toString().equals("Nearest") ? "distance" : "recent";

			// The preference must hold integer text, or Integer.parseInt throws
			// NumberFormatException.
			int maxDistance = Integer.parseInt(app.getPreference("preference_moments_max_distance").toString());
			String gender = app.getPreference("preference_moments_filter_gender").toString();

			// Requests 20 moments per page.
			WebServie ws = new WebServie().setMethod(WebServie.Method.GET)
					.setAction("moments/search")
					.addUrlQuery("token", ChatApp.getApp().getToken())
					.addUrlQuery("page", page)
					.addUrlQuery("limit", 20)
					.addUrlQuery("type", searchType)
					.addUrlQuery("sort", sortBy)
					.addUrlQuery("distance", maxDistance);

			// "Male & Female" sends no gender filter, "Male" sends m and any other value sends f.
			if(!gender.equals("Male & Female"))
				ws.addUrlQuery("equals[gender]", (gender.equals("Male")? "m" : "f"));
			
			ws.build();
			
			Log.i("MomentsFragment", ws.getURL());

			// The task reads page in its field initializer here, before the increment below, so
			// for page 1 the task asks for page 1 and the fragment moves on to 2.
			MomentsSearchNew searchTask = new MomentsSearchNew(ws, getApplicationContext(), "search moments: " + page);
			AsyncTaskManager.queueTask(searchTask, BaseAsyncTask.PRIORITY_HIGH);

			page++;
		}
	}

	/**
	 * New ids are added to the map. An id already present keeps its existing Moment object and
	 * takes the new likes and comments arrays, so other code holding that object sees the update.
	 */
	private void mergeMoments(Map<Integer, Moment> map, List<Moment> list) {
		for (int i = 0; i < list.size(); i++) {
			Moment newMoment = list.get(i);
			Moment oldMoment = map.get(newMoment.id);
			if (oldMoment == null) {
				map.put(newMoment.id, newMoment);
			} else {
				oldMoment.likes = newMoment.likes;
				oldMoment.comments = newMoment.comments;
			}
		}
	}

	private class MomentsSearchNew extends WebServiceAsyncTask {

		// The page this task asks for: the fragment's counter moves on once the task is queued.
		private int page = MomentsFragment.this.page;

		public MomentsSearchNew(WebServie ws, Context ctx, String desc) {
			super(ws, ctx, desc);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// With no rows yet the full-screen loader shows instead of the list footer. Otherwise
			// the footer spinner marks the next page loading.
			if (listMoments.getCount() == 2) {
				showLoading();
				listFooterLoading.setVisibility(View.GONE);
			} else {
				listFooterLoading.setVisibility(View.VISIBLE);
			}
			momentsWorking = true;
		}

		@Override
		public void onSuccess() {
			
			Moment[] momentsArr = Utils.getMomentsFromJSONArr(getWebService().getResponseData());
			// A null parse result ends the callback here, before super.onSuccess, leaving rows and
			// momentsFull unchanged.
			if(momentsArr == null)
				return;
			// A new search replaces the rows shown.
			if (page == 1)
				momentsAdapter.getMoments().clear();
			
			List<Moment> list = new ArrayList<Moment>(Arrays.asList(momentsArr));
			if (list.size() > 0) {
				// remove your moments from listview
				if (ChatApp.getApp().getPreference("preference_moments_sort_by").equals("Nearest")) {
					// In nearest mode the user's own moments are dropped. The i-- after a removal
					// keeps the index on the item that slid into that slot, so for [me, me, other]
					// both entries for me go and other remains.
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).username.equals(ChatApp.getApp().getUsername())) {
							list.remove(i--);
						}
					}
				}

				// merge moments into map
				Map<Integer, Moment> momentsMap = ChatApp.getApp().getMoments();
				// The map takes the merged objects, while the adapter gets the list as returned.
				// For an id already in the map, the row and the map entry are different objects.
				mergeMoments(momentsMap, list);
				// update adapter
				momentsAdapter.getMoments().addAll(list);
				momentsAdapter.notifyDataSetChanged();
				// refresh overlay
				if (overlayCommentsLikes.getVisibility() == View.VISIBLE && txtCommentInput.getVisibility() == View.VISIBLE) {
					// Re-renders the open comments overlay from the merged moment, which is how a
					// newly posted comment appears after AddComment starts a new search.
					showCommentsOverlay(Integer.parseInt(txtCommentInput.getTag().toString()));
				}

				// save moments
				if (page == 1) {
					// Only a first page replaces the cached moments and saves them, so the cache
					// holds the latest first page.
					ChatApp.getApp().getCacheMoments().clear();
					ChatApp.getApp().getCacheMoments().addAll(list);
					ChatApp.getApp().saveMoments();
				}

				// download unkown profile pictures
				HashSet<String> unknownUsers = new HashSet<String>();
				// Gathers every moment author, commenter and liker not yet known into a set, so
				// each name is requested once.
				for (int i = 0; i < list.size(); i++) {
					Moment m = list.get(i);
					if (ChatApp.getApp().findUser(m.username) == null) {
						unknownUsers.add(m.username);
					}
					for (MomentComment c : m.comments) {
						if (ChatApp.getApp().findUser(c.user) == null) {
							unknownUsers.add(c.user);
						}
					}
					for (MomentLike l : m.likes) {
						if (ChatApp.getApp().findUser(l.user) == null) {
							unknownUsers.add(l.user);
						}
					}
				}
				if (unknownUsers.size() > 0) {
					ChatApp.getApp().addUnkownContacts(unknownUsers, momentsAdapter);
				}
			} else {
				// An empty page marks the end of the feed.
				momentsFull = true;
			}
			
			super.onSuccess();
		}

		@Override
		public void onFinish() {
			hideLoading();
			listFooterLoading.setVisibility(View.GONE);
			momentsWorking = false;
			
			super.onFinish();
		}

	}
	
	private class MomentsSearch extends DefaultAsyncTask {

		private int page = -1, limit = -1, maxDistance;
		private String sortBy, searchType;

		public MomentsSearch(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (listMoments.getCount() == 2) {
				showLoading();
				listFooterLoading.setVisibility(View.GONE);
			} else {
				listFooterLoading.setVisibility(View.VISIBLE);
			}
			momentsWorking = true;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().searchMoments(ChatApp.getApp().getToken(), "", page, limit, searchType, sortBy, maxDistance);
		}

		@Override
		public void onSuccess() {
			List<Moment> list = new ArrayList<Moment>(Arrays.asList((Moment[]) response.data));
			if (list.size() > 0) {
				// remove your moments from listview
				if (ChatApp.getApp().getPreference("preference_moments_sort_by").equals("Nearest")) {
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).username.equals(ChatApp.getApp().getUsername())) {
							list.remove(i--);
						}
					}
				}

				// merge moments into map
				Map<Integer, Moment> momentsMap = ChatApp.getApp().getMoments();
				mergeMoments(momentsMap, list);
				// update adapter
				momentsAdapter.getMoments().addAll(list);
				momentsAdapter.notifyDataSetChanged();
				// refresh overlay
				if (overlayCommentsLikes.getVisibility() == View.VISIBLE && momentCommentsLikesList.getAdapter() == momentCommentsAdapter) {
					showCommentsOverlay(Integer.parseInt(txtCommentInput.getTag().toString()));
				}

				// save moments
				if (page == 1) {
					ChatApp.getApp().getCacheMoments().clear();
					ChatApp.getApp().getCacheMoments().addAll(list);
					ChatApp.getApp().saveMoments();
				}

				// download unkown profile pictures
				HashSet<String> unknownUsers = new HashSet<String>();
				for (int i = 0; i < list.size(); i++) {
					Moment m = list.get(i);
					if (ChatApp.getApp().findUser(m.username) == null) {
						unknownUsers.add(m.username);
					}
					for (MomentComment c : m.comments) {
						if (ChatApp.getApp().findUser(c.user) == null) {
							unknownUsers.add(c.user);
						}
					}
					for (MomentLike l : m.likes) {
						if (ChatApp.getApp().findUser(l.user) == null) {
							unknownUsers.add(l.user);
						}
					}
				}
				if (unknownUsers.size() > 0) {
					ChatApp.getApp().addUnkownContacts(unknownUsers, momentsAdapter);
				}
			} else {
				momentsFull = true;
			}
		}

		@Override
		public void onFinish() {
			hideLoading();
			listFooterLoading.setVisibility(View.GONE);
			momentsWorking = false;
		}

	}

	/**
	 * An empty comment shows an error on the box and refocuses it with the keyboard. Otherwise it
	 * queues an AddComment for the moment whose id is in the box's tag, passing that moment's
	 * owner as the username.
	 */
	private void addComment() {

		if (txtCommentInput.getText().length() == 0) {
			txtCommentInput.setError("Comment cannot be empty");
			txtCommentInput.requestFocus();
			showKeyboard(txtCommentInput);
		} else {

			AddComment addComment = new AddComment(getApplicationContext(), "add comment");
			Moment m = ChatApp.getApp().getMoments().get(Integer.parseInt(txtCommentInput.getTag().toString()));
			addComment.momentId = m.id;
			addComment.username = m.username;
			addComment.comment = txtCommentInput.getText().toString();

			AsyncTaskManager.queueTask(addComment, BaseAsyncTask.PRIORITY_HIGH);
		}
	}

	private class AddComment extends DefaultAsyncTask {

		public int momentId;
		public String username;
		public String comment;

		public AddComment(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
			hideKeyboard(txtCommentInput.getWindowToken());
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().addMomentComment(momentId, username, comment, ChatApp.getApp().getToken());
		}

		@Override
		public void onSuccess() {
			// After posting, it reloads from page 1 so the overlay refresh in the search task can
			// show the new comment, then clears the box.
			searchMoments(true);
			txtCommentInput.setText("");
		}

		@Override
		public void onFinish() {
			hideLoading();
		}

	}

}
