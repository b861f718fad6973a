/*
 * Backs a list of one user's moments, binding each Moment to a recycled row with its photo, name,
 * date, like and comment counts, and like, unlike, delete and comments controls. The constructor
 * builds five click listeners once, and every row shares them. Rows pass the moment id, or the
 * whole Moment for the photo, through view tags. Like, unlike and delete are queued as
 * high-priority background tasks that call the web service and, on success, ask the activity to
 * reload moments. Binding the last row asks the activity for more moments.
 */
package com.weltetra.chatapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.weltetra.chatapp.models.Moment;
import com.weltetra.chatapp.models.MomentLike;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UserMomentsAdapter extends BaseAdapter
{
	private MomentsActivity momentsContext;
	
	/**
	 * The list is held by reference, and getMoments hands back that same list.
	 */
	private ArrayList<Moment> moments;
	
	private OnClickListener deleteMoment;
	
	private OnClickListener viewCommentsLikes;
	
	private OnClickListener likeMoment;
	
	private OnClickListener unlikeMoment;
	
	private OnClickListener viewMomentPhoto;
	
	public UserMomentsAdapter(MomentsActivity context, ArrayList<Moment> moments)
	{
		super();
		
		this.momentsContext = context;
		
		this.moments = moments;
		
		deleteMoment = new OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{	
				// The tag holds the moment id that getView stores on the button.
				final int momentId = Integer.parseInt(v.getTag().toString());
				
				// Only Yes gets a listener. No passes null, so it just closes the dialog without
				// queuing anything.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which)
				    {
				        DeleteMoment deletemoment = new DeleteMoment(momentsContext, "delete moment: " + momentId);
				        deletemoment.moment_id = momentId;
				        AsyncTaskManager.queueTask(deletemoment, BaseAsyncTask.PRIORITY_HIGH);
				    }
				};

				new AlertDialog.Builder(momentsContext)
				.setMessage("Delete this moment?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", null)
				.show();
			}
		};
		
		viewCommentsLikes = new OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				momentsContext.showCommentsOverlay(Integer.parseInt(v.getTag().toString()));
			}
		};
		
		likeMoment = new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				int momentId = Integer.parseInt(v.getTag().toString());
				// The task gets the application context rather than the activity.
				LikeMoment likeMoment = new LikeMoment(momentsContext.getApplicationContext(), "like moment id: " + momentId);
				likeMoment.momentId = momentId;
				AsyncTaskManager.queueTask(likeMoment, BaseAsyncTask.PRIORITY_HIGH);
			}
		};
		
		unlikeMoment = new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				int momentId = Integer.parseInt(v.getTag().toString());
				UnlikeMoment unlikeMoment = new UnlikeMoment(momentsContext.getApplicationContext(), "unlike moment id: " + momentId);
				unlikeMoment.momentId = momentId;
				AsyncTaskManager.queueTask(unlikeMoment, BaseAsyncTask.PRIORITY_HIGH);
			}
		};
		
		viewMomentPhoto = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// getView clears this tag on every bind and sets it only when the moment has a
				// real first image, so taps on rows without a photo do nothing.
				if(v.getTag() != null)
				{
					Moment m = (Moment)v.getTag();
					
					if(m.images.length > 0)
					{
						// A tap on a photo that is still downloading is ignored until its bitmap
						// is in the cache.
						if(!ChatApp.getApp().getBitmaps().containsKey(m.images[0]))
						{
							return;
						}
					}
					
					Intent i = new Intent(momentsContext.getApplicationContext(), ImageViewerActivity.class);
					i.putExtra("moment_id", m.id);
					// images[0] is present here because the tag is only set when the images array
					// is non-empty.
					i.putExtra("uri", ChatApp.SERVER_DOMAIN + "/media/" + m.images[0]);
					momentsContext.startActivity(i, true);
				}
			}
		};
	}
	
	public int getCount()
	{		
		return moments.size();
	}

	public Object getItem(int pos)
	{	
		return moments.get(pos);
	}

	public long getItemId(int arg0)
	{
		return 0;
	}
	
	public List<Moment> getMoments()
	{
		return this.moments;
	}

	/**
	 * Rebinds every field and listener on each call, because a recycled row still carries the
	 * previous moment's image, tags and visibility.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		//Store the moment count
		ChatApp.getApp().setPreference("preference_moment_count", getCount());

		Moment moment = (Moment)getItem(position);
		
		final ViewHolder holder;
		
		// A new row looks up its child views once and caches them in a ViewHolder stored as the
		// row's tag.
		if(convertView == null) 
		{	
			holder = new ViewHolder();

			convertView = LayoutInflater.from(momentsContext).inflate(R.layout.single_user_moment, parent, false);
			holder.imgMomentPhoto = (ImageView) convertView.findViewById(R.id.imgMomentsPicture);
			holder.btnComment = (Button) convertView.findViewById(R.id.btnComment);
			holder.txtUnlike = (TextView) convertView.findViewById(R.id.txtUnlike);
			holder.btnLike = (Button) convertView.findViewById(R.id.btnLike);
			holder.txtMomentName = (TextView) convertView.findViewById(R.id.txtMomentsName);
			holder.txtLikes = (TextView) convertView.findViewById(R.id.txtLikes);
			holder.txtComments = (TextView) convertView.findViewById(R.id.txtComments);
			holder.txtDay = (TextView) convertView.findViewById(R.id.txtDay);
			holder.txtMonth = (TextView) convertView.findViewById(R.id.txtMonth);
			holder.commentsLikes = convertView.findViewById(R.id.commentsAndLikes);
			holder.imgLoading = (ProgressBar) convertView.findViewById(R.id.imgLoading);
			holder.btnDeleteMoment = (Button) convertView.findViewById(R.id.btnDeleteMoment);
			
			
			// The delete button is hidden at inflation when the moments belong to someone other
			// than the logged-in user.
			if(!ChatApp.getApp().getUsername().equals(this.momentsContext.user.username))
			{
				holder.btnDeleteMoment.setVisibility(View.GONE);
			}
	
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		//Cancel previous image task
		if(ImageDownloadTask.tasks.containsKey(holder.imgMomentPhoto))
		{
			// Cancels a download still bound to this ImageView so that a late result does not land
			// in a row now showing another moment.
			ImageDownloadTask.tasks.get(holder.imgMomentPhoto).cancel(true);
		}

		//recycle image of imageview
		holder.imgMomentPhoto.setTag(null);
		// Clearing the bitmap stops a recycled row from showing the previous moment's photo while
		// the new one loads.
		holder.imgMomentPhoto.setImageBitmap(null);	
		
		//Set image
		if(moment.images.length != 0 && !"null".equals(moment.images[0]))
		{
			//If the image is already in cache
			if(ChatApp.getApp().getBitmaps().containsKey(moment.images[0]))
			{
				// A cached bitmap is shown at once with no download.
				holder.imgMomentPhoto.setImageBitmap(ChatApp.getApp().getBitmaps().get(moment.images[0]));
			}
			else
			{
				//Cancel old image download task
				if(ImageDownloadTask.tasks.containsKey(holder.imgMomentPhoto))
				{
					ImageDownloadTask.tasks.get(holder.imgMomentPhoto).cancel(true);
				}
				
				//Set new image download task
				ImageDownloadTask.setImage(moment.images[0], holder.imgMomentPhoto, holder.imgLoading, position < 20);
			}
			
			//Set the holder tag to be this moment
			holder.imgMomentPhoto.setTag(moment);
			
			//Set on click listener
			holder.imgMomentPhoto.setOnClickListener(this.viewMomentPhoto);
		}
		
		//Set name of moment
		holder.txtMomentName.setText(moment.name);
		//Set date of moment
		holder.txtDay.setText(moment.date_created.get(Calendar.DAY_OF_MONTH) + "");
		// Locale.US fixes the month abbreviation to English, for example "Mar".
		holder.txtMonth.setText(moment.date_created.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US));
		
		//Set amount of likes in the moment
		int numLikes = moment.likes.length;
		// For example, 0 gives "no likes", 1 gives "1 like" and 5 gives "5 likes".
		holder.txtLikes.setText(numLikes == 0 ? "no likes" : (numLikes == 1 ? numLikes + " like" : numLikes + " likes"));
		
		//Set amount of comments in the moment
		int numComments = moment.comments.length;
		holder.txtComments.setText(numComments == 0 ? "no comments" : (numComments == 1 ? numComments + " comment" : numComments + " comments"));
		
		//Set view comments and likes listeners
		holder.commentsLikes.setTag(moment.id);
		// Each shared listener reads the moment id from the tag of the view that was tapped.
		holder.commentsLikes.setOnClickListener(this.viewCommentsLikes);
		//Set delete moment listeners
		holder.btnDeleteMoment.setTag(moment.id);
		holder.btnDeleteMoment.setOnClickListener(this.deleteMoment);
		//Set like listeners
		holder.btnLike.setTag(moment.id);
		holder.btnLike.setOnClickListener(this.likeMoment);
		//Set unlike listeners
		holder.txtUnlike.setTag(moment.id);
		holder.txtUnlike.setOnClickListener(this.unlikeMoment);
							
		//See if you liked the moment, if so, show unlike
		if(youLike(moment))
		{
			// INVISIBLE keeps each view's space in the layout, so like and unlike swap places
			// without shifting the row.
			holder.btnLike.setVisibility(View.INVISIBLE);
			holder.txtUnlike.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.btnLike.setVisibility(View.VISIBLE);
			holder.txtUnlike.setVisibility(View.INVISIBLE);
		}
		
		// With 10 moments, binding position 9 requests more. This happens every time the last row
		// is bound, not only the first time.
		if(position == getCount() - 1)
		{
			momentsContext.getMomentsExtendedSearch();
		}
		
		return convertView;
	}
	
	/**
	 * Scans the likes for one whose user equals the logged-in username and stops at the first
	 * match. An empty likes array gives false.
	 */
	private boolean youLike(Moment m)
	{
		boolean doYou = false;
		
		for(MomentLike like : m.likes)
		{
			if(like.user.equals(ChatApp.getApp().getUsername()))
			{
				doYou = true;
				break;
			}
		}
		
		return doYou;
	}
	
	/**
	 * The click listener sets momentId before queuing the task. On success, the activity reloads
	 * its moments so the like count and button update.
	 */
	public class LikeMoment extends DefaultAsyncTask
	{		
		private int momentId;
		
		public LikeMoment(Context ctx, String desc)
		{
			super(ctx, desc);
		}
		

		@Override
		protected Object doInBackground(Object... params)
		{	
			return WebService.GetService().likeMoment(momentId, ChatApp.getApp().getToken());
		}
		
		@Override
		public void onSuccess()
		{
			momentsContext.getMoments(true);
		}
	}
	
	/**
	 * Mirrors LikeMoment but calls unlikeMoment.
	 */
	public class UnlikeMoment extends DefaultAsyncTask
	{		
		private int momentId;
		
		public UnlikeMoment(Context ctx, String desc)
		{
			super(ctx, desc);
		}
		

		@Override
		protected Object doInBackground(Object... params)
		{
			return WebService.GetService().unlikeMoment(momentId, ChatApp.getApp().getToken());
		}
		
		@Override
		public void onSuccess()
		{
			momentsContext.getMoments(true);
		}
	}
	
	/**
	 * The loading indicator is shown in onPreExecute and hidden in onFinish. The server call made
	 * is blockMoment.
	 */
	private class DeleteMoment extends DefaultAsyncTask
	{		
		private int moment_id;

		public DeleteMoment(Context ctx, String desc)
		{
			super(ctx, desc);
		}		
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// super.onPreExecute runs first so the base task's setup happens before the loading
			// indicator appears.
			UserMomentsAdapter.this.momentsContext.showLoading();
		}
		

		@Override
		protected Object doInBackground(Object... params)
		{
			return WebService.GetService().blockMoment(moment_id, ChatApp.getApp().getToken());
		}
		
		@Override
		public void onSuccess()
		{
			Toast.makeText(UserMomentsAdapter.this.momentsContext, "Moment successfully deleted.", Toast.LENGTH_SHORT).show();
			// The moments map is keyed by id, so this removes the moment with that id.
			ChatApp.getApp().getMoments().remove(Integer.valueOf(moment_id));
			
			// The fragment's search and the activity's list are both refreshed so the deleted
			// moment leaves both views.
			MomentsFragment.fragment.searchMoments(true);
			UserMomentsAdapter.this.momentsContext.getMoments(true);
		}
		
		@Override
		public void onFinish()
		{
			UserMomentsAdapter.this.momentsContext.hideLoading();
		}
	}
	
	/**
	 * Caches a row's child views so getView avoids repeated findViewById lookups on recycled rows.
	 */
	class ViewHolder
	{
		Button btnComment, btnLike, btnDeleteMoment;
		TextView txtUnlike, txtMomentName, txtLikes, txtComments, txtDay, txtMonth, txtYouLike;
		ImageView imgMomentPhoto;
		View commentsLikes;
		ProgressBar imgLoading;
	}
}
