/*
 * Turns a list of Chat objects into list rows that show the participants, the last message's
 * relative time, an unread badge, a preview of the last message and an avatar. getView reuses
 * inflated rows through a ViewHolder stored in the row's tag, cancels any avatar download still
 * bound to that row's ImageView, and then fills each field through the set helpers. Text previews
 * are HTML-escaped, then emoticon codes are turned into img tags, which emoticonGetter resolves
 * against emoticonsMap, built once in the constructor. A chat whose messages list is empty asks
 * ChatsFragment.fragment to load its messages.
 */
package com.weltetra.chatapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetra.chatapp.models.Chat;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActiveChatAdapter extends BaseAdapter {
	/**
	 * Held by reference, so getChats hands out this same list and any change to it alters what the
	 * adapter reports.
	 */
	private List<Chat> activeChats;
	private Context mContext;
	private HashMap<String, Drawable> emoticonsMap;
	private Html.ImageGetter emoticonGetter;

	public ActiveChatAdapter(Context context, List<Chat> activeChatList) {
		mContext = context;
		activeChats = activeChatList;
		initEmoticons();
		emoticonGetter = new Html.ImageGetter() {
			// Converts 26 density-independent units to pixels, with 0.5 added before truncation to
			// round; at density 2.0 that is 26 * 2 + 0.5 = 52.5, giving 52 px.
			float scale = mContext.getResources().getDisplayMetrics().density;
			int pixels = (int) (26 * scale + 0.5f);

			public Drawable getDrawable(String source) {
				Drawable d = emoticonsMap.get(source);
				// Bounds are set again on every lookup, replacing the 40 x 40 set in
				// initEmoticons, so inline emoticons are drawn at the density-scaled size.
				d.setBounds(0, 0, pixels, pixels);
				return d;
			}
		};
	}

	@Override
	public int getCount() {
		return activeChats.size();
	}

	@Override
	public Object getItem(int position) {
		return activeChats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public List<Chat> getChats() {
		return activeChats;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with the parent but false for attach gives the row the parent's layout
			// params while leaving it to the list to add the view.
			convertView = LayoutInflater.from(this.mContext).inflate(
					R.layout.single_chat, parent, false);
			holder.imgAvatar = (ImageView) convertView
					.findViewById(R.id.img_avatar);
			holder.txtLastMessage = (TextView) convertView
					.findViewById(R.id.txt_last_message);
			holder.txtUsernames = (TextView) convertView
					.findViewById(R.id.txt_usernames);
			holder.txtUnread = (TextView) convertView
					.findViewById(R.id.txt_unread);
			holder.txtTimestamp = (TextView) convertView
					.findViewById(R.id.txt_timestamp);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// reset image
		holder.imgAvatar.setImageResource(R.drawable.default_avatar);

		// add chat info
		Chat chat = (Chat) getItem(position);

		// cancel the task to download the image for the view if it already
		// exists
		if (ImageDownloadTask.tasks.containsKey(holder.imgAvatar)) {
			// A recycled row may still have a download running for the chat it showed before,
			// which could overwrite this chat's avatar when it finishes.
			ImageDownloadTask.tasks.get(holder.imgAvatar).cancel(true);
		}

		// show chat info
		setUsernames(holder, chat);
		setTimestamp(holder, chat);
		setUnread(holder, chat);
		setMessage(holder, chat);
		setAvatar(holder, chat);
		// This check runs on every bind, so a chat with no messages asks for its messages each
		// time its row is drawn until some arrive.
		if (chat.messages.size() == 0) {
			ChatsFragment.fragment.getMessages(chat.id);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView imgAvatar;
		TextView txtUsernames;
		TextView txtLastMessage;
		TextView txtTimestamp;
		TextView txtUnread;
	}

	private void setUsernames(ViewHolder holder, Chat chat) {
		List<String> usernames = new ArrayList<String>(chat.participants.keySet());
		// A single participant means the chat holds only the current user; otherwise the current
		// username is removed and List.toString is stripped of brackets, so [me, ann, bob] shows
		// as "ann, bob".
		if (usernames.size() == 1) {
			holder.txtUsernames.setText("You");
		} else {
			usernames.remove(ChatApp.getApp().getUsername());
			holder.txtUsernames.setText(usernames.toString().replace("[", "")
					.replace("]", ""));
		}
	}

	private void setTimestamp(ViewHolder holder, Chat chat) {
		holder.txtTimestamp.setText(Utils
				.formatRelativeTimestamp(chat.lastMessage.timestamp));
	}

	private void setUnread(ViewHolder holder, Chat chat) {
		if (chat.unread > 0) {
			// Counts above 99 are capped in the badge, so 150 shows as "99+".
			holder.txtUnread.setText(chat.unread > 99 ? "99+"
					: chat.unread + "");
			holder.txtUnread.setVisibility(View.VISIBLE);
		} else {
			holder.txtUnread.setVisibility(View.GONE);
		}
	}

	private void setMessage(ViewHolder holder, Chat chat) {
		if (!chat.lastMessage.isMedia) {
			// escape the message so only emoticon images are rendered as HTML
			String text = TextUtils.htmlEncode(chat.lastMessage.message);
			// htmlEncode leaves square brackets alone, so codes survive escaping; "hi [smiley01]"
			// becomes "hi <img src='[smiley01]' />", and Html.fromHtml later passes "[smiley01]"
			// to emoticonGetter as the source.
			for (String emoticonKey : emoticonsMap.keySet()) {
				text = text.replace(emoticonKey, String.format(
						"<img src='%s' />", emoticonKey));
			}
			Spanned cs = Html.fromHtml(text, this.emoticonGetter, null);
			holder.txtLastMessage.setText(cs);
		} else {
			// Media previews read only the first file, so files must hold at least one entry;
			// names ending in .mp4 or .3gp are labelled audio and every other name image.
			String file = chat.lastMessage.files[0];
			holder.txtLastMessage.setText(file.endsWith(".mp4")
					|| file.endsWith(".3gp") ? "[audio]" : "[image]");
		}
	}

	private void setAvatar(ViewHolder holder, Chat chat) {
		User user = null;
		// With one participant the avatar is the user's own, with two it is the other person, and
		// with more it is the sender of the last message. If that sender is absent from
		// participants, user stays null and the default avatar set in getView remains.
		if (chat.participants.size() == 1) {
			user = ChatApp.getApp().getMyUser();
		} else if (chat.participants.size() == 2) {
			List<User> participantList = new ArrayList<User>(
					chat.participants.values());
			if (participantList.get(0).username.equals(ChatApp.getApp()
					.getUsername())) {
				user = participantList.get(1);
			} else {
				user = participantList.get(0);
			}
		} else if (chat.participants.size() > 2) {
			user = chat.participants.get(chat.lastMessage.fromUsername);
		}
		if (user != null) {
			// The third argument passes whether the user is a contact or the current user.
			ImageDownloadTask
					.setImage(user.photo, holder.imgAvatar, ChatApp
							.getApp().isContactOrMe(user.username));
		}

	}

	private void initEmoticons() {
		this.emoticonsMap = new HashMap<String, Drawable>();
		this.emoticonsMap.put("[smiley01]",
				mContext.getResources().getDrawable(R.drawable.smiley01));
		this.emoticonsMap.put("[smiley02]",
				mContext.getResources().getDrawable(R.drawable.smiley02));
		this.emoticonsMap.put("[smiley03]",
				mContext.getResources().getDrawable(R.drawable.smiley03));
		this.emoticonsMap.put("[smiley04]",
				mContext.getResources().getDrawable(R.drawable.smiley04));
		this.emoticonsMap.put("[smiley05]",
				mContext.getResources().getDrawable(R.drawable.smiley05));
		this.emoticonsMap.put("[smiley06]",
				mContext.getResources().getDrawable(R.drawable.smiley06));
		this.emoticonsMap.put("[smiley07]",
				mContext.getResources().getDrawable(R.drawable.smiley07));
		this.emoticonsMap.put("[smiley08]",
				mContext.getResources().getDrawable(R.drawable.smiley08));
		this.emoticonsMap.put("[smiley09]",
				mContext.getResources().getDrawable(R.drawable.smiley09));
		this.emoticonsMap.put("[smiley10]",
				mContext.getResources().getDrawable(R.drawable.smiley10));
		this.emoticonsMap.put("[smiley11]",
				mContext.getResources().getDrawable(R.drawable.smiley11));
		this.emoticonsMap.put("[smiley12]",
				mContext.getResources().getDrawable(R.drawable.smiley12));
		this.emoticonsMap.put("[smiley13]",
				mContext.getResources().getDrawable(R.drawable.smiley13));
		this.emoticonsMap.put("[smiley14]",
				mContext.getResources().getDrawable(R.drawable.smiley15));
		this.emoticonsMap.put("[smiley15]",
				mContext.getResources().getDrawable(R.drawable.smiley16));
		this.emoticonsMap.put("[smiley16]",
				mContext.getResources().getDrawable(R.drawable.smiley17));
		this.emoticonsMap.put("[smiley17]",
				mContext.getResources().getDrawable(R.drawable.smiley18));

		// These 40 x 40 bounds are the starting size; emoticonGetter resizes each drawable
		// whenever it returns one.
		for (Drawable d : this.emoticonsMap.values()) {
			d.setBounds(0, 0, 40, 40);
		}
	}
}
