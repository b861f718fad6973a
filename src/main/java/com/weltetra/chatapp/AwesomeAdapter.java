/*
 * Adapts a list of chat messages to list rows of four kinds: own messages, incoming messages, own
 * messages that failed, and a typing row. The typing row exists only while the typing flag is
 * raised. getView reuses a recycled row through its ViewHolder and first clears everything the
 * previous message may have left behind. It then fills in either text (emoticon or sticker images
 * through the two Html image getters, an animated sticker in the WebView, or linkified plain text)
 * or the first attached file (a gif in the WebView, audio with its duration, or a downloaded
 * image). A GetAudio task saves missing audio to private storage and refreshes the list, so the
 * next getView finds the file. rowPlaying marks the one row whose bubble is drawn pressed.
 */
package com.weltetra.chatapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetra.chatapp.models.Message;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;
import com.weltetra.chatapp.webservice.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class AwesomeAdapter extends BaseAdapter {

	/**
	 * ListView uses these ids as indexes into its recycler, so they must stay within 0 to
	 * TYPE_MAX_COUNT - 1.
	 */
	private static final int TYPE_RIGHT = 0;
	private static final int TYPE_LEFT = 1;
	private static final int TYPE_TYPING = 2;
	private static final int TYPE_ERROR = 3;
	private static final int TYPE_MAX_COUNT = 4;

	private ChatActivity context;
	private List<Message> messages;
	/**
	 * Position of the row whose bubble is shown pressed, or -1 for none. getView resets it to -1
	 * when reading an audio file fails.
	 */
	public int rowPlaying;
	/**
	 * Opens the contact details for the username stored in the clicked avatar's tag, which getView
	 * sets.
	 */
	private View.OnClickListener viewContact;
	private Html.ImageGetter emoticonGetter;
	private Html.ImageGetter stickerGetter;

	/**
	 * While true, getCount reports one extra position after the last message.
	 */
	private boolean typingFlag;

	public AwesomeAdapter(ChatActivity ctx, List<Message> messages) {
		this.context = ctx;
		this.messages = messages;
		this.rowPlaying = -1;
		this.viewContact = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context.getApplicationContext(), ContactViewDetailsActivity.class);
				i.putExtra("username", v.getTag().toString());
				context.startActivity(i, true);
			}
		};
		this.emoticonGetter = new Html.ImageGetter() {
			float scale = context.getResources().getDisplayMetrics().density;
			// Converts 26 dp to pixels, rounding to the nearest pixel: at density 2.0 this is 26 *
			// 2 + 0.5 = 52.5, truncated to 52.
			int pixels = (int) (26 * scale + 0.5f);
			@Override
			public Drawable getDrawable(String source) {
				// source is the src attribute of an img tag, which getView fills with the emoticon
				// map key itself, so the same map resolves it.
				Drawable d = context.getEmoticonsMap().get(source);
				d.setBounds(0, 0, pixels, pixels);
				return d;
			}
		};
		this.stickerGetter = new Html.ImageGetter() {
			float scale = context.getResources().getDisplayMetrics().density;
			// The width is 90 dp and the height is half again as tall; at density 2.0, pixels is
			// 180, so the bounds are 180 x 270.
			int pixels = (int) (90 * scale + 0.5f);
			@Override
			public Drawable getDrawable(String source) {
				Drawable d = context.getStickersMap().get(source);
				d.setBounds(0, 0, pixels, pixels + (pixels / 2)); //make the sticker 90 X 135 dp
				return d;
			}
		};
	}

	public List<Message> getMessages() {
		return messages;
	}

	@Override
	public int getItemViewType(int position) {
		// Only reachable when typingFlag is raised, because getCount then includes this extra
		// position.
		if (position == messages.size()) {
			return AwesomeAdapter.TYPE_TYPING;
		}

		Message message = messages.get(position);

		if (message.isMine) {
			// Failed own messages get their own type so that they are inflated from the error
			// layout and never recycled into a normal right-hand row.
			return (message.status == Message.STATUS_FAILED ? AwesomeAdapter.TYPE_ERROR : AwesomeAdapter.TYPE_RIGHT);
		} else {
			return AwesomeAdapter.TYPE_LEFT;
		}
	}

	@Override
	public int getViewTypeCount() {
		return AwesomeAdapter.TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		// For example, 5 messages give 6 rows while someone is typing.
		return (this.typingFlag ? this.messages.size() + 1 : this.messages.size());
	}

	@Override
	public Object getItem(int position) {
		return this.messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when messages are inserted before a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Message message = (Message) getItem(position);
		ViewHolder holder;

		if(convertView == null) {
			holder = new ViewHolder();

			// ListView passes back only a convertView of the same view type, so inflation by type
			// happens only when no view is recycled.
			if(this.getItemViewType(position) == AwesomeAdapter.TYPE_RIGHT) {
				convertView = LayoutInflater.from(context).inflate(R.layout.sms_row_right, parent, false);
				holder.pbSending = (ProgressBar) convertView.findViewById(R.id.sendingProgress);

			} else if (this.getItemViewType(position) == AwesomeAdapter.TYPE_LEFT) {
				convertView = LayoutInflater.from(context).inflate(R.layout.sms_row_left, parent, false);
				holder.pbSending = null;

			} else if (this.getItemViewType(position) == AwesomeAdapter.TYPE_ERROR) {
				convertView = LayoutInflater.from(context).inflate(R.layout.sms_row_error, parent, false);
				holder.pbSending = (ProgressBar) convertView.findViewById(R.id.sendingProgress);

			}

			// All the row layouts are read with the same ids, so every layout must contain these
			// views.
			holder.messageBubble = (LinearLayout) convertView.findViewById(R.id.message_bubble);
			holder.txtDuration = (TextView) convertView.findViewById(R.id.txtAudioDuration);
			holder.txtMessage = (TextView) convertView.findViewById(R.id.message_text);
			holder.txtTimestamp = (TextView) convertView.findViewById(R.id.message_timestamp);
			holder.imgAvatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.imgImage = (ImageView) convertView.findViewById(R.id.message_image);
			holder.wv = (WebView) convertView.findViewById(R.id.wv);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled row still shows the previous message, so every part is hidden or cleared
		// before the current message fills it in.
		if (holder.pbSending != null) {
			holder.pbSending.setVisibility(View.GONE);
		}

		holder.messageBubble.setPressed(false);
		holder.txtMessage.setVisibility(View.GONE);
		holder.imgImage.setVisibility(View.GONE);

		holder.imgImage.setImageDrawable(null);
		holder.wv.setVisibility(View.GONE);
		holder.txtDuration.setVisibility(View.INVISIBLE);
		holder.imgAvatar.setImageResource(R.drawable.default_avatar);
		holder.txtMessage.setText("");
		holder.imgImage.setPadding(0, 0, 0, 0);

		//cancel any pending downloads for the recycled image views so an older
		//download does not overwrite the image of this row
		if (ImageDownloadTask.tasks.containsKey(holder.imgAvatar)) {
			ImageDownloadTask.tasks.get(holder.imgAvatar).cancel(true);
		}
		if (ImageDownloadTask.tasks.containsKey(holder.imgImage)) {
			ImageDownloadTask.tasks.get(holder.imgImage).cancel(true);
		}


		// The timestamp line shows the sending or failed state instead of a time when one applies.
		if (message.status == Message.STATUS_SENDING) {
			holder.txtTimestamp.setText("sending");
			holder.pbSending.setVisibility(View.VISIBLE);
		} else if (message.status == Message.STATUS_FAILED) {
			holder.txtTimestamp.setText("failed");
		} else {
			holder.txtTimestamp.setText(Utils.formatRelativeTimestamp(message.timestamp));
		}

		if(!message.isMedia) { //default to text

			String text = message.message;
			// animation image: only a whole tag such as [stickergif_1]
			if (text.matches("\\[stickergif_\\d+\\]")) {
				int w = 105;
				ViewGroup.LayoutParams lp = holder.wv.getLayoutParams();
				// 105 dp in pixels, for example 210 at density 2.0.
				lp.width = (int) (w * context.getResources().getDisplayMetrics().density);
				holder.wv.setLayoutParams(lp);
				holder.wv.loadUrl("file:///android_asset/" + text.substring(1, text.length() - 1) + ".gif");
				holder.wv.setVisibility(View.VISIBLE);
			} else if (text.contains("smiley")) {
				// emoticon
				holder.wv.setVisibility(View.GONE);

				// replace all the instances of the emoticon with html img tags
				for (String emoticonKey : context.getEmoticonsMap().keySet()) {
					// Each key is wrapped as an img tag whose src is the key, so Html.fromHtml
					// asks emoticonGetter for its drawable.
					text = text.replace(emoticonKey, String.format("<img src='%s' />", emoticonKey));
				}

				// convert to html
				Spanned cs = Html.fromHtml(text, emoticonGetter, null);

				// set the text to the textview
				holder.txtMessage.setText(cs);
				holder.txtMessage.setVisibility(View.VISIBLE);
			} else if (text.contains("sticker")) {
				// sticker
				holder.wv.setVisibility(View.GONE);

				// replace all the instances of the sticker with html img tags
				for (String stickerKey : context.getStickersMap().keySet()) {
					text = text.replace(stickerKey, String.format("<img src='%s' />", stickerKey));
				}

				// convert to html
				Spanned cs = Html.fromHtml(text, stickerGetter, null);

				// set the text to the textview
				holder.txtMessage.setText(cs);
				holder.txtMessage.setVisibility(View.VISIBLE);
			} else {
				// normal text
				if (holder.wv != null) {
					holder.wv.setVisibility(View.GONE);
				}
				holder.txtMessage.setText(text);
				holder.txtMessage.setVisibility(View.VISIBLE);
				holder.txtMessage.setAutoLinkMask(Linkify.ALL);
			}
		} else if (message.files != null && message.files.length > 0) {
			//Lets download the filename if it is not null or empty
			String filename = message.files[0];
			System.out.println("Download file: "+ filename);

			// gif image
			if (filename.endsWith(".gif")) {
				// Gifs are not downloaded; the WebView loads them straight from the server's media
				// path.
				holder.wv.setVisibility(View.VISIBLE);
				holder.wv.loadUrl(ChatApp.SERVER_DOMAIN + "/media/" + filename);
			}

			//lets check if that is an audio file or an image file
			if(filename.endsWith(".mp4") || filename.endsWith(".3gp")) {
				// Audio is read from the app's private file store under the same name that
				// GetAudio writes to.
				File f = context.getFileStreamPath(filename);
				try {
					if (f.exists()) {
						//we have the file, so we can use MediaPlayer and get the duration of the audio
						FileInputStream fis  = context.openFileInput(filename);
						MediaPlayer mp = new MediaPlayer();
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mp.setDataSource(fis.getFD());
						mp.prepare();
						// The duration is in milliseconds; dividing by 1000 truncates to whole
						// seconds, so 12 900 ms shows as 12".
						int sec = mp.getDuration() / 1000;
						mp.release();
						fis.close();
						holder.txtDuration.setText(sec + "\"");
						holder.txtDuration.setVisibility(View.VISIBLE);
						// The bubble grows 10 px per second, capped at 250: 12 s gives 120, while
						// 30 s gives 300, which is clamped to 250. Incoming rows pad on the right
						// and the others on the left.
						int space = sec * 10 > 250 ? 250 : sec * 10;
						if (this.getItemViewType(position) == AwesomeAdapter.TYPE_LEFT) {
							holder.imgImage.setPadding(0, 0, space, 0);
						} else {
							holder.imgImage.setPadding(space, 0, 0, 0);
						}
					} else {
						//get the file
						GetAudio getAudioMessage = new GetAudio(context.getApplicationContext(), "get audio: " + filename);
						getAudioMessage.filename = filename;
						AsyncTaskManager.queueTask(getAudioMessage, BaseAsyncTask.PRIORITY_HIGH);
					}
				} catch (Exception ex) {
					// Deleting the local copy makes the next bind take the download path again.
					// Only the row marked as playing shows the toast, and playback state is
					// cleared in either case.
					f.delete();
					if (position == rowPlaying) {
						Toast.makeText(context.getApplicationContext(), "Audio not found.", Toast.LENGTH_SHORT).show();
					}
					rowPlaying = -1;
					ex.printStackTrace();
				}

				//show the voice note icon for audio messages
				holder.imgImage.setImageResource(R.drawable.bottle_receiver_voice_node);
				holder.imgImage.setVisibility(View.VISIBLE);
			}
			else {
				// Any file that is neither audio nor gif is treated as an image.
				if (!filename.endsWith(".gif")) {
					//try and look up the image
					ImageDownloadTask.setImage(filename, holder.imgImage, false);
					holder.imgImage.setVisibility(View.VISIBLE);
				}
			}
		}

		//set the avatar
		User user = ChatApp.getApp().findUser(message.fromUsername);

		// An unknown sender is passed to the app together with this adapter and keeps the default
		// avatar with no click action.
		if (user == null) {
			ChatApp.getApp().addUnknownContact(message.fromUsername, this);
			holder.imgAvatar.setOnClickListener(null);
		} else {
			ImageDownloadTask.setImage(user.photo, holder.imgAvatar, ChatApp.getApp().isContactOrMe(user.username));
			// viewContact reads this tag to know which contact to open.
			holder.imgAvatar.setTag(user.username);
			holder.imgAvatar.setOnClickListener(viewContact);
		}

		if (this.rowPlaying == position) {
			holder.messageBubble.setPressed(true);
		}

		return convertView;
	}

	/**
	 * Downloads one media file from the server into private storage under its own name, which is
	 * the name getView checks.
	 */
	public class GetAudio extends DefaultAsyncTask {

		private String filename;

		public GetAudio(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected Object doInBackground(Object... params) {

			try {
				// the url of the audio file on the server
				URL url = new URL(ChatApp.SERVER_DOMAIN + "/media/" + filename);

				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				// setup connection
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(true);
				urlConnection.connect(); // this will initiate connection

				// save the file in the app's private file store
				FileOutputStream aos = context.openFileOutput(filename, Context.MODE_PRIVATE);

				InputStream ais = urlConnection.getInputStream();

				byte[] buffer = new byte[1024];
				int bufferLength = 0; // used to store a temporary size of the buffer

				// now, read through the input buffer and write the contents
				// to the file
				while ( (bufferLength = ais.read(buffer)) > 0 ) {
					// add the data in the buffer to the file in the file output stream
					aos.write(buffer, 0, bufferLength);
				}

				aos.close();
				ais.close();
				urlConnection.disconnect();

			} catch (final Exception e) {
				// Any failure in connecting, reading or writing is reported as an unsuccessful
				// Response with no message.
				return new Response(false, null);
			}

			return new Response(true, null);
		}

		@Override
		public void onSuccess() {
			// Rebinding all rows lets the audio row find the saved file and show its duration.
			notifyDataSetChanged();
		}

		@Override
		public void onFail() {

		}

		@Override
		public void onNoResponse() {

		}
	}

	/**
	 * Only the count changes here; the list shows or drops the extra row after
	 * notifyDataSetChanged.
	 */
	public void raiseTypingFlag() {
		this.typingFlag = true;
	}

	public void lowerTypingFlag() {
		this.typingFlag = false;
	}

	/**
	 * Cached as each row's tag. pbSending stays null for incoming rows, whose layout has no
	 * progress bar.
	 */
	class ViewHolder {
		ProgressBar pbSending;
		LinearLayout messageBubble;
		TextView txtDuration;
		TextView txtMessage;
		TextView txtTimestamp;
		ImageView imgAvatar;
		ImageView imgImage;
		WebView wv;
	}
}
