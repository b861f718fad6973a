/*
 * Shows a grid of group-chat participants followed by two fixed control cells, an add cell and a
 * minus cell. getCount reports the participant count plus two, getItemViewType maps positions onto
 * those three kinds, and getView binds each recycled cell by kind. The minus cell flips
 * enableRemove and redraws, which shows a remove label on every participant except the current
 * user. Tapping that label opens an option dialog and then a yes/no confirmation before
 * ChatDetailsActivity.removeParticipant is called. The list passed to the constructor is kept by
 * reference and returned as is by getParticipants.
 */
package com.weltetra.chatapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;

import java.util.List;

public class ParticipantsGridAdapter extends BaseAdapter {
	private final static int TYPE_NORMAL = 0;
	private final static int TYPE_ADD = TYPE_NORMAL + 1;
	private final static int TYPE_MINUS = TYPE_NORMAL + 2;
	/**
	 * One past the highest type constant, so 3: the number of distinct cell kinds, exposed through
	 * getTypeMaxCount.
	 */
	private final static int TYPE_MAX_COUNT = TYPE_MINUS + 1;
	/**
	 * Each listener is built once in the constructor and shared by all cells; the data a click
	 * needs is read from the clicked view's tag.
	 */
	private OnClickListener openSelectContacts;
	private OnClickListener viewContact;
	private OnClickListener toggleRemove;
	private OnClickListener removeParticipant;
	/**
	 * When true, getView makes the remove label visible on participant cells; only
	 * toggleEnableRemove changes it.
	 */
	private boolean enableRemove;
	private List<User> participants;
	private ChatDetailsActivity mContext;

	public void toggleEnableRemove() {
		enableRemove = !enableRemove;
	}

	public List<User> getParticipants() {
		return participants;
	}

	public ParticipantsGridAdapter(ChatDetailsActivity ctx, List<User> participantList) {
		mContext = ctx;
		participants = participantList;

		openSelectContacts = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.openSelectContacts(v);
			}
		};

		viewContact = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, ContactViewDetailsActivity.class);
				// getView puts the participant's username in the avatar tag for participant cells;
				// add and minus cells clear the tag and use other listeners, so this listener
				// never sees their null tag.
				i.putExtra("username", v.getTag().toString());

				mContext.startActivity(i, true);
			}
		};

		toggleRemove = new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEnableRemove();

				// Without a redraw the flag change would not show, because label visibility is
				// only set inside getView.
				notifyDataSetChanged();
			}
		};

		removeParticipant = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label's tag holds the cell position set in getView; the User is captured
				// once so both nested dialog callbacks act on the same participant.
				final User user = participants.get((Integer) v.getTag());

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Select Option");
				CharSequence[] items = { "remove participant" };
				// Passing -1 preselects nothing; picking item 0 opens the confirmation, and the
				// first dialog is dismissed whatever was picked.
				builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							new AlertDialog.Builder(mContext).setTitle("Remove Participant")
									.setMessage("Do you want to remove " + user.username + " from group chat?")
									.setPositiveButton(mContext.getString(android.R.string.yes),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													mContext.removeParticipant(user);
												}
											}).setNegativeButton(mContext.getString(android.R.string.no), null).show();
						}

						dialog.dismiss();
					}
				}).show();
			}
		};
	}

	@Override
	public int getCount() {
		// Example: 3 participants give 5 cells, positions 0 to 2 for participants, 3 for add and 4
		// for minus.
		return participants.size() + 2;
	}

	@Override
	public int getItemViewType(int position) {
		// With 3 participants, position 3 is TYPE_ADD, 4 is TYPE_MINUS and any lower position is
		// TYPE_NORMAL.
		return position == participants.size() ? TYPE_ADD : (position == participants.size() + 1 ? TYPE_MINUS : TYPE_NORMAL);
	}

	public static int getTypeMaxCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public Object getItem(int position) {
		return participants.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mContext.getLayoutInflater().inflate(R.layout.participant_row, parent, false);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avaterImgView);
			holder.usernameTxt = (TextView) convertView.findViewById(R.id.unameTxt);
			holder.removeParticipant = (TextView) convertView.findViewById(R.id.removeParticipant);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled cell may come from a participant with a visible label or a photo, so both are
		// reset before binding whatever kind this position is.
		holder.removeParticipant.setVisibility(View.GONE);

		holder.avatar.setImageResource(R.drawable.default_avatar);

		// Cancel any download still bound to this recycled ImageView so it cannot overwrite
		// the new participant's photo, or the add or minus button.
		if (ImageDownloadTask.tasks.containsKey(holder.avatar)) ImageDownloadTask.tasks.get(holder.avatar).cancel(true);

		if (getItemViewType(position) == TYPE_NORMAL) {
			User user = participants.get(position);

			// The position stored here is what the removeParticipant listener uses to index
			// participants.
			holder.removeParticipant.setTag(position);
			holder.avatar.setTag(user.username);
			holder.avatar.setOnClickListener(viewContact);
			holder.removeParticipant.setOnClickListener(removeParticipant);
			holder.usernameTxt.setText(user.username);

			ImageDownloadTask.setImage(user.photo, holder.avatar, true);

			// The current user, matched by username against ChatApp, never gets the label, so
			// nobody can remove themselves from this grid.
			if (enableRemove == true && !user.username.equals(ChatApp.getApp().getUsername())) holder.removeParticipant
					.setVisibility(View.VISIBLE);
		} else if (getItemViewType(position) == TYPE_ADD) {
			holder.avatar.setTag(null);
			holder.avatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.roominfo_add_btn));
			holder.usernameTxt.setText("");
			holder.avatar.setOnClickListener(openSelectContacts);
		} else if (getItemViewType(position) == TYPE_MINUS) {
			holder.avatar.setTag(null);
			holder.avatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.roominfo_minus_btn));
			holder.usernameTxt.setText("");
			holder.avatar.setOnClickListener(toggleRemove);
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView avatar;
		TextView usernameTxt, removeParticipant;
	}

}
