/*
 * Runs one conversation screen. It finds the chat from the launch extras: by id, by matching the
 * given participants against cached chats, or as a new local chat with id -1. It shows that chat's
 * messages through an adapter and lets the user send text, emoticons, stickers, voice clips,
 * pictures, drawings and map messages. Every outgoing message passes through prepareMessage, which
 * queues a SendMessage task; that task shows the message as sending, uploads any file, posts it,
 * and on success adopts the server's chat id and reloads history through GetMessages. Failed sends
 * are kept in chat.unsent so the user can resend or discard them. While resumed, the activity is
 * stored in GCMUtilities.foregroundChat; on pause it clears that link, calls
 * AsyncTaskManager.cancelExecuting and queues a read for the chat.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.weltetra.chatapp.gcm.GCMBroadcastReceiver;
import com.weltetra.chatapp.gcm.GCMUtilities;
import com.weltetra.chatapp.models.Chat;
import com.weltetra.chatapp.models.Message;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.Response;
import com.weltetra.chatapp.webservice.WebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class ChatActivity extends BaseActivity
{
	/**
	 * The chat on screen, shared with each SendMessage task. A new conversation keeps id -1 here
	 * until the first successful send writes the server's chat_id into this same object.
	 */
	public Chat chat;
	private GridView emoticonsGrid;
	private GridView stickersGrid;
	private View viewOptions;
	private Button btnHoldToTalk;
	private Button btnSend;
	private Button btnAudio;
	private Button btnKeyboard;
	private Button btnStickers;
	private Button btnDraw;
	private ImageButton btnEarOrPhone;
	private EditText txtMessage;
	private ListView messagesList;
	private EmoticonAdapter emoticonAdapter;
	private StickerAdapter stickerAdapter;
	/**
	 * Its list holds chat.messages followed by chat.unsent, plus any message being sent. Its
	 * rowPlaying field marks the row whose audio is playing, or -1 for none; setting it and then
	 * notifying makes the list redraw that row.
	 */
	private AwesomeAdapter messagesAdapter;
	private TextView txtUsernames;
	private TextView txtTimeLeft;
	private Animation animFadeIn;
	private Animation animFadeOut;
	private AudioManager am;
	private MediaRecorder mediaRecorder;
	/**
	 * Only one clip plays at a time: the list click listener releases this player before it
	 * creates a new one.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Non-null from the start of a countdown until stopRecord has handled it. stopRecord checks it
	 * and then sets it to null, so when the countdown has already run out, a later button release
	 * does nothing.
	 */
	private CountdownTimer audioTimer;

	/**
	 * Request codes for startActivityForResult. onActivityResult picks its branch from them, and a
	 * picked picture comes back a second time under ROTATE_PICTURE.
	 */
	private static final int SELECT_PICTURE = 0;
	private static final int ROTATE_PICTURE = 1;
	private static final int DRAW_MESSAGE = 2;
	private static final int MAP_MESSAGE = 3;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Only a re-created activity shows this toast; it displays the stored chat_id, or -1 when
		// none was saved.
		if (savedInstanceState != null)
			Toast.makeText(getApplicationContext(), savedInstanceState.getInt("chat_id", -1) + " saved", Toast.LENGTH_SHORT).show();
		
		setContentView(R.layout.activity_chat);
		
		getActionBar().setCustomView(R.layout.actionbar_top_chat);
		
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		txtUsernames = (TextView)findViewById(R.id.txt_usernames);
		txtTimeLeft = (TextView)findViewById(R.id.txt_time_left);
		messagesList = (ListView)findViewById(R.id.list_messages);
		btnAudio = (Button)findViewById(R.id.btn_audio);
		btnKeyboard = (Button)findViewById(R.id.btn_keyboard);
		btnSend = (Button)findViewById(R.id.btn_send);
		btnHoldToTalk = (Button)findViewById(R.id.btn_hold_to_talk);
		txtMessage = (EditText)findViewById(R.id.txt_message);
		emoticonsGrid = (GridView)findViewById(R.id.view_emoticons);
		stickersGrid = (GridView)findViewById(R.id.view_stickers);
		viewOptions = findViewById(R.id.view_chat_options);
		btnEarOrPhone = (ImageButton)findViewById(R.id.btn_ear_or_phone);
		btnDraw = (Button)findViewById(R.id.btn_draw_mssg);
		btnStickers = (Button)findViewById(R.id.btn_open_stickers);

		animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
		animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);

		messagesAdapter = new AwesomeAdapter(ChatActivity.this, new ArrayList<Message>());
		emoticonAdapter = new EmoticonAdapter(ChatActivity.this);
		stickerAdapter = new StickerAdapter(ChatActivity.this);

		emoticonsGrid.setAdapter(emoticonAdapter);
		stickersGrid.setAdapter(stickerAdapter);
		messagesList.setAdapter(messagesAdapter);

		final ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

		am = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);

		// The launch extras carry either a chat_id or, for a conversation opened by people, a
		// participants array of usernames.
		final Bundle data = getIntent().getExtras();

		int chat_id = data.getInt("chat_id", -1);

		String[] participants = data.getStringArray("participants");

		//get settings
		int inviteCount = Integer.parseInt(ChatApp.getApp().getPreference("preference_invite_count").toString());
		// The draw button appears only when the stored invite count is 3 or more, and the sticker
		// button only when the moment count is 5 or more. Both preferences are parsed as integers,
		// so for example an invite count of 2 hides drawing.
		btnDraw.setVisibility(inviteCount >= 3? View.VISIBLE : View.GONE);
		int momentCount = Integer.parseInt(ChatApp.getApp().getPreference("preference_moment_count").toString());
		btnStickers.setVisibility(momentCount >= 5? View.VISIBLE : View.GONE);

		try
		{
			// Without an id, the first cached chat whose hasParticipants accepts the given
			// usernames is reused. Opening a conversation with the same people twice therefore
			// lands in one chat, not a new one.
			if (chat_id == -1)
			{
				for (Entry<Integer, Chat> curChat : ChatApp.getApp().getChats().entrySet())
				{
					if (curChat.getValue().hasParticipants(participants))
					{
						//chat exists
						chat_id = curChat.getKey();

						break;
					}
				}
			}

			// A positive id loads the cached chat. Otherwise (no match, or an id of 0 or below) a
			// local chat is built with the current user plus each named participant, keyed by
			// username.
			if (chat_id > 0)
				loadChat(chat_id);
			else
			{
				chat = new Chat();
				chat.id = -1;
				chat.participants.put(ChatApp.getApp().getUsername(), ChatApp.getApp().getMyUser());

				for (String curUsername : participants)
					chat.participants.put(curUsername, ChatApp.getApp().findUser(curUsername));

				// Shows the participants other than the current user as comma-separated names:
				// Arrays.asList(...).toString() gives "[ann, bob]", and stripping the brackets
				// leaves "ann, bob".
				txtUsernames.setText(Arrays.asList(getParticipantUsernames(chat, true)).toString().replace("[", "").replace("]", ""));
			}
		}
		catch (Exception ex)
		{
			// Any failure while finding or building the chat, including a missing cache entry in
			// loadChat, sends the user to the splash screen and closes this activity.
			Intent i = new Intent(getApplicationContext(), SplashActivity.class);
			startActivity(i);

			finish();
		}

		emoticonsGrid.setOnItemClickListener(new OnItemClickListener()
		{
			// A tagged cell inserts its tag at the cursor, replacing any selection, and covers
			// those characters with the emoticon image, so the text keeps the tag while the field
			// shows the picture. An untagged cell acts as a delete key. For example, with the
			// cursor at 4 and tag ":)", the span covers 4 to 6 and the cursor ends at 6.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (v.getTag() != null)
				{
					Toast.makeText(getApplicationContext(), emoticonAdapter.getEmoticonKeys().get(position), Toast.LENGTH_SHORT).show();

					String tag = v.getTag().toString();

					Drawable d = emoticonAdapter.getEmoticonMap().get(tag);
					ImageSpan imageSpan = new ImageSpan(d);
					SpannableStringBuilder builder = new SpannableStringBuilder();

					builder.append(txtMessage.getText());

					// The start is read before setText, because setText moves the cursor;
					// setSelection then places it just after the inserted tag.
					int selStart = txtMessage.getSelectionStart();

					//change it when clicked
					builder.replace(txtMessage.getSelectionStart(), txtMessage.getSelectionEnd(), tag);
					builder.setSpan(imageSpan, selStart, selStart + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					txtMessage.setText(builder);
					txtMessage.setSelection(selStart + tag.length());
				}
				else
				{
					KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
					txtMessage.dispatchKeyEvent(e);
				}
			}
		});
		// Inserts stickers the same way as the emoticon grid does, using the sticker drawables.
		// Unlike insertSticker, this listener does not send the message.
		stickersGrid.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (v.getTag() != null)
				{
					Toast.makeText(getApplicationContext(), stickerAdapter.getStickerKeys().get(position), Toast.LENGTH_SHORT).show();

					String tag = v.getTag().toString();

					Drawable d = stickerAdapter.getStickerMap().get(tag);
					ImageSpan imageSpan = new ImageSpan(d);
					SpannableStringBuilder builder = new SpannableStringBuilder();

					builder.append(txtMessage.getText());

					int selStart = txtMessage.getSelectionStart();

					//change it when clicked
					builder.replace(txtMessage.getSelectionStart(), txtMessage.getSelectionEnd(), tag);
					builder.setSpan(imageSpan, selStart, selStart + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					txtMessage.setText(builder);
					txtMessage.setSelection(selStart + tag.length());
				}
				else
				{
					KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
					txtMessage.dispatchKeyEvent(e);
				}
			}
		});
		// Any editor action, such as the keyboard's send or done key, sends the field. Returning
		// false leaves the default action handling in place.
		txtMessage.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				sendTextMessage();
				return false;
			}
		});
		// The touch is passed to the field first, so the cursor still moves. While either grid is
		// open, the keyboard is hidden and the event is consumed; otherwise the options panel is
		// closed and normal handling continues.
		txtMessage.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				v.onTouchEvent(event);
				if (emoticonsGrid.getVisibility() == View.VISIBLE || stickersGrid.getVisibility() == View.VISIBLE)
				{
					hideKeyboard(txtMessage.getWindowToken());

					return true;
				}

				viewOptions.startAnimation(animFadeOut);
				viewOptions.setVisibility(View.GONE);

				return false;
			}
		});
		txtMessage.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Copy, Paste and Cut below all act on this snapshot of the text, taken when the
				// dialog opens, and not on later edits.
				final String text = txtMessage.getText().toString(); //for further use

				CharSequence selection[] = new CharSequence[] {"Copy", "Paste", "Cut"};
				AlertDialog.Builder copyDialog = new AlertDialog.Builder(ChatActivity.this);
				copyDialog.setTitle("Select an option");
				copyDialog.setItems(selection, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0) //First Option in Array is Copy
						{
							// A blank field, either empty or only spaces, is not copied and only
							// shows a toast.
							if (text.matches("[ ]+") || text.matches(""))
							{
								Toast.makeText(getBaseContext(), "Field is Empty", Toast.LENGTH_SHORT).show();
								dialog.dismiss();
							}
							else
							{
								Toast.makeText(getBaseContext(), "Copied", Toast.LENGTH_LONG).show();
								ClipData clip = ClipData.newPlainText("Text", text);
								clipboard.setPrimaryClip(clip);
								dialog.dismiss();
							}
						}
						else if(which == 1)
						{
							// Paste appends the clipboard text to the end of the snapshot instead
							// of inserting it at the cursor.
							txtMessage.setText(text + clipboard.getText());
							Toast.makeText(getBaseContext(), "Pasted", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
						else if (which == 2)
						{
							// Cut copies like Copy does, then clears the field.
							if (text.matches("[ ]+") || text.matches(""))
							{
								Toast.makeText(getBaseContext(), "Field is Empty", Toast.LENGTH_SHORT).show();
								dialog.dismiss();
							}
							else
							{
								Toast.makeText(getBaseContext(), "Copied", Toast.LENGTH_LONG).show();
								ClipData clip = ClipData.newPlainText("Text", text);
								clipboard.setPrimaryClip(clip);
								txtMessage.setText("");
								dialog.dismiss();
							}
						}
					}
				});
				copyDialog.show();

				// Returning false leaves the event unconsumed, so the view's own long-click
				// handling still runs.
				return false;
			}
		});
		// Pressing starts a recording. Releasing stops the countdown, and its onStop finishes the
		// clip through stopRecord. If the countdown already ran out, audioTimer is null and the
		// release is ignored.
		btnHoldToTalk.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					startRecord();
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (audioTimer != null)
						audioTimer.stop();
				}

				return false;
			}
		});

		messagesList.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id)
			{
				final Message message = messagesAdapter.getMessages().get(position);
				// A media message built on this device has no text; it copies as an empty one.
				final String text = (message.message == null) ? "" : message.message; //for further use

				CharSequence selection[] = new CharSequence[] {"Copy"}; //can add more options here
				AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
				builder.setTitle("Select an option");
				builder.setItems(selection, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0) //First Option in Array is Copy
						{
							// Text made only of spaces is refused with a toast; any other text is
							// copied to the clipboard.
							if (text.matches("[ ]+"))
							{
								Toast.makeText(getBaseContext(), "Message is Empty", Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(getBaseContext(), "Copied", Toast.LENGTH_LONG).show();
								ClipData clip = ClipData.newPlainText("Text", text);
								clipboard.setPrimaryClip(clip);
							}
						}
					}
				});
				builder.show();

				return false;
			}
		});
		// A failed message of mine offers resend or discard. Any other row is treated as media,
		// and its first file's extension decides between audio playback and image or map viewing.
		messagesList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
			{
				final Message message = messagesAdapter.getMessages().get(position);

				if (message.isMine && (message.status == Message.STATUS_FAILED))
				{
					new AlertDialog.Builder(ChatActivity.this)
							.setTitle("Resend/Discard")
							.setMessage("Resend or discard message?")
							.setNegativeButton("Resend", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Resend removes the old row and unsent entry, then queues the
									// same Message object again; SendMessage.onPreExecute adds it
									// back as sending. Because no file path is passed, the upload
									// is skipped, and the post uses the text and any file name the
									// message already holds.
									messagesAdapter.getMessages().remove(message);
									chat.unsent.remove(message);
									messagesAdapter.notifyDataSetChanged();

									prepareMessage(message, null);
								}
							})
							.setPositiveButton("Discard", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									messagesAdapter.getMessages().remove(message);
									chat.unsent.remove(message);
									messagesAdapter.notifyDataSetChanged();
								}
							})
							.show();
				}
				else
				{
					try
					{
						// A text message has no files, so this throws and the catch at the end
						// only prints the stack trace.
						final String file = message.files[0];

						if ((file.endsWith(".3gp")) || (file.endsWith(".mp4")))
						{
							// The previous player is released, which also stops it.
							if (mediaPlayer != null)
							{
								mediaPlayer.release();
								mediaPlayer = null;
							}

							// Tapping the row that is playing stops it and clears rowPlaying.
							// Tapping any other row stops the current clip and starts that row's
							// clip, marking it as the playing row.
							if (messagesAdapter.rowPlaying != position)
							{
								messagesAdapter.rowPlaying = position;
								messagesAdapter.notifyDataSetChanged();

								mediaPlayer = new MediaPlayer();
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mediaPlayer.setOnErrorListener(new OnErrorListener()
								{
									@Override
									public boolean onError(MediaPlayer mp, int what, int extra)
									{
										//something wrong in player
										Toast.makeText(getApplicationContext(), "Audio not found.", Toast.LENGTH_SHORT).show();

										messagesAdapter.rowPlaying = -1;
										messagesAdapter.notifyDataSetChanged();

										// Returning false makes MediaPlayer also call the
										// completion listener, which resets rowPlaying again.
										return false;
									}
								});
								mediaPlayer.setOnCompletionListener(new OnCompletionListener()
								{
									@Override
									public void onCompletion(MediaPlayer mp)
									{
										messagesAdapter.rowPlaying = -1;
										messagesAdapter.notifyDataSetChanged();
									}
								});
								// Playback starts only once the asynchronous prepareAsync call
								// below has finished.
								mediaPlayer.setOnPreparedListener(new OnPreparedListener()
								{
									@Override
									public void onPrepared(MediaPlayer mp)
									{
										mp.start();
									}
								});

								try
								{
									// A file of that name in the app's private storage plays from
									// disk; otherwise the clip is streamed from SERVER_DOMAIN
									// followed by "/media/" and the file name.
									File f = getFileStreamPath(file);
									if (f.exists())
									{
										FileInputStream fis = openFileInput(file);

										// MediaPlayer allows the caller to close the descriptor as
										// soon as setDataSource returns, so the stream is closed
										// at once.
										mediaPlayer.setDataSource(fis.getFD());
										fis.close();
									}
									else
									{
										Uri audioUri = Uri.parse(ChatApp.SERVER_DOMAIN + "/media/" + file);

										mediaPlayer.setDataSource(getApplicationContext(), audioUri);
									}

									mediaPlayer.prepareAsync();
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
							else
							{
								messagesAdapter.rowPlaying = -1;
								messagesAdapter.notifyDataSetChanged();
							}
						}
						else if ((file.endsWith(".png")) || (file.endsWith(".jpg")) || (file.endsWith(".jpeg")))
						{
							// Text starting with "map" marks a map message and reopens the map
							// screen with the rest of the text. Other images open the image
							// viewer: received ones with moment_id 0, and my own through
							// viewImage.
							if (message.message.startsWith("map"))
							{

								mapMssg(message.message);

							} else
							{
								Log.e("Im here", message.message);

								if (!message.isMine)
								{
									Intent i = new Intent(ChatActivity.this, ImageViewerActivity.class);
									i.putExtra("moment_id", 0);
									i.putExtra("uri", ChatApp.SERVER_DOMAIN + "/media/" + file);
									startActivity(i);
									overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);

								} else
									viewImage(file);
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();

					}
				}
			}
		});

		//detect if headset or bluetooth is used
		if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn())
			viewToggleEar(btnEarOrPhone);
	}

	/**
	 * Records from the microphone as AAC in MPEG-4 into the private file test.mp4, replacing the
	 * previous clip, and starts a countdown from 29. The countdown fires its 30th tick, reaching
	 * -1, about 30 seconds after start, so a held button records at most that long before onFinish
	 * calls stopRecord.
	 */
	private void startRecord()
	{
		mediaRecorder = new MediaRecorder();

		try
		{
			FileOutputStream fos = openFileOutput("test.mp4", MODE_PRIVATE);

			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setOutputFile(fos.getFD());
			mediaRecorder.prepare();

			mediaRecorder.start();

			txtTimeLeft.setText("Time Left: 29");
			txtTimeLeft.setVisibility(View.VISIBLE);
			// Both endings, running out (onFinish) and button release (onStop), hide the label and
			// go through stopRecord, which acts only once per recording.
			audioTimer = new CountdownTimer(29)
			{
				@Override
				public void onUpdate()
				{
					txtTimeLeft.setText("Time Left: " + getCount());
				}

				@Override
				public void onFinish()
				{
					txtTimeLeft.setVisibility(View.GONE);

					stopRecord();
				}

				@Override
				public void onStop()
				{
					txtTimeLeft.setVisibility(View.GONE);

					stopRecord();
				}
			};
			audioTimer.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		btnHoldToTalk.setText("release to send");
	}

	/**
	 * Stops and frees the recorder, then measures the clip by preparing a second player on the
	 * file. Clips of at least 2 whole seconds are sent as media messages, with the file's absolute
	 * path to upload. For example, 1900 ms gives 1900 / 1000 = 1 and is rejected as too short,
	 * while 2000 ms gives 2 and is sent.
	 */
	private void stopRecord()
	{
		if (audioTimer != null)
		{
			try
			{
				mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();

				File audioFile = new File(getFilesDir() + "/test.mp4");
				Message message = new Message();
				message.isMedia = true;
				String filepath = audioFile.getAbsolutePath();
				FileInputStream fis = openFileInput("test.mp4");
				MediaPlayer mp = new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setDataSource(fis.getFD());
				mp.prepare();

				if ((mp.getDuration() / 1000) < 2)
				{
					Toast.makeText(getApplicationContext(), "Message is too short", Toast.LENGTH_SHORT).show();
				}
				else
					prepareMessage(message, filepath);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// The label and timer are reset after the try block, so they are cleared even if
			// stopping or measuring threw.
			btnHoldToTalk.setText("hold to talk");
			audioTimer = null;
		}
	}


	/**
	 * Back closes the first open panel in the order emoticons, stickers, then options. Only when
	 * none is open does it clear the foreground link and leave the screen.
	 */
	@Override
	public void onBackPressed()
	{

		if (emoticonsGrid.getVisibility() == View.VISIBLE)
		{
			emoticonsGrid.startAnimation(animFadeOut);
			emoticonsGrid.setVisibility(View.GONE);
		}
		else if (stickersGrid.getVisibility() == View.VISIBLE)
		{
			stickersGrid.startAnimation(animFadeOut);
			stickersGrid.setVisibility(View.GONE);
		}
		else if (viewOptions.getVisibility() == View.VISIBLE)
		{
			viewOptions.startAnimation(animFadeOut);
			viewOptions.setVisibility(View.GONE);
		}
		else
		{
			GCMUtilities.foregroundChat = null;

			super.onBackPressed();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The link stays set until onPause or a final back press clears it. The title is then
		// refreshed from the chat's current participants.
		GCMUtilities.foregroundChat = ChatActivity.this;

		if ((chat.id > 0) || (chat.participants != null))
			txtUsernames.setText(Arrays.asList(getParticipantUsernames(chat, true)).toString().replace("[", "").replace("]", ""));
	}

	/**
	 * On each pause, this cancels running tasks through AsyncTaskManager, stops playback, clears
	 * the foreground link, queues a read for the chat (id -1 for an unsaved one) and resets its
	 * unread count.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		AsyncTaskManager.cancelExecuting();

		if (mediaPlayer != null)
			mediaPlayer.stop();

		GCMUtilities.foregroundChat = null;

		read(chat.id);

		chat.unread = 0;

		// When the chats list fragment exists, its unread total is recounted. Otherwise the home
		// screen is started and this activity is finished.
		if (ChatsFragment.fragment != null)
			ChatsFragment.fragment.countUnread();
		else
		{
			Intent i = new Intent(getApplicationContext(), HomeActivity.class);
			startActivity(i);

			finish(true);
		}
	}

	/**
	 * Shows the cached chat at once, with sent messages before unsent ones, scrolls to the last
	 * row, then queues a history refresh and a read and cancels any notification for the chat. If
	 * no chat is cached under the id, the exception reaches onCreate's catch.
	 */
	private void loadChat(int id)
	{
		chat = ChatApp.getApp().getChats().get(id);
		messagesAdapter.getMessages().addAll(chat.messages);
		messagesAdapter.getMessages().addAll(chat.unsent);
		messagesAdapter.notifyDataSetChanged();
		messagesList.setSelection(messagesList.getCount() - 1);

		getMessages();

		txtUsernames.setText(Arrays.asList(getParticipantUsernames(chat, true)).toString().replace("[", "").replace("]", ""));

		read(chat.id);

		//cancel notification if exists
		GCMBroadcastReceiver.cancelChatNotification(id);
	}

	/**
	 * Sends clicks to their handlers by view id; ids not listed are ignored. btn_back goes through
	 * onBackPressed, so it closes open panels before leaving.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back:
				this.onBackPressed();

				break;
			case R.id.btn_chat_details:
				viewChatDetails();

				break;
			case R.id.btn_ear_or_phone:
				viewToggleEar(v);

				break;
			case R.id.btn_audio:
				audioMode();

				break;
			case R.id.btn_keyboard:
				keyboardMode();

				break;
			case R.id.btn_more:
				openMore();

				break;
			case R.id.btn_send:
				sendTextMessage();

				break;
			case R.id.btn_open_emoticons:
				openEmoticonFooter();

				break;
			case R.id.btn_open_stickers:
				openStickersFooter();

				break;
			case R.id.btn_choose_image:
				chooseImage();

				break;
			case R.id.btn_map_mssg:
				mapMssg();

				break;
			case R.id.btn_draw_mssg:
				drawMssg();

				break;
		}
	}

	/**
	 * Map results become map messages. Other successful results are drawings, GIFs or pictures; a
	 * picked picture first goes through the rotate screen and returns as ROTATE_PICTURE.
	 * Cancelling the rotate screen opens the picker again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		if(resultCode == RESULT_OK && requestCode == MAP_MESSAGE)
		{
			if(data.getStringExtra("mapPath")!= null)
			{
				String filepath = data.getStringExtra("mapPath");

				Log.e("filepath", filepath);

				Message message = new Message();

				// The "map" prefix is what the list click checks to recognise a map message;
				// mapMssg(String) later strips it, turning "map" + X back into X.
				message.message = "map" + data.getStringExtra("message");
				message.isMedia = true;
				prepareMessage(message, filepath);
			}
		}
		else if (resultCode == RESULT_OK)
		{
			String filepath = data.getStringExtra("filepath");
			System.out.println("FILEPATHHERE: " + filepath);

			// With "Rotate uploaded pictures" off, a picked image is sent as if rotated unchanged.
			if (requestCode == SELECT_PICTURE && !getSharedPreferences("User Settings", MODE_PRIVATE).getBoolean("RotatePicture", true))
				requestCode = ROTATE_PICTURE;

			// A drawing path is checked first, whatever the request code, and sends that file
			// directly.
			if (data.getStringExtra("drawingPath") != null)
			{
				filepath = data.getStringExtra("drawingPath");

				Message message = new Message();
				message.isMedia = true;
				prepareMessage(message, filepath);

			} else if (filepath.endsWith(".gif"))
			{
				// GIFs skip the rotate step and are sent as picked.
				filepath = data.getStringExtra("filepath");

				Message message = new Message();

				message.isMedia = true;
				prepareMessage(message, filepath);
			} else if (requestCode == SELECT_PICTURE)
			{
				// A picked picture is not sent yet; it goes to RotateImageActivity, and its result
				// comes back here as ROTATE_PICTURE.
				filepath = data.getStringExtra("filepath");

				Intent i = new Intent(ChatActivity.this, RotateImageActivity.class);
				i.putExtra("filepath", filepath);
				startActivityForResult(i, ROTATE_PICTURE);

				overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);
			} else if (requestCode == ROTATE_PICTURE)
			{
				// The picture returned from rotation, or a picked picture when rotation is turned
				// off, is sent as a media message.
				filepath = data.getStringExtra("filepath");

				Message message = new Message();
				message.isMedia = true;
				prepareMessage(message, filepath);
			}
		}
		else if ((resultCode == RESULT_CANCELED) && (requestCode == ROTATE_PICTURE))
			//re-pick image
			chooseImage();
	}


	/**
	 * Reopens the map screen for an existing map message: substring(3) drops the "map" prefix, so
	 * "mapXYZ" passes the location "XYZ". The screen is started for a MAP_MESSAGE result, so a map
	 * returned from it is sent as a new message.
	 */
	public void mapMssg(String messageString)
	{
		String location = messageString.substring(3);

		Intent i = new Intent(ChatActivity.this, MapMssgActivity.class);
		i.putExtra("location", location);
		startActivityForResult(i, MAP_MESSAGE, true);
		viewOptions.setVisibility(View.GONE);
	}

	/**
	 * Opens the map screen with no location and closes the options panel.
	 */
	public void mapMssg()
	{
		Intent i = new Intent(ChatActivity.this, MapMssgActivity.class);
		startActivityForResult(i, MAP_MESSAGE, true);
		viewOptions.setVisibility(View.GONE);



	}
	/**
	 * Passes the title's participant names as txtName to the drawing screen and waits for a
	 * DRAW_MESSAGE result.
	 */
	public void drawMssg()
	{
		Intent i = new Intent(ChatActivity.this, DrawMssgActivity.class);
		i.putExtra("txtName", txtUsernames.getText().toString());
		startActivityForResult(i, DRAW_MESSAGE, true);
		viewOptions.setVisibility(View.GONE);
	}

	/**
	 * Opens the image chooser for a SELECT_PICTURE result; this method also runs again when the
	 * rotate step is cancelled.
	 */
	private void chooseImage()
	{
		Intent i = new Intent(ChatActivity.this, ImageChooserActivity.class);
		startActivityForResult(i, SELECT_PICTURE, true);

		viewOptions.setVisibility(View.GONE);
	}

	/**
	 * The viewer is always given a server URL built from the file name, even for images sent from
	 * this device.
	 */
	public void viewImage(String file)
	{
		Intent i = new Intent(ChatActivity.this, ImageViewerActivity.class);
		i.putExtra("uri", ChatApp.SERVER_DOMAIN + "/media/" + file);
		startActivity(i);
		overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);
	}

	private void sendTextMessage()
	{
		// Only the length is checked, so empty text sends nothing but text of only spaces is sent.
		// The field is cleared before the task is queued; the message keeps the text read earlier.
		if (txtMessage.getText().toString().length() > 0)
		{
			Message message = new Message();
			message.message = txtMessage.getText().toString();

			hideKeyboard(txtMessage.getWindowToken());

			txtMessage.setText("");

			prepareMessage(message, null);
		}
	}

	/**
	 * Toggles the options panel. Opening it closes both grids, and each move fades in or out.
	 */
	private void openMore()
	{
		hideKeyboard(txtMessage.getWindowToken());

		if (viewOptions.getVisibility() == View.GONE)
		{
			//show
			emoticonsGrid.startAnimation(animFadeOut);
			emoticonsGrid.setVisibility(View.GONE);
			stickersGrid.startAnimation(animFadeOut);
			stickersGrid.setVisibility(View.GONE);
			viewOptions.startAnimation(animFadeIn);
			viewOptions.setVisibility(View.VISIBLE);
		}
		else
		{
			//hide
			viewOptions.startAnimation(animFadeOut);
			viewOptions.setVisibility(View.GONE);
		}
	}

	/**
	 * Selected means earpiece, in-communication mode with the speakerphone off; unselected means
	 * normal mode with the speakerphone on. Each call flips between the two states.
	 */
	private void viewToggleEar(View v)
	{
		if (v.isSelected())
		{
			//speakerphone mode
			v.setSelected(false);

			am.setMode(AudioManager.MODE_NORMAL);
			am.setSpeakerphoneOn(true);
		}
		else
		{
			//earpiece mode
			v.setSelected(true);

			am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			am.setSpeakerphoneOn(false);
		}
	}

	/**
	 * Toggles the emoticon grid after hiding the keyboard; opening it closes the options panel.
	 */
	private void openEmoticonFooter()
	{
		hideKeyboard(txtMessage.getWindowToken());

		if (emoticonsGrid.getVisibility() == View.GONE)
		{
			viewOptions.startAnimation(animFadeOut);
			viewOptions.setVisibility(View.GONE);
			emoticonsGrid.startAnimation(animFadeIn);
			emoticonsGrid.setVisibility(View.VISIBLE);
		}
		else
		{
			emoticonsGrid.startAnimation(animFadeOut);
			emoticonsGrid.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles the sticker grid after hiding the keyboard; opening it closes the options panel.
	 */
	private void openStickersFooter()
	{
		hideKeyboard(txtMessage.getWindowToken());

		if (stickersGrid.getVisibility() == View.GONE)
		{
			viewOptions.startAnimation(animFadeOut);
			viewOptions.setVisibility(View.GONE);
			stickersGrid.startAnimation(animFadeIn);
			stickersGrid.setVisibility(View.VISIBLE);
		}
		else
		{
			stickersGrid.startAnimation(animFadeOut);
			stickersGrid.setVisibility(View.GONE);
		}
	}

	private void viewChatDetails()
	{
		// An unsaved chat is put in the chats cache under -1, so the cache holds an entry for the
		// id passed to the details screen.
		if (chat.id == -1)
			//temporarily save to cache
			ChatApp.getApp().getChats().put(-1, chat);

		Intent i = new Intent(getApplicationContext(), ChatDetailsActivity.class);
		i.putExtra("chat_id", chat.id);
		startActivity(i, true);
	}

	/**
	 * Opens the same details screen keyed by a username instead of a chat id.
	 */
	public void viewContactDetails(String username)
	{
		Intent i = new Intent(getApplicationContext(), ChatDetailsActivity.class);
		i.putExtra("username", username);
		startActivity(i, true);
	}

	/**
	 * Switches the footer to voice input: it shows the hold-to-talk button in place of the text
	 * field and send button, closes any open panels and hides the keyboard.
	 */
	private void audioMode()
	{
		btnAudio.setVisibility(View.GONE);
		btnKeyboard.setVisibility(View.VISIBLE);
		btnSend.setVisibility(View.GONE);
		txtMessage.setVisibility(View.GONE);
		btnHoldToTalk.setVisibility(View.VISIBLE);

		if (viewOptions.getVisibility() == View.VISIBLE)
		{
			viewOptions.startAnimation(animFadeOut);
			viewOptions.setVisibility(View.GONE);
		}

		if (emoticonsGrid.getVisibility() == View.VISIBLE)
		{
			emoticonsGrid.startAnimation(animFadeOut);
			emoticonsGrid.setVisibility(View.GONE);
		}

		if (stickersGrid.getVisibility() == View.VISIBLE)
		{
			stickersGrid.startAnimation(animFadeOut);
			stickersGrid.setVisibility(View.GONE);
		}

		hideKeyboard(txtMessage.getWindowToken());
	}

	/**
	 * Switches back to text input and shows the keyboard on the message field.
	 */
	private void keyboardMode()
	{
		btnKeyboard.setVisibility(View.GONE);
		btnAudio.setVisibility(View.VISIBLE);
		btnHoldToTalk.setVisibility(View.GONE);
		btnSend.setVisibility(View.VISIBLE);
		txtMessage.setVisibility(View.VISIBLE);

		showKeyboard(txtMessage);
	}

	/**
	 * Does the same insertion as the emoticon grid's click listener, taking the tag from the given
	 * view, without the toast.
	 */
	public void insertEmoticon(View v)
	{
		if (v.getTag() != null)
		{
			String tag = v.getTag().toString();

			Drawable d = emoticonAdapter.getEmoticonMap().get(tag);
			ImageSpan imageSpan = new ImageSpan(d);
			SpannableStringBuilder builder = new SpannableStringBuilder();

			builder.append(txtMessage.getText());

			int selStart = txtMessage.getSelectionStart();

			//change it when clicked
			builder.replace(txtMessage.getSelectionStart(), txtMessage.getSelectionEnd(), tag);
			builder.setSpan(imageSpan, selStart, selStart + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtMessage.setText(builder);
			txtMessage.setSelection(selStart + tag.length());
		}
		else
		{
			KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			txtMessage.dispatchKeyEvent(e);
		}
	}

	public void insertSticker(View v)
	{
		if (v.getTag() != null)
		{
			String tag = v.getTag().toString();

			Drawable d = stickerAdapter.getStickerMap().get(tag);
			ImageSpan imageSpan = new ImageSpan(d);
			SpannableStringBuilder builder = new SpannableStringBuilder();

			builder.append(txtMessage.getText());

			int selStart = txtMessage.getSelectionStart();

			//change it when clicked
			builder.replace(txtMessage.getSelectionStart(), txtMessage.getSelectionEnd(), tag);
			builder.setSpan(imageSpan, selStart, selStart + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtMessage.setText(builder);
			txtMessage.setSelection(selStart + tag.length());
			// After inserting, sends the whole field at once, so any typed text goes out in one
			// message together with the sticker tag.
			sendTextMessage();

		}
		else
		{
			KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			txtMessage.dispatchKeyEvent(e);
		}
	}

	/**
	 * These expose the adapters' maps from tag to drawable, the same maps the insertion code
	 * reads.
	 */
	public Map<String, Drawable> getEmoticonsMap()
	{
		return emoticonAdapter.getEmoticonMap();
	}

	public Map<String, Drawable> getStickersMap()
	{
		return stickerAdapter.getStickerMap();
	}

	/**
	 * Queues a high-priority SendMessage. A non-null filepath is uploaded first, and the server's
	 * name for the file becomes the message's file.
	 */
	public void prepareMessage(Message message, String filepath)
	{
		// A task is dropped while one with the same description runs, so each message has its own.
		SendMessage sendMessage = new SendMessage(getApplicationContext(), "preparing message " + message.hashCode());
		sendMessage.chat = chat;
		sendMessage.message = message;
		sendMessage.filepath = filepath;

		AsyncTaskManager.queueTask(sendMessage, BaseAsyncTask.PRIORITY_HIGH);
	}

	/**
	 * Queues one high-priority task per username to add that user to the contacts.
	 */
	public void addContact(String username)
	{
		AddContact addContact = new AddContact(getApplicationContext(), "add contact: " + username);
		addContact.username = username;

		AsyncTaskManager.queueTask(addContact, BaseAsyncTask.PRIORITY_HIGH);
	}

	/**
	 * Always fetches page 1 with a limit of 20. GetMessages.onSuccess replaces the shown history
	 * with that page, so older messages beyond it are not kept.
	 */
	public void getMessages()
	{
		GetMessages getMessages = new GetMessages(getApplicationContext(), "get messages: chat id" + chat.id);
		getMessages.id = chat.id;
		getMessages.page = 1;
		getMessages.limit = 20;

		AsyncTaskManager.queueTask(getMessages, BaseAsyncTask.PRIORITY_HIGH);
	}

	/**
	 * Queues a read call for the given id, which is -1 for a chat not yet saved.
	 */
	private void read(int chat_id)
	{
		Read read = new Read(getApplicationContext(), "read chat id: " + chat_id);
		read.chatId = chat_id;

		AsyncTaskManager.queueTask(read, BaseAsyncTask.PRIORITY_HIGH);
	}

	/**
	 * Copies the participant keys in the map's iteration order and, when removeMyself is set,
	 * drops the current username. For example, keys {me, ann, bob} give [ann, bob] in map order.
	 */
	public static String[] getParticipantUsernames(Chat chat, boolean removeMyself)
	{
		List<String> usernameList = new ArrayList<String>(chat.participants.keySet());

		if (removeMyself)
			usernameList.remove(ChatApp.getApp().getUsername());

		String[] usernames = new String[usernameList.size()];
		usernameList.toArray(usernames);

		return usernames;
	}

	/**
	 * Adds one user to the contacts in the background. On success, the user found through findUser
	 * is put into the contacts map; if none is found, only the toast appears.
	 */
	private class AddContact extends DefaultAsyncTask
	{
		private String username;

		public AddContact(Context ctx, String desc)
		{
			super(ctx, desc);
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			return WebService.GetService().addContact(username, ChatApp.getApp().getToken());
		}

		@Override
		public void onSuccess()
		{
		Toast.makeText(getApplicationContext(), "Added " + username + " to contacts.", Toast.LENGTH_SHORT).show();

		User user = ChatApp.getApp().findUser(username);

		if (user != null)
			ChatApp.getApp().getContacts().put(username, user);
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it ticks on the looper of the thread that
	 * creates it, here the main thread in startRecord. Subclasses override onUpdate, onFinish and
	 * onStop.
	 */
	private class CountdownTimer extends Handler
	{
		private int count;

		public CountdownTimer(int startingCount)
		{
			count = startingCount;
		}

		/**
		 * Each tick subtracts one before onUpdate runs, so starting at 29 the first update shows
		 * 28. onFinish runs on the tick that reaches -1 instead of posting another one.
		 */
		private Runnable runnable = new Runnable()
		{
			public void run()
			{
				setCount(getCount() - 1);
				onUpdate();

				if (getCount() == -1)
					onFinish();
				else
					postDelayed(runnable, 1000);
			}
		};

		public void onUpdate()
		{ }

		public void onFinish()
		{ }

		public void onStop()
		{ }

		/**
		 * Removes any pending tick and calls onStop. After onFinish no tick is pending, but onStop
		 * still runs if stop is called.
		 */
		public void stop()
		{
			removeCallbacks(runnable);

			onStop();
		}

		public int getCount()
		{
			return count;
		}

		public void setCount(int count)
		{
			this.count = count;
		}

		/**
		 * The first tick fires one second after start.
		 */
		public void start()
		{
			postDelayed(runnable, 1000);
		}
	}

	/**
	 * Sends one message for the chat. prepareMessage sets the fields chat, message and filepath
	 * before queueing the task.
	 */
	public class SendMessage extends DefaultAsyncTask
	{
		private Chat chat;
		private Message message;
		private String filepath;

		public SendMessage(Context ctx, String desc)
		{
			super(ctx, desc);
		}

		/**
		 * Adds the message to the list as the current user's and scrolls to it; a resent message
		 * is added back here after its old row was removed.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			message.fromUsername = ChatApp.getApp().getUsername();
			message.isMine = true;
			// A message in flight is sending; onFail and onNoResponse mark it failed.
			message.status = Message.STATUS_SENDING;
			messagesAdapter.getMessages().add(message);
			messagesAdapter.notifyDataSetChanged();
			messagesList.setSelection(messagesList.getCount() - 1);
		}

		/**
		 * With a file path, uploads first and stores the returned name as files[0]; a failed
		 * upload returns its response, which may be null, and nothing is posted. The post goes to
		 * chat.id (-1 for a new chat) with every participant except the current user.
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			if (filepath != null)
			{
				Response response = WebService.GetService().uploadFile(filepath);

				if ((response != null) && (response.success))
				{
					message.files = new String[1];
					message.files[0] = response.data.toString();
				}
				else
					return response;
			}

			return WebService.GetService().addMessage(chat.id, getParticipantUsernames(chat, true), message.message, (((message.files != null) && (message.files.length > 0)) ? message.files[0] : null), ChatApp.getApp().getToken());
		}

		/**
		 * For a new chat, the chat_id in the response replaces -1 on the shared Chat, so later
		 * sends go to the real chat, and the chats list is reloaded. If that fails, the id is
		 * already set and the exception is only printed.
		 */
		@Override
		public void onSuccess()
		{
			if (chat.id < 0)
			{
				try
				{
					JSONObject messageJsonObj = new JSONObject(response.data.toString());

					//use proper id
					chat.id = messageJsonObj.getInt("chat_id");

					//get chats
					ChatsFragment.fragment.getChats(1);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// A message that failed earlier and has now gone through leaves the unsent list.
			// History is then reloaded, and any participant who is neither a contact nor me is
			// added.
			chat.unsent.remove(message);
			getMessages();

			//add participants as contacts
			for (User participant : chat.participants.values())
			{
				if (!ChatApp.getApp().isContactOrMe(participant.username))
					addContact(participant.username);
			}
		}

		/**
		 * The row is already in the adapter from onPreExecute; marking it failed and adding it to
		 * unsent lets a tap offer resend or discard, and lets later history reloads keep it.
		 */
		@Override
		public void onFail()
		{
			//message not sent
			message.status = Message.STATUS_FAILED;

			chat.unsent.add(message);

			messagesAdapter.notifyDataSetChanged();
		}

		/**
		 * Does the base handling for a missing response, then fails the message the same way
		 * onFail does.
		 */
		@Override
		public void onNoResponse()
		{
			super.onNoResponse();

			//message not sent
			message.status = Message.STATUS_FAILED;

			chat.unsent.add(message);

			messagesAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();

			// A send cut off by onPause ends like a failed one, so it can be resent. A timeout
			// has already failed it.
			if (message.status == Message.STATUS_SENDING)
				onFail();
		}
	}

	/**
	 * Loads one page of history for a chat id. The loading indicator appears only when the list is
	 * empty and is hidden when the task finishes.
	 */
	public class GetMessages extends DefaultAsyncTask
	{
		private int id;
		private int page;
		private int limit;

		public GetMessages(Context ctx, String desc)
		{
			super(ctx, desc);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (messagesList.getCount() == 0)
				showLoading();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			return WebService.GetService().getMessageHistory(id, page, limit, ChatApp.getApp().getToken());
		}

		@Override
		public void onSuccess()
		{
			List<Message> newMessages = (List<Message>)response.data;

			if (newMessages.size() > 0)
			{
				// The server sends the newest message first; reversing puts the oldest on top, for
				// example [m3, m2, m1] becomes [m1, m2, m3].
				Collections.reverse(newMessages); //reverse the order server sent

				// The page replaces chat.messages and the adapter list, with unsent messages
				// appended after it. An empty page leaves both untouched.
				chat.messages.clear();
				chat.messages.addAll(0, newMessages);
				messagesAdapter.getMessages().clear();
				messagesAdapter.getMessages().addAll(0, newMessages);
				messagesAdapter.getMessages().addAll(chat.unsent);
				messagesAdapter.notifyDataSetChanged();

				messagesList.setSelection(messagesList.getCount() - 1);
			}
		}

		@Override
		public void onFinish()
		{
			hideLoading();
		}
	}

	/**
	 * Marks a chat as read on the server in the background.
	 */
	private class Read extends DefaultAsyncTask
	{
		private int chatId;

		public Read(Context ctx, String desc)
		{
			super(ctx, desc);
		}

		/**
		 * Returns a successful Response whatever the read call gives back, so the task reports
		 * success whenever the call does not throw.
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			WebService.GetService().read(chatId, ChatApp.getApp().getToken());

			return new Response(true, null);
		}
	}

}
