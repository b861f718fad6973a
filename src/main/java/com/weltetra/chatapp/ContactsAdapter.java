/*
 * Backs a list of users with inline letter headers: a row shows a header holding the upper-cased
 * first letter of its username whenever that letter differs from the previous row's, so the list
 * should be sorted by initial. Avatars come from the ChatApp bitmap cache or from an
 * ImageDownloadTask. getPositionForSection maps a letter to the first row with that initial.
 */
package com.weltetra.chatapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

	private List<User> contactsList;
	private Context context;

	public ContactsAdapter(Context ctx, ArrayList<User> items) {
		context = ctx;
		// The given list is kept as is and returned by getContacts, so changes to it appear after
		// the adapter is told the data changed.
		contactsList = items;

	}

	@Override
	public int getCount() {
		return contactsList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<User> getContacts() {
		return contactsList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			//we assign variables to our holder so we dont need to keep going through xml
			holder = new ViewHolder();
			// inflate the layout
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(R.layout.single_user, parent, false);
			
			holder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			holder.txtUsername = (TextView) convertView.findViewById(R.id.txt_username);
			holder.cSection = (LinearLayout) convertView.findViewById(R.id.c_section);
			holder.txtCSection = (TextView) convertView.findViewById(R.id.txt_c_section);
			convertView.setTag(holder);
		
		} else {
			// reuses views
			holder = (ViewHolder) convertView.getTag();
		}

		
		User user = contactsList.get(position);
		
		// A recycled row is reset first: header hidden, default avatar set and any download still
		// bound to this ImageView cancelled, so a finished download for an earlier user cannot
		// overwrite the new avatar.
		holder.cSection.setVisibility(View.GONE);
		holder.imgAvatar.setImageResource(R.drawable.default_avatar);
		if (ImageDownloadTask.tasks.containsKey(holder.imgAvatar)) {
			ImageDownloadTask.tasks.get(holder.imgAvatar).cancel(true);
		}
		
		holder.txtUsername.setText(user.username);
		// Usernames must be non-empty, or charAt(0) throws.
		holder.txtCSection.setText(user.username.toUpperCase().charAt(0)+"");

		// For "alice", "Bob", "bill", rows 0 and 1 show A and B and row 2 shows no header.
		if (position == 0) {
			holder.cSection.setVisibility(View.VISIBLE);
		} else {
			String thisSection = user.username;
			String lastSection = contactsList.get(position - 1).username;
			if (thisSection.toUpperCase().charAt(0) != lastSection.toUpperCase().charAt(0)) {
				holder.cSection.setVisibility(View.VISIBLE);
			}

		}
		
		// A null photo or the literal "null" keeps the default avatar.
		if (user.photo != null && !user.photo.equals("null")){//has avatar
			//check Object Hashmap if it contained cached bitmap already
			if(ChatApp.getApp().getBitmaps().containsKey(user.photo)) {
				holder.imgAvatar.setImageBitmap(ChatApp.getApp().getBitmaps().get(user.photo));

			}
			else { //get from Server using Async Task
				WeakReference<ImageView> imgViewRef = new WeakReference<ImageView>(holder.imgAvatar);
				ImageDownloadTask imageDownloadTask = new ImageDownloadTask(this.context, imgViewRef, true);
				imageDownloadTask.execute(user.photo);
			}
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView imgAvatar;
		TextView txtUsername;
		TextView txtCSection;
		LinearLayout cSection;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// sectionIndex is compared as a character: '#' maps to the top, and any other returns the
		// first row whose upper-cased initial matches, so 'B' gives the index of "Bob", or -1 if
		// none matches.
		if(sectionIndex == '#')
			return 0;
		for (int i = 0; i < contactsList.size(); i++) {
			String username = contactsList.get(i).username;

			char firstChar = username.toUpperCase().charAt(0);
			if (firstChar == sectionIndex) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

}
