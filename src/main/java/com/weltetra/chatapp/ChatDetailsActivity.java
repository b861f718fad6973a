/*
 * Shows the participants of one chat in a grid, with a "Group Chat (n)" count header, and lets the
 * user invite or remove participants. The chat is looked up in the app-wide chat map by the
 * "chat_id" intent extra. For chats stored on the server, changes go through queued background
 * tasks; their onSuccess updates the adapter list and header and asks the chats list to reload
 * page 1. For chat id -1, changes are applied at once to the chat's participant map and the
 * adapter. Pressing back returns the adapter's usernames to the caller as "participantsArr".
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.weltetra.chatapp.models.Chat;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import java.util.ArrayList;
import java.util.List;

public class ChatDetailsActivity extends BaseActivity {

    /**
     * Null when the id is not in the map; onCreate allows for that, but the other handlers read
     * chat.id directly and assume it is set.
     */
    public Chat chat;

    private GridView participantsGrid;
    private ParticipantsGridAdapter participantAdapter;
    private TextView header;

    /*Chat details is an activity that shows all contacts in the selected group chat
    and provides a selection to add/delete participants in the chat
     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_details);

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.actionbar_top_chat_details);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        participantsGrid = (GridView)findViewById(R.id.gridParticipants);
        participantAdapter = new ParticipantsGridAdapter(this, new ArrayList<User>());
        participantsGrid.setAdapter(participantAdapter);
        // A missing extra defaults to -1, which looks up the same id -1 entry that onBackPressed
        // later removes from the map.
        int chat_id = getIntent().getIntExtra("chat_id", -1);
        chat = ChatApp.getApp().getChats().get(chat_id);


        //filling adapter
        if (chat != null)
            participantAdapter.getParticipants().addAll(chat.participants.values());
        participantAdapter.notifyDataSetChanged();
        // When chat is null the adapter list is still empty, so the header reads "Group Chat (0)".
        int groupsize = chat == null ? participantAdapter.getParticipants().size() :chat.participants.size();

        //setting number of chats
        header = (TextView)findViewById(R.id.groupchatTxt);
        header.setText("Group Chat (" + groupsize + ")");



    }

    /**
     * Request code 1 comes from openSelectContacts, and "selected" carries the chosen usernames.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the contact selection

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                for (String username : data.getStringArrayExtra("selected")) {

                    //send request to add new contact
                    if (chat.id != -1) {
                        // Each username gets its own task, so the grid and header change only as
                        // each invite's onSuccess runs.
                        InviteContact inviteContact = new InviteContact(this.getApplicationContext(), "invite: " + username);
                        inviteContact.username = username;
                        AsyncTaskManager.queueTask(inviteContact, BaseAsyncTask.PRIORITY_HIGH);
                    }
                    else {
                        //add new contact immediately
                        User usr = ChatApp.getApp().findUser(username);
                        // The map key replaces any earlier entry for that username, while the list
                        // add below does no such check.
                        chat.participants.put(username, usr);
                        participantAdapter.getParticipants().add(usr);
                        participantAdapter.notifyDataSetChanged();
                        header.setText("Group Chat (" + participantAdapter.getParticipants().size() + ")");
                    }


                }
            }

        }
    }

    // submits a request to kick a participant out of the group chat
    public void removeParticipant(User u){

        // Only positive ids go to the server; any other id drops the participant locally right
        // away.
        if(chat.id > 0) {
            RemoveParticipant removeParticipant = new RemoveParticipant(this.getApplicationContext(), "remove: " + u.username);
            removeParticipant.username = u.username;
            AsyncTaskManager.queueTask(removeParticipant, BaseAsyncTask.PRIORITY_HIGH);
        }
        else{

            List<User> users = participantAdapter.getParticipants();
            // Removal uses the object returned by findUser, so it relies on List.remove matching
            // that object (via equals) to the entry already in the adapter.
            users.remove(ChatApp.getApp().findUser(u.username));
            chat.participants.remove(u.username);
            participantAdapter.notifyDataSetChanged();
            header.setText("Group Chat (" + users.size() + ")");
        }

    }

    /**
     * Takes the clicked View, as a layout onClick handler does; the picker opens with request code
     * 1, which onActivityResult handles.
     */
    public void openSelectContacts(View v){
        Intent i = new Intent(getApplicationContext(), SelectContactsActivity.class);
        i.putExtra("chat_id", chat.id);
        i.putExtra("selectType", SelectContactsActivity.TYPE_INVITE_USERS);
        startActivityForResult(i, 1, true);
    }

    // returns the current participants to the calling activity
    @Override
    public void onBackPressed() {
        // Drops the entry stored under id -1, if any, from the shared chat map before leaving.
        ChatApp.getApp().getChats().remove(-1);
        Intent returnIntent = new Intent();
        List<User> users = participantAdapter.getParticipants();
        String[] usernames = new String[users.size()];
        // Usernames keep the grid's order.
        for(int i = 0; i < usernames.length; i++){
            usernames[i] = users.get(i).username;
        }

        returnIntent.putExtra("participantsArr",usernames);
        setResult(RESULT_OK,returnIntent);        finish(true);
    }

    /**
     * Runs the invite on the background thread with the session token; the loading indicator shown
     * in onPreExecute is hidden again in onFinish.
     */
    private class InviteContact extends DefaultAsyncTask{

        private String username;


        public InviteContact(Context ctx, String description) {
            super(ctx, description);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Object doInBackground(Object... params) {
            return WebService.GetService().invite(chat.id, username, ChatApp.getApp().getToken());
        }

        @Override
        public void onSuccess() {
            //add to participants list
            List<User> users = participantAdapter.getParticipants();
            // findUser is called again here on completion, so the grid gets whatever user object
            // the app holds for that name at this point.
            users.add(ChatApp.getApp().findUser(username));
            participantAdapter.notifyDataSetChanged();
            header.setText("Group Chat (" + users.size() + ")");

            // The static field points at the most recently constructed ChatsFragment and is null
            // before one exists.
            if (ChatsFragment.fragment != null) {
                ChatsFragment.fragment.getChats(1); // reload chats
            }
        }

        @Override
        public void onFinish() {
            hideLoading();
        }
    }

    /**
     * Removal is sent as closeChat with this chat's id and the removed user's username.
     */
    private class RemoveParticipant extends DefaultAsyncTask{

        private String username;
        public RemoveParticipant(Context ctx, String description) {
            super(ctx, description);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }



        @Override
        protected Object doInBackground(Object... params) {
            return WebService.GetService().closeChat(chat.id, username, ChatApp.getApp().getToken());
        }

        @Override
        public void onSuccess() {
            //remove from participants list
            List<User> users = participantAdapter.getParticipants();
            // Matches by username string rather than by object, unlike the local path in
            // removeParticipant.
            for(int i = 0; i < users.size(); i++){
                if(users.get(i).username.equals(username))
                    users.remove(i);
            }
            participantAdapter.notifyDataSetChanged();
            header.setText("Group Chat (" + users.size() + ")");

            if (ChatsFragment.fragment != null){
                ChatsFragment.fragment.getChats(1); // reload chats
            }
        }

        @Override
        public void onFinish() {
            hideLoading();
        }
    }
}
