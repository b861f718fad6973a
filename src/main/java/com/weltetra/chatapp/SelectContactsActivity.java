/*
 * Shows a checkable contact list whose source and confirm action depend on the "selectType" intent
 * extra: server-side blocked users to unblock, app contacts to add to a chat, or address-book
 * entries to invite by email or SMS. onCreate fills the adapter's list for the chosen mode. The
 * item click listener keeps selectedContacts in step with the adapter's checked flags and redraws
 * the avatar strip. The confirm button switches on the same selectType to queue unblock tasks,
 * start or return to a chat, or open a share chooser. Invites also raise a stored counter that
 * shows an unlock dialog when it reaches three.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetra.chatapp.models.Chat;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SelectContactsActivity extends BaseActivity {
    private Chat chat;
	private SelectContactsAdapter contactsAdapter;
	private ListView listContacts;
	private Button confirmSelectedBtn;
	/**
	 * Public because SelectContactsAdapter reads it to choose how each row shows its sub text and
	 * avatar.
	 */
	public int selectType;
	
	private LinearLayout selectedContactsView;
	private ImageView photoBox;
	
	public static final int TYPE_BLOCKED_USERS=1;
	public static final int TYPE_INVITE_USERS=0;
	public static final int TYPE_PHONE_CONTACTS_EMAIL=2;
	public static final int TYPE_PHONE_CONTACTS_SMS=3;
	
	/**
	 * Users in the order they were checked, kept apart from the adapter's boolean flags; the
	 * buttons, avatar strip and UnblockUser all read this list.
	 */
	private List<User> selectedContacts;
	public static final int REQUEST_INVITE=4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contacts);
		
		final ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.actionbar_top_select_contacts);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        final TextView title = (TextView) findViewById(R.id.groupchatTxt);
        listContacts = (ListView) findViewById(R.id.list_contacts);
    	confirmSelectedBtn = (Button) findViewById(R.id.confirmSelectedBtn);
        
    	
        contactsAdapter = new SelectContactsAdapter(this, new ArrayList<User>());
        listContacts.setAdapter(contactsAdapter);
        
        // getExtras is expected to be non-null here; a selectType outside the four constants
        // leaves the list empty.
        selectType = getIntent().getExtras().getInt("selectType");
        if(selectType==TYPE_BLOCKED_USERS){
        	confirmSelectedBtn.setText("Unblock");
        	title.setText("Blocked Users");
        	
        	getBlockedUsers();
        	
        }else if(selectType==TYPE_INVITE_USERS){
        	chat = ChatApp.getApp().getChats().get(getIntent().getExtras().get("chat_id"));
        	// The own username and, for an existing chat, its current participants are excluded,
        	// so only people who can still be added are listed; with no matching chat only the own
        	// username is excluded.
        	HashSet<String> participantUsernames = new HashSet<String>();
        	participantUsernames.add(ChatApp.getApp().getUsername());
        	if (chat!=null) for (String username : ChatActivity.getParticipantUsernames(chat, false)) participantUsernames.add(username);
        	for (User user : ChatApp.getApp().getContacts().values()) {
        		if (!participantUsernames.contains(user.username))contactsAdapter.getContacts().add(user);
        	}
        	// The selection array was sized when the adapter was built around an empty list, so it
        	// must be rebuilt after filling or setChecked would index past its end.
        	contactsAdapter.resetSelection();
        	Collections.sort(contactsAdapter.getContacts());
        	contactsAdapter.notifyDataSetChanged();
        }else if(selectType==TYPE_PHONE_CONTACTS_EMAIL || selectType==TYPE_PHONE_CONTACTS_SMS){
        	confirmSelectedBtn.setText("Invite");
        	title.setText("Invite by "+(selectType==TYPE_PHONE_CONTACTS_EMAIL?"Email":"SMS"));
        	// Runs the contacts query synchronously on the UI thread before the list is shown.
        	putContactsByType(contactsAdapter.getContacts(),selectType);
        	contactsAdapter.resetSelection();
        	contactsAdapter.notifyDataSetChanged();
        }
        
        
        Sidebar indexBar = (Sidebar) findViewById(R.id.sideBar);
        indexBar.setListView(listContacts);
        
        selectedContactsView = (LinearLayout) findViewById(R.id.selectedContactsView);
        photoBox =(ImageView) findViewById(R.id.photoBox);
        
        
        selectedContacts = new ArrayList<User>();
        
        listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				// Toggles the flag first, then reads it back to decide whether the row joins or
				// leaves selectedContacts.
				contactsAdapter.setChecked(position,!contactsAdapter.isChecked(position));
				if(contactsAdapter.isChecked(position)){
					selectedContacts.add(contactsAdapter.getContacts().get(position)); 
				}else{
					// Removal relies on User equality, so the same object taken from the adapter
					// list is passed.
					selectedContacts.remove(contactsAdapter.getContacts().get(position));
				}
				refreshSelected();
				contactsAdapter.notifyDataSetChanged();
			}
		});
        confirmSelectedBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!selectedContacts.isEmpty()){
					if(selectType==TYPE_BLOCKED_USERS){//unblock user
						for(User u:selectedContacts){
							// Queues one task per selected user; each task drops its own user from
							// selectedContacts on success.
							UnblockUser unblockUser = new UnblockUser(getApplicationContext(), "unblock " + u.username);
							unblockUser.username=u.username;
							AsyncTaskManager.queueTask(unblockUser, BaseAsyncTask.PRIORITY_HIGH);
						}
					} else if (selectType==TYPE_INVITE_USERS) {
						// A null chat means the extra named no known chat, so a new chat is opened
						// instead of returning the picks.
						if (chat == null) createNewChat();
						else returnResult();
					} else if(selectType==TYPE_PHONE_CONTACTS_EMAIL){//invite by email
						sendEmailInvite();
					} else if(selectType==TYPE_PHONE_CONTACTS_SMS){//invite by sms
						sendSMSInvite();
					}	
				}else{
					Toast.makeText(getApplicationContext(), "You have not selected any contact.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public void addInviteCount(int n){
		// The stored preference must render as an integer string, or parseInt throws.
		int count=Integer.parseInt(ChatApp.getApp().getPreference("preference_invite_count").toString());
		
		ChatApp.getApp().setPreference("preference_invite_count", count+n);
		// The dialog appears only when the total crosses into three or more: count 2 plus n 1
		// gives 3 and shows it, while count 3 plus n 1 does not.
		if(count<=2 && (count+n>=3)){
				new AlertDialog.Builder(this).setTitle("Draw Unlocked").setMessage(
						"Thank you for inviting 3 contacts to join ChatApp.\n"+
						"You have now unlocked the Draw feature.").setPositiveButton("Next", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								new AlertDialog.Builder(SelectContactsActivity.this).setTitle("Draw Unlocked").setMessage(
										"Go to Chat and press the + button to find the new Draw feature.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
											}
										}).show();
							}
						}).show();
		}
	}
	public void sendSMSInvite(){
		User user = ChatApp.getApp().getMyUser();String smsTo="smsto:";
		for(int i=0;i<selectedContacts.size();i++){
			// In SMS mode the email field holds the phone number; non-digits are stripped and
			// entries joined by ';', so "555-1234" and "(555) 9876" give "smsto:5551234;5559876".
			smsTo+=selectedContacts.get(i).email.replaceAll("[^\\d]", "")+(i<selectedContacts.size()-1?";":"");
		}

		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,Uri.parse(smsTo));
		System.out.println(smsTo);
		intent.putExtra("sms_body",String.format("%s has invited you to join ChatApp.\n\n"+
              "Go to http://invite-site.example and register an account and add username \"%s\" as a contact to begin using ChatApp together.\n\n"+
              "Thanks,\n\n"+
              "%s",user.name,user.username,user.name));
		 // The count is raised before the chooser opens, whether or not a message is then sent.
		 addInviteCount(selectedContacts.size());
		startActivity(Intent.createChooser(intent, "Send SMS"), true);
	}
	public void sendEmailInvite(){
		User user = ChatApp.getApp().getMyUser();

	    String[] addresses = new String[selectedContacts.size()];
	    for(int i=0;i<selectedContacts.size();i++){
	    	addresses[i]=selectedContacts.get(i).email;
	    }
	    // The mailto URI carries no address; recipients go through EXTRA_EMAIL instead.
	    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

	    intent.putExtra(android.content.Intent.EXTRA_EMAIL,addresses);
	    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("ChatApp Invitation from \"%s\"",user.name));
	    intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(
	    		String.format("<p>%s has invited you to join ChatApp.</p>"+
	                          "<p>Go to <a href=\"http://invite-site.example\">http://invite-site.example</a> and register an account and add username \"%s\" as a contact to begin using ChatApp together.</p>"+
	                          "<p>Thanks,</p><p>%s</p>", user.name,user.username,user.name)));
	    addInviteCount(selectedContacts.size());
	    startActivity(Intent.createChooser(intent, "Send Email"), true);
	}
	/**
	 * Reads ContactsContract.Data rows; Phone.NUMBER names the shared data1 column, so for email
	 * rows it yields the address. Columns are read by index in projection order, and only the
	 * first three are used.
	 */
	private void putContactsByType(List<User> list,int type){
		String nameField="";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			nameField = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
		} else {
			nameField = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
		}
		String[] projection;
		if(type==TYPE_PHONE_CONTACTS_EMAIL){
			projection = new String[]{nameField,ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
		}else{
			projection = new String[]{nameField,ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,ContactsContract.CommonDataKinds.Phone.LABEL};
		}
		String selection;
		// data1 holds the address for email rows, so match email rows shaped like an email address
		if(type==TYPE_PHONE_CONTACTS_EMAIL)selection=ContactsContract.Data.MIMETYPE + " ='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' AND "+ContactsContract.CommonDataKinds.Phone.NUMBER+" LIKE '%@%.%'";
		else selection=ContactsContract.Data.MIMETYPE + " ='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

		// Sorting by display name ignoring case keeps rows grouped by first letter for the
		// adapter's section headers.
		CursorLoader cursorLoader = new CursorLoader(getApplicationContext(), ContactsContract.Data.CONTENT_URI, projection, selection, null,nameField + " COLLATE NOCASE");

		// loadInBackground is called directly, so the query blocks the caller until the cursor is
		// ready.
		Cursor data=cursorLoader.loadInBackground();

		while(data.moveToNext()){
			User user=new User();
			user.username=data.getString(0);
			user.email=data.getString(1);
			user.photo=data.getString(2);
			// Rows lacking a name or a value are skipped.
			if(user.username==null||user.email==null)continue;
			list.add(user);
		}
		data.close();
	}
	private void createNewChat(){
		String me = ChatApp.getApp().getUsername();
		User u = ChatApp.getApp().getContacts().get(me);
		// Drops the own user if it was selected so it is not listed twice.
		selectedContacts.remove(u);
		// The own username goes at index 0, followed by the selections; two picks give an array of
		// length 3.
		String[] participants = new String[selectedContacts.size()+1];
		participants[0] = ChatApp.getApp().getUsername();
		for (int i=1; i<participants.length; i++) {
			participants[i] = selectedContacts.get(i-1).username;
		}
		
		Intent chatIntent = new Intent(this, ChatActivity.class);
    	chatIntent.putExtra("participants", participants);
    	startActivity(chatIntent, true);
    	finish();
	}
	private void returnResult(){
		Intent returnIntent = new Intent();
		String[] participants = new String[selectedContacts.size()];
		for (int i=0; i<participants.length; i++) {
			participants[i] = selectedContacts.get(i).username;
			}
		returnIntent.putExtra("selected", participants);
		setResult(RESULT_OK,returnIntent);
		finish();
		// Applied right after finish so the closing animation slides the other way.
		overridePendingTransition(R.anim.animation_slide_from_left, R.anim.animation_slide_to_right);
	}
	/**
	 * Rebuilds the whole strip on each change; each avatar copies photoBox's measured size and
	 * side padding, and photoBox is re-added last so it stays at the end.
	 */
	private void refreshSelected(){
		selectedContactsView.removeAllViews();
		for(User u:selectedContacts){
			ImageView img = new ImageView(getApplicationContext());
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(photoBox.getWidth(), photoBox.getHeight());
			img.setLayoutParams(layoutParams);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setPadding(photoBox.getPaddingLeft(), 0, photoBox.getPaddingRight(), 0);
			// Bitmaps are looked up in the app cache by the photo string; a miss shows the default
			// avatar.
			Bitmap bitmap = ChatApp.getApp().getBitmaps().get(u.photo);
			if (bitmap==null) img.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
			else img.setImageBitmap(bitmap);
			selectedContactsView.addView(img);
		}
		selectedContactsView.addView(photoBox);
	}
	/**
	 * Refills list with contacts in case-insensitive username order, leaving out the own username;
	 * if no chat matches the chat_id extra, the list is left empty.
	 */
	public void sortContacts(List<User> list, Map<String, User> contacts) {
		list.clear();
		List<String> unames = new ArrayList<String>(contacts.keySet()); 
		Collections.sort(unames, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});
		Chat c = ChatApp.getApp().getChats().get(getIntent().getExtras().getInt("chat_id"));
		
		List<String> participantsList = new ArrayList<String>();
		
		if (c!=null) {
			for (String uname : unames) {
			if (!participantsList.contains(uname))if (!uname.equals(ChatApp.getApp().getUsername()))list.add(contacts.get(uname));
		}}
	}

	
	/**
	 * Fetches the blocked users and appends them, sorted, to the adapter's list, showing a loading
	 * indicator until finished.
	 */
	public class GetBlockedUsers extends DefaultAsyncTask{
		public GetBlockedUsers(Context ctx, String desc) { super(ctx, desc); }
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}
		@Override
		protected Object doInBackground(Object... arg0) {
			return WebService.GetService().getBlockedUsers(-1, -1, ChatApp.getApp().getToken());
		}
		public void onSuccess() {
			// The response data is expected to be a User array.
			User[] usersResult = (User[]) response.data;
			contactsAdapter.getContacts().addAll(Arrays.asList(usersResult));
			Collections.sort(contactsAdapter.getContacts());
			// Selection is rebuilt because the list grew after the adapter was created.
			contactsAdapter.resetSelection();
			contactsAdapter.notifyDataSetChanged();
		}
		@Override
		public void onFinish() {
			hideLoading();
		}
	}
	private void getBlockedUsers(){
		 AsyncTaskManager.queueTask(new GetBlockedUsers(getApplicationContext(), "get blocked users"), BaseAsyncTask.PRIORITY_HIGH);
	}
	
	/**
	 * Unblocks one user; username must be set after construction and before the task is queued.
	 */
	public class UnblockUser extends DefaultAsyncTask {
		private String username;
		public UnblockUser(Context ctx, String desc) { super(ctx, desc); }
		@Override
		protected Object doInBackground(Object... arg0) {
			return WebService.GetService().unblockContact(username, ChatApp.getApp().getToken());
		}
		@Override
		public void onSuccess() {
			Toast.makeText(getApplicationContext(), username+" unblocked", Toast.LENGTH_SHORT).show();;
			// The break matters: removing inside a for-each and carrying on would throw
			// ConcurrentModificationException on the next step.
			for(User u:selectedContacts){
				if(u.username.equals(username)){
					selectedContacts.remove(u);
					break;
				}
			}
		}
		@Override
		public void onFail() {
			Toast.makeText(getApplicationContext(), "Could not unblock "+username+", something went wrong.", Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onFinish() {
			// Since only onSuccess removes entries, the screen closes once every queued unblock
			// has succeeded.
			if(selectedContacts.size()==0){
				finish();
			}
		}
	}
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish(true);
	}
}
