/*
 * Lists the user's chats in an adapter that mirrors the app-wide chat map, filled by paging
 * through the server. GetChats fetches 20 chats per page, merges them into the map, rebuilds and
 * sorts the adapter list, and saves the chats. It then queues the next page until a page comes
 * back empty. Tapping a chat opens ChatActivity, a long press leads through two dialogs to
 * DeleteChat, and over-scrolling clears the list and restarts from page 1. After each load or
 * delete, the unread total is summed from the map and passed to the home activity.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetra.chatapp.models.Chat;
import com.weltetra.chatapp.models.Message;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ChatsFragment extends BaseFragment {

	/**
	 * Reassigned by every constructor call, so it refers to the latest instance; other screens use
	 * it to request reloads.
	 */
	public static ChatsFragment fragment = null;
	
	private CustomListView listChats;
	private ActiveChatAdapter chatsAdapter;
	/**
	 * True from a GetChats task's onPreExecute until its onFinish, which keeps onResume from
	 * queuing another page 1 while a request runs.
	 */
	private boolean chatsWorking;
	
	private TextView txtToRadar;
	
	public ChatsFragment() {
		super("Chats", R.layout.fragment_chats, R.layout.actionbar_top_chats, 0);
		fragment = this;
	}
	
	@Override
	public void onAttach(Activity activity) {	
		super.onAttach(activity);
		chatsWorking = false;
	
		chatsAdapter = new ActiveChatAdapter(getApplicationContext(), new ArrayList<Chat>());
		// Seeded from chats already in the map so the list shows them before the first fetch
		// completes.
		chatsAdapter.getChats().addAll(ChatApp.getApp().getChats().values());

		Collections.sort(chatsAdapter.getChats());
	}

	@Override
	public void init(View view) {
		listChats = (CustomListView)view.findViewById(R.id.list_chats);

		listChats.setAdapter(chatsAdapter);

		
		txtToRadar = (TextView)view.findViewById(R.id.txt_to_radar);
		


		listChats.setOnOverScroll(new Runnable() {
			
			@Override
			public void run() {
				refreshChats();
			}
		});
		
		listChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View itemView, int pos, long id) {
				// Click positions count header rows, so the header count is subtracted to index
				// the adapter list.
				int position = pos - listChats.getHeaderViewsCount();
				
				AsyncTaskManager.cancelExecuting();
								
				Intent i = new Intent(getApplicationContext(), ChatActivity.class);
				
				i.putExtra("chat_id", chatsAdapter.getChats().get(position).id);
			
				// CLEAR_TOP with SINGLE_TOP reuses a ChatActivity already in the task instead of
				// stacking a new one.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				homeActivtiy.startActivity(i, true);
			}			
		});

		// allows for deletion of a chat via long press and prompt
		listChats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View itemView, int pos, long id) {
				final int chatPosition = pos - listChats.getHeaderViewsCount();
				AlertDialog.Builder alertBox = new AlertDialog.Builder(getHomeActivity());

				// set the title
				alertBox.setTitle("Select Option");

				// There is only one choice, so which == 0 is the delete path.
				CharSequence[] choices = new CharSequence[] {
						"delete conversation"
				};

				// set the single choice items
				alertBox.setSingleChoiceItems(
						choices, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								if(which == 0){

									// get selected chat
									final Chat chat = chatsAdapter.getChats().get(chatPosition);

									// ask user to confirm delete choice
									AlertDialog.Builder confirmDelete = new AlertDialog.Builder(getHomeActivity());
									confirmDelete.setTitle("Delete Conversation");
									confirmDelete.setMessage("Do you want to delete this conversation?");

									// YES
									confirmDelete.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											deleteChat(chat.id);
										}
									});

									// NO
									confirmDelete.setNegativeButton(getString(android.R.string.no), null);

									confirmDelete.show();

								}
								// Dismisses the option dialog in every case; the confirm dialog is
								// a separate window.
								dialog.dismiss();
							}
						});
				alertBox.show();
				// Returning true consumes the long press so no item click follows it.
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (!chatsWorking)
			getChats(1);
		
		// ListView counts include header views, so with a load running and a single row, the
		// loading indicator is shown again.
		if (listChats.getCount() == 1 && chatsWorking)
			showLoading();
	}
	
	public void refreshChats(){
		AsyncTaskManager.cancelExecuting();
		chatsAdapter.getChats().clear();
		chatsAdapter.notifyDataSetChanged();
		getChats(1);
	}
	
	public void getChats(int page){
		GetChats getChats = new GetChats(getApplicationContext(), "get chats, page: " + page);
		getChats.page = page;
		// The page size also drives paging: each page that returns at least one chat queues the
		// next one.
		getChats.limit = 20;
		AsyncTaskManager.queueTask(getChats, BaseAsyncTask.PRIORITY_HIGH);
	}
	
	public void getMessages(int chatId){
		GetMessages getMessages = new GetMessages(getApplicationContext(), "get messages: " + chatId);
		getMessages.id = chatId;
		getMessages.page = 1;
		getMessages.limit = 20;
		// Queued at normal priority, while chat-list, invite and delete tasks use high.
		AsyncTaskManager.queueTask(getMessages, BaseAsyncTask.PRIORITY_NORMAL);
	}

	// submits a request to delete a chat
	private void deleteChat(int id){
		DeleteChat deleteChat = new DeleteChat(getApplicationContext(), "delete chat: " + id);
		deleteChat.chat_id = id;
		AsyncTaskManager.queueTask(deleteChat, BaseAsyncTask.PRIORITY_HIGH);
	}
	
	public void countUnread(){
		int unread = 0;
		
		for (Chat c : ChatApp.getApp().getChats().values())
			unread += c.unread;
		
		homeActivtiy.setUnread(unread);
	}
	
	/**
	 * Chats without a lastMessage are skipped entirely. A new id is inserted as is. For a known
	 * id, only lastMessage, participants and unread are copied onto the existing object, so it
	 * keeps its stored messages; for example, map chat 5 with unread 0 plus a page copy with
	 * unread 3 leaves the same object with unread 3.
	 */
	private void mergeChats(Map<Integer, Chat> knownChats, List<Chat> chats){
		for (int x = 0; x < chats.size(); x++){
			Chat c = chats.get(x);
			if (c.lastMessage != null){
				Chat existing = knownChats.get(c.id);
				if (existing == null)
					knownChats.put(c.id, c);
				else {
					existing.lastMessage = c.lastMessage;
					existing.participants = c.participants;
					existing.unread = c.unread;
				}
			}
		}
	}
	
	private class GetChats extends DefaultAsyncTask{

		private int page;
		private int limit;
		
		public GetChats(Context ctx, String description) {
			super(ctx, description);			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The indicator appears only while the list is empty, so later pages and refreshes of
			// a filled list load silently.
			if (chatsAdapter.getCount() == 0)
				showLoading();
			
			chatsWorking = true;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().openChats(page, limit, ChatApp.getApp().getToken());
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess() {
		
			List<Chat> chats = (List<Chat>)response.data;
			
			// An empty page ends the chain: nothing is merged or saved, no further page is queued,
			// and onFinish still runs.
			if (chats.size() > 0){
				Map<Integer, Chat> map = ChatApp.getApp().getChats();
				mergeChats(map, chats);
				
				chatsAdapter.getChats().clear();

				// The list is rebuilt from the whole map, not just this page, so chats from
				// earlier pages stay visible.
				chatsAdapter.getChats().addAll(map.values());
				Collections.sort(chatsAdapter.getChats());
				
				chatsAdapter.notifyDataSetChanged();

				// collects participants not found among the known users

				HashSet<String> unknownUsernames = new HashSet<String>();

				// Only this page's participants are checked against known users; the set drops
				// duplicate names across chats.
				for(int i = 0; i < chats.size(); i++){
					for( User u : chats.get(i).participants.values() ){
						if(ChatApp.getApp().findUser(u.username) == null)
							unknownUsernames.add(u.username);
					}
				}

				if(unknownUsernames.size() > 0) {
					ChatApp.getApp().addUnkownContacts(unknownUsernames, chatsAdapter);
				}

				ChatApp.getApp().saveChats();
		
				// Paging continues as page 1, 2, 3 and so on, stopping at the first empty page.
				getChats(page + 1);
			}
		}

		@Override
		public void onFinish() {
			hideLoading();
			chatsWorking = false;
			countUnread();
			
			// The hint view shows only when no chats are listed.
			txtToRadar.setVisibility(chatsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}		
	}

	private class DeleteChat extends DefaultAsyncTask{

		private int chat_id;

		public DeleteChat(Context ctx, String description) {
			super(ctx, description);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Deleting is done by closing the chat for the current user's own username.
			return WebService.GetService().closeChat(chat_id, ChatApp.getApp().getUsername(),ChatApp.getApp().getToken());
		}

		@Override
		public void onSuccess() {
			//remove chat from map
			ChatApp.getApp().getChats().remove(chat_id);

			//remove chat locally
			for (int i = 0; i < chatsAdapter.getChats().size(); i++){
				Chat c = chatsAdapter.getChats().get(i);
				if (c.id == chat_id){
					chatsAdapter.getChats().remove(i);
					break;
				}
			}

			chatsAdapter.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(), "Conversation deleted.", Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onFinish() {
			hideLoading();
			countUnread();
			txtToRadar.setVisibility(chatsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			// The map is saved in onFinish, after the deletion has been applied to it in
			// onSuccess.
			ChatApp.getApp().saveChats();
		}
	}
	
	private class GetMessages extends DefaultAsyncTask{

		private int id;
		private int page;
		private int limit;
		
		public GetMessages(Context ctx, String description) {
			super(ctx, description);
		}	
		
		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().getMessageHistory(id, page, limit, ChatApp.getApp().getToken());
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess() {
			List<Message> messages = (List<Message>)response.data;

			if (messages.size() > 0){
				// The page is reversed before storing, and it replaces all messages held for that
				// chat.
				Collections.reverse(messages);
				Chat c = ChatApp.getApp().getChats().get(id);
				// A chat deleted while its page was loading is no longer in the map.
				if (c == null)
					return;
				c.messages.clear();
				c.messages.addAll(0, messages);
				
				// Unread is capped at the number of stored messages; for example, unread 25 with
				// 20 fetched becomes 20, then the badge total and list are refreshed.
				if (c.unread > c.messages.size()){
					c.unread = c.messages.size();
					countUnread();
					chatsAdapter.notifyDataSetChanged();
				}					
			}	
		}
		
		/**
		 * With no response or a failure, the stored messages stay unchanged.
		 */
		@Override
		public void onNoResponse() {}
		
		@Override
		public void onFail() {
		
		}
	}
}
