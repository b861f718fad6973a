/*
 * Lists nearby users for RadarFragment, each row showing avatar, username and distance. getView
 * binds a recycled row, converts the distance to kilometres unless the miles preference is set,
 * and takes the avatar from the app's bitmap map or starts an ImageDownloadTask. Binding the last
 * row asks the fragment for another page, so scrolling to the bottom loads more. The users list is
 * shared with the fragment, which fills and sorts it through getUsers.
 */
package com.weltetra.chatapp;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class RadarAdapter extends BaseAdapter {

	// List of Users
	private List<User> users;
	private RadarFragment radarFragment;
	private Context context;

	public RadarAdapter(RadarFragment fragment, List<User> users) {
		this.users = users;
		radarFragment = fragment;
		// Rows are inflated and images downloaded with the application context taken from the
		// fragment.
		context = radarFragment.getApplicationContext();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<User> getUsers() {
		return users;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(context).inflate(R.layout.single_user, parent, false);
			holder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			holder.txtUsername = (TextView) convertView.findViewById(R.id.txt_username);
			holder.txtDistance = (TextView) convertView.findViewById(R.id.txt_distance);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = users.get(position);

		// Cancels a download still bound to this recycled ImageView so it cannot put an earlier
		// user's photo on this row.
		if (ImageDownloadTask.tasks.containsKey(holder.imgAvatar)) ImageDownloadTask.tasks.get(holder.imgAvatar).cancel(true);

		holder.imgAvatar.setImageResource(R.drawable.default_avatar);
		holder.txtUsername.setText("");
		holder.txtDistance.setVisibility(View.VISIBLE);

		holder.txtUsername.setText(user.username);
		// A false preference means kilometres; distances arrive in miles. Example: 5 miles /
		// 0.62137 is about 8.05 kilometres. A negative distance shows "unknown"; dividing by a
		// positive constant keeps the sign, so the check still works after conversion.
		if (Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_distance_miles").toString()) == false) {
			// distance is stored in miles; convert only for display
			double distance = user.distance.doubleValue() / 0.62137;
			holder.txtDistance
					.setText(distance >= 0 ? (Utils.decimalFormat.format(distance) + " kilometers") : "unknown");
		} else {
			holder.txtDistance
					.setText(user.distance.doubleValue() >= 0 ? (Utils.decimalFormat.format(user.distance) + " miles") : "unknown");
		}

		// Both a Java null and the literal text "null" mean the user has no photo, leaving the
		// default avatar.
		if (user.photo != null && !user.photo.equals("null")) {
			if (ChatApp.getApp().getBitmaps().containsKey(user.photo)) {
				holder.imgAvatar.setImageBitmap(ChatApp.getApp().getBitmaps().get(user.photo));
			} else {
				// The weak reference keeps the pending task from holding the ImageView reachable
				// by itself.
				WeakReference<ImageView> reference = new WeakReference<ImageView>(holder.imgAvatar);
				new ImageDownloadTask(context, reference, ChatApp.getApp().isContactOrMe(user.username)).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, user.photo);
			}
		}

		// Binding the last row calls searchRadar(false), which requests the next page unless a
		// search is running or the fragment has marked the radar full.
		if (position == getCount() - 1) radarFragment.searchRadar(false);

		return convertView;
	}

	private class ViewHolder {
		ImageView imgAvatar;
		TextView txtUsername, txtDistance;
	}

}
