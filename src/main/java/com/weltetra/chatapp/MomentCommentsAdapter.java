/*
 * Backs a list of moment comments, showing each comment's author name, its text, a relative
 * timestamp and an avatar. The number of rows shown is capped by a limit that starts at 0, so no
 * rows appear until setLimit or removeLimit is called. Avatars come from the app's bitmap cache
 * when present. Otherwise a download is started into the row's image view.
 */
package com.weltetra.chatapp;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetra.chatapp.models.MomentComment;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MomentCommentsAdapter extends BaseAdapter {

	private BaseActivity mContext;
	protected List<MomentComment> mComments;
	
	/**
	 * The row cap used by getCount; at 0 the list shows no rows.
	 */
	int count = 0;
	
	public MomentCommentsAdapter(BaseActivity ctx) {
		mContext = ctx;
		mComments = new ArrayList<MomentComment>();
	}
	
	/**
	 * The previous comments are replaced, not appended to.
	 */
	public void setComments(MomentComment[] comments) {
		mComments.clear();
        mComments.addAll(Arrays.asList(comments));
	}

    public int getMomentSize() {
        return mComments.size();
    }

    public List<MomentComment> getComments() {
        return mComments;
    }
	
	/**
	 * For example, a limit of 3 with 10 comments shows 3 rows.
	 */
	public void setLimit(int limit) {
		count = limit;
		notifyDataSetChanged();
	}
	
	public void removeLimit() {
		// Unlike setLimit, this does not call notifyDataSetChanged, so the new count shows only on
		// the adapter's next refresh.
		count = Integer.MAX_VALUE;
	}
	
	class ViewHolder {
		ImageView imgProfilePic;
		TextView txtUsername;
		TextView txtComment;
		TextView txtTimestamp;
	}
	
	@Override
	public int getCount() {
		// the limit holds over comments set later, e.g. a reload after posting one
		return Math.min(count, mComments.size());
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MomentComment comment = mComments.get(position);
		// May be null when the author is not known to the app, and then the row keeps the default
		// avatar.
		User user = ChatApp.getApp().findUser(comment.user);
		
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.single_moment_comment, parent, false);
			holder.imgProfilePic = (ImageView) convertView.findViewById(R.id.imgProfilePic);
			holder.txtUsername = (TextView) convertView.findViewById(R.id.txtUsername);
			holder.txtComment = (TextView) convertView.findViewById(R.id.txtComment);
			holder.txtTimestamp = (TextView) convertView.findViewById(R.id.txtTimestamp);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.txtUsername.setText(comment.user);
		holder.txtComment.setText(comment.comment);
		holder.txtTimestamp.setText(Utils.formatRelativeTimestamp(comment.date_created));
		// Recycled rows still hold the previous row's image, so the default avatar is restored
		// first.
		holder.imgProfilePic.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_avatar));
		holder.imgProfilePic.setTag(null);
		
		if (user != null) {
			Bitmap bm = ChatApp.getApp().getBitmaps().get(user.photo);
			if (bm != null) {
				holder.imgProfilePic.setImageBitmap(bm);
			} else {
                // Any download still pending for this recycled image view is cancelled, so an old
                // image cannot land on this row.
                if(ImageDownloadTask.tasks.containsKey(holder.imgProfilePic))
                    ImageDownloadTask.tasks.get(holder.imgProfilePic).cancel(true);

                // The last argument is true only for the first 20 positions.
                ImageDownloadTask.setImage(user.photo, holder.imgProfilePic, position < 20);
			}
		}
		
		return convertView;
	}

}
