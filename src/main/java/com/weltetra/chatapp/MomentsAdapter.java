/*
 * Binds a list of Moment objects to recycled single_moment rows, reusing each row's child views
 * through a ViewHolder kept in the row's tag. Five click listeners are built once in the
 * constructor and shared by every row, and each one reads the moment id, username or Moment that
 * getView stored in the clicked view's tag. Like and unlike clicks queue background tasks that
 * call the web service and then ask the fragment to reload its moments. Binding the last row asks
 * the fragment for more moments.
 */
package com.weltetra.chatapp;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltetra.chatapp.models.Moment;
import com.weltetra.chatapp.models.MomentLike;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;
import com.weltetra.chatapp.webservice.WebService;

import java.util.ArrayList;
import java.util.List;

public class MomentsAdapter extends BaseAdapter {


	private MomentsFragment momentsFragment;
	private Context context;
	/**
	 * The caller's list is kept by reference, not copied, and getMoments hands back this same
	 * list.
	 */
	private ArrayList<Moment> moments;

	/**
	 * Created once per adapter and reused by every row, so each listener gets its data only from
	 * the clicked view's tag.
	 */
	private OnClickListener viewCommentsLikes;
	private OnClickListener likeMoment;
	private OnClickListener unlikeMoment;

	private OnClickListener viewContact;

	private OnClickListener viewMomentPhoto;


	public MomentsAdapter(MomentsFragment fragment, ArrayList<Moment> moments) {
		this.momentsFragment = fragment;
		this.context = momentsFragment.getApplicationContext();
		this.moments = moments;


		// when the user clicks a contact's image, view their profile page
		this.viewContact = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ContactViewDetailsActivity.class);
				// The tag is the username that getView sets on the profile picture, and only for
				// users that findUser already knows.
				i.putExtra("username", v.getTag().toString());
				momentsFragment.startActivity(i, true);
			}

		};

		this.viewCommentsLikes = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the moment id that getView boxes into an Integer, so it is read back
				// through toString and parseInt.
				int momentId = Integer.parseInt(v.getTag().toString());
				momentsFragment.showCommentsOverlay(momentId);

			}

		};

		this.likeMoment = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int momentId = Integer.parseInt(v.getTag().toString());

				LikeMoment like = new LikeMoment(momentsFragment.getApplicationContext(), "like moment id: " + momentId);
				// The id is assigned after construction because the task's constructor takes only
				// a context and a description.
				like.momentId = momentId;
				AsyncTaskManager.queueTask(like, BaseAsyncTask.PRIORITY_HIGH);
			}

		};

		this.unlikeMoment = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int momentId = Integer.parseInt(v.getTag().toString());

				UnlikeMoment unlike = new UnlikeMoment(momentsFragment.getApplicationContext(), "unlike moment id: " + momentId);
				unlike.momentId = momentId;
				AsyncTaskManager.queueTask(unlike, BaseAsyncTask.PRIORITY_HIGH);
			}

		};


		this.viewMomentPhoto = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// if the overlay is open, close it on the click of the photo
				if (momentsFragment.isOverlayOpen())
					momentsFragment.closeOverlay();
				else {

					if (v.getTag() != null) {
						// getView clears this tag for every row and sets it back only when the
						// moment has an image, so clicks on rows without an image fall through and
						// do nothing.
						Moment m = (Moment) v.getTag();


						// Until the first image is in the app's bitmap cache, a click on the photo
						// is ignored.
						if (m.images.length > 0 && !ChatApp.getApp().getBitmaps().containsKey(m.images[0]))
							return;


						Intent i = new Intent(momentsFragment.getApplicationContext(), ImageViewerActivity.class);
						i.putExtra("moment_id", m.id);
						// For example, image name abc.jpg becomes SERVER_DOMAIN followed by
						// /media/abc.jpg.
						i.putExtra("uri", ChatApp.SERVER_DOMAIN+"/media/"+m.images[0]);
						momentsFragment.startActivity(i, true);
					}
				}

			}

		};
	}



	public int getCount() {
		return moments.size();
	}

	public Object getItem(int index) {
		return moments.get(index);
	}

	public long getItemId(int index) {
		return 0;
	}

	
	public List<Moment> getMoments() {
		return moments;
	}



	/**
	 * Rebinds a new or recycled row to the moment at the given index, resetting every view whose
	 * value depends on the moment. The last row triggers a load of more moments each time it is
	 * bound: with 30 moments, binding index 29 calls searchMoments(false).
	 */
	public View getView(int index, View convertView, ViewGroup parent) {


		final Moment moment = (Moment)getItem(index);

		ViewHolder holder = null;

		// if we need to inflate a new view
		if(convertView == null) {
			holder = new ViewHolder();

			// attachToRoot is false because the list adds the returned view to the parent itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.single_moment, parent, false);

			holder.imgProfilePic = (ImageView)convertView.findViewById(R.id.imgProfilePic);
			holder.imgMomentPhoto = (ImageView)convertView.findViewById(R.id.imgMomentsPicture);

			holder.btnComment = (Button)convertView.findViewById(R.id.btnComment);
			holder.txtUnlike = (TextView)convertView.findViewById(R.id.txtUnlike);
			holder.btnLike = (Button)convertView.findViewById(R.id.btnLike);
			holder.txtUsername = (TextView)convertView.findViewById(R.id.txtUsername);
			holder.txtMomentName = (TextView)convertView.findViewById(R.id.txtMomentsName);
			holder.txtLikes = (TextView)convertView.findViewById(R.id.txtLikes);
			holder.txtComments = (TextView)convertView.findViewById(R.id.txtComments);
			holder.txtAge = (TextView)convertView.findViewById(R.id.txtAge);


			holder.commentsLikes = convertView.findViewById(R.id.commentsAndLikes);

			holder.imgLoading = (ProgressBar)convertView.findViewById(R.id.imgLoading);

			// Storing the holder lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}


		// cancel loading any previous images
		if (ImageDownloadTask.tasks.containsKey(holder.imgProfilePic))
			ImageDownloadTask.tasks.get(holder.imgProfilePic).cancel(true);

		// A recycled row may still be downloading images for the moment it showed before, and
		// cancelling that download keeps the old image from landing on this moment.
		if (ImageDownloadTask.tasks.containsKey(holder.imgMomentPhoto))
			ImageDownloadTask.tasks.get(holder.imgMomentPhoto).cancel(true);



		holder.txtUsername.setText(moment.username);
		holder.txtMomentName.setText(moment.name);
		holder.txtAge.setText(Utils.formatRelativeTimestamp(moment.date_created));
		int numLikes = moment.likes.length;
		// Zero gives no likes, one gives 1 like, and three gives 3 likes. Comments follow the same
		// rule.
		holder.txtLikes.setText(numLikes == 0 ? "no likes" : numLikes == 1 ? numLikes + " like" : numLikes + " likes");
		int numComments = moment.comments.length;
		holder.txtComments.setText(numComments == 0 ? "no comments" : numComments == 1 ? numComments + " comment" : numComments + " comments");

		holder.commentsLikes.setTag(moment.id);
		holder.commentsLikes.setOnClickListener(viewCommentsLikes);

		holder.btnLike.setTag(moment.id);
		holder.btnLike.setOnClickListener(likeMoment);

		holder.txtUnlike.setTag(moment.id);
		holder.txtUnlike.setOnClickListener(unlikeMoment);


		// Both images are reset before any download starts, so a recycled row never shows the
		// previous moment's pictures.
		holder.imgProfilePic.setImageResource(R.drawable.default_avatar);
		holder.imgMomentPhoto.setTag(null);
		// reset image so "old" images don't appear when adding new ones
		holder.imgMomentPhoto.setImageBitmap(null);




		// If this moment is liked by the current user
		// Show the unlike button and hide the like button
		// Otherwise, hide the unlike button
		// and show the like button in its place

		if (youLike(moment)) {
			// INVISIBLE rather than GONE keeps the layout's space, so the two controls can swap in
			// place.
			holder.btnLike.setVisibility(Button.INVISIBLE);
			holder.txtUnlike.setVisibility(TextView.VISIBLE);
		}
		else {
			holder.btnLike.setVisibility(Button.VISIBLE);
			holder.txtUnlike.setVisibility(TextView.INVISIBLE);
		}


		// Show the moment image if there is one
		if (moment.images.length != 0 && !"null".equals(moment.images[0])) {

			// if we have already loaded the image
			if (ChatApp.getApp().getBitmaps().containsKey(moment.images[0])) {
				// Cached bitmaps are keyed by image name and shown at once, with no download.
				holder.imgMomentPhoto.setImageBitmap(ChatApp.getApp().getBitmaps().get(moment.images[0]));
			}
			else {

				// if we are already downloading the image
				if (ImageDownloadTask.tasks.containsKey(holder.imgMomentPhoto))
					ImageDownloadTask.tasks.get(holder.imgMomentPhoto).cancel(true);


				// Only rows 0 through 19 pass true as the last argument.
				ImageDownloadTask.setImage(moment.images[0], holder.imgMomentPhoto, holder.imgLoading, index < 20);
			}

			// The tag is set only on this path, and viewMomentPhoto depends on it.
			holder.imgMomentPhoto.setTag(moment);
			holder.imgMomentPhoto.setOnClickListener(viewMomentPhoto);

		}


		User user = ChatApp.getApp().findUser(moment.username);

		// If the user is not known yet, register them as an unknown contact
		if (user == null) {
			// The adapter is handed over along with the name. The avatar stays the default and its
			// click is removed, so a recycled row cannot open the previous user's profile.
			ChatApp.getApp().addUnknownContact(moment.username, this);
			holder.imgProfilePic.setOnClickListener(null);
		}
		else {
			holder.imgProfilePic.setTag(user.username);
			holder.imgProfilePic.setOnClickListener(viewContact);
			// The third argument is whether the user is a contact or the current user.
			ImageDownloadTask.setImage(user.photo, holder.imgProfilePic, ChatApp.getApp().isContactOrMe(user.username));
		}


		// if the user has just scrolled to the end of the list
		// load more moments
		if (index == getCount() - 1)
			momentsFragment.searchMoments(false);


		return convertView;
	}



	/**
	 * Holds a row's child views so that rebinding does not search the view tree again.
	 */
	class ViewHolder {
		ImageView imgProfilePic;
		ImageView imgMomentPhoto;

		Button btnComment;
		TextView txtUnlike;
		Button btnLike;
		TextView txtUsername;
		TextView txtMomentName;
		TextView txtLikes;
		TextView txtComments;
		TextView txtYouLike;
		TextView txtAge;

		ProgressBar imgLoading;

		View commentsLikes;
	}



	/**
	 * Check if the input moment is liked by the user
	 */
	private boolean youLike(Moment m) {

		// Compares each like's user with the current username and stops at the first match. An
		// empty likes array gives false.
		boolean youLike = false;

		for (MomentLike like : m.likes) {

			if (like.user.equals(ChatApp.getApp().getUsername())) {
				youLike = true;
				break;
			}
		}

		return youLike;
	}



	/**
	 * Queued by the like listener with momentId already set. The web call runs in doInBackground
	 * with the current token, and success reloads the moments.
	 */
	public class LikeMoment extends DefaultAsyncTask {

		private int momentId;

		public LikeMoment(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().likeMoment(momentId, ChatApp.getApp().getToken());
		}


		@Override
		public void onSuccess() {
			// true is passed here, whereas the end-of-list load passes false.
			momentsFragment.searchMoments(true);
		}
	}



	/**
	 * Mirrors LikeMoment but calls unlikeMoment. It is queued by the unlike listener and also
	 * reloads the moments on success.
	 */
	public class UnlikeMoment extends DefaultAsyncTask {

		private int momentId;

		public UnlikeMoment(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().unlikeMoment(momentId, ChatApp.getApp().getToken());
		}


		@Override
		public void onSuccess() {
			momentsFragment.searchMoments(true);
		}
	}


}
