/*
 * Shows the user's contacts as a sorted list and keeps it in step with the server and the app-wide
 * contact map. The adapter is seeded from ChatApp's stored contacts on attach and bound in init.
 * On resume a queued task fetches contacts, and mergeContacts folds them into that map before the
 * adapter list is rebuilt, sorted and saved. A tap opens the contact's details, and a long press
 * offers delete or block behind a confirmation, queuing a removal task whose listener drops the
 * contact from the map and the list. The contactsWorking flag, held by a refresh task from start
 * to finish, stops onResume from queuing a second refresh.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ContactsFragment extends BaseFragment {

    private ListView listContacts;
    private TextView txtToRadar;
    private ContactsAdapter contactsAdapter;
    /**
     * True from a refresh task's onPreExecute until its onFinish; onResume reads it to skip a new
     * refresh and to decide whether to show the loading indicator.
     */
    private boolean contactsWorking;
    private Sidebar sidebar;

    /**
     * Order matters: the long-press handler treats index 0 as delete and index 1 as block.
     */
    private final CharSequence[] options = { "Delete", "Block" };

    public ContactsFragment() {
        super("Contacts", R.layout.fragment_contacts, R.layout.actionbar_top_contacts, 1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        contactsWorking = false;
        // The adapter is made here rather than in init, so it already holds the stored contacts,
        // sorted by User's own ordering, when the list is bound.
        contactsAdapter = new ContactsAdapter(getApplicationContext(), new ArrayList<User>());
        contactsAdapter.getContacts().addAll(ChatApp.getApp().getContacts().values());
        Collections.sort(contactsAdapter.getContacts());
    }

    @Override
    public void init(View v) {
        listContacts = (ListView) v.findViewById(R.id.list_contacts);
        listContacts.setAdapter(contactsAdapter);
        contactsAdapter.notifyDataSetChanged();

        txtToRadar = (TextView) v.findViewById(R.id.txt_to_radar);
        sidebar = (Sidebar) v.findViewById(R.id.sidebar);
        sidebar.setListView(listContacts);

        listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position maps straight into the adapter's list, which is the sorted list the
                // view shows.
                User user = contactsAdapter.getContacts().get(position);
                Intent i = new Intent(getApplicationContext(), ContactViewDetailsActivity.class);
                i.putExtra("username", user.username);
                startActivity(i, true);
            }
        });

        listContacts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Shared by every dialog this listener opens; it is set when an option is picked and
            // read by the confirmation, which hands it to its task, so a newer pick overwrites it.
            String username;
            @Override
            public boolean onItemLongClick(AdapterView<?> p, View v, final int position, long id) {

                final String pressed = contactsAdapter.getContacts().get(position).username;
                AlertDialog.Builder builder = new AlertDialog.Builder(getHomeActivity());
                builder.setTitle("Select Action");
                // -1 leaves no option checked, so any tap counts as a fresh choice.
                builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        // The name is the row's when the long press started; a refresh while the
                        // dialog is open may re-sort the list.
                        username = pressed;
                        if (item == 0) {
                            deleteContact();
                        } else if (item == 1) {
                            attemptBlockConfirmation(item);
                        }
                        // Only the choice dialog closes here; the confirmation dialog opened above
                        // stays up.
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }

            // Removes the name from the app-wide map and rebuilds the shown list from that map
            // rather than deleting one row, so the order stays sorted. The radar hint appears once
            // the list is empty, and the map is saved last.
            private void updateUI(String username) {
                Map<String, User> contacts = ChatApp.getApp().getContacts();
                contacts.remove(username);
                contactsAdapter.getContacts().clear();
                contactsAdapter.getContacts().addAll(ChatApp.getApp().getContacts().values());
                Collections.sort(contactsAdapter.getContacts());
                contactsAdapter.notifyDataSetChanged();
                txtToRadar.setVisibility(contactsAdapter.getCount() == 0  ? View.VISIBLE : View.GONE);
                ChatApp.getApp().saveContacts();
            }

            // Asks for confirmation, and only Yes queues the removal. The task keeps
            // BaseDeleteContact's own background call, and its listener refreshes the list through
            // updateUI.
            private void deleteContact() {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        BaseDeleteContact dc = new BaseDeleteContact(getApplicationContext(), "delete contact: " + username) {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(context, "Contact deleted.", Toast.LENGTH_SHORT).show();
                                super.onSuccess();
                            }
                        };
                        // Copied from the shared field when Yes is pressed, so the task keeps this
                        // name even if a later pick overwrites the field.
                        dc.username = username;
                        dc.setContactRemoveListener(new BaseDeleteContact.ContactRemoveListener() {
                            @Override
                            public void onContactRemove(User removed) {
                                updateUI(dc.username);
                            }
                        });
                        AsyncTaskManager.queueTask(dc, BaseAsyncTask.PRIORITY_HIGH);
                    }
                };
                new AlertDialog.Builder(getHomeActivity()).setMessage("Are you sure you want to delete this contact?")
                        .setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", null).show();
            }

            // Same flow as deleteContact, but the background call is replaced with blockContact,
            // so a blocked user leaves the list through the same removal listener and updateUI.
            private void attemptBlockConfirmation(final int index) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseDeleteContact dc = new BaseDeleteContact(getApplicationContext(), "delete contact: " + username) {

                            @Override
                            protected Object doInBackground(Object... params) {
                                return WebService.GetService().blockContact(username,
                                        ChatApp.getApp().getToken());
                            }

                            @Override
                            public void onSuccess() {
                                Toast.makeText(context, "Contact blocked.", Toast.LENGTH_SHORT).show();
                                super.onSuccess();
                            }
                        };
                        dc.username = username;
                        dc.setContactRemoveListener(new BaseDeleteContact.ContactRemoveListener() {
                            @Override
                            public void onContactRemove(User removed) {
                                updateUI(dc.username);
                            }
                        });
                        AsyncTaskManager.queueTask(dc, BaseAsyncTask.PRIORITY_HIGH);
                    }
                };
                new AlertDialog.Builder(getHomeActivity()).setMessage("Block this user?")
                        .setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", null).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A refresh that is already queued or running is not started again.
        if (!contactsWorking)
            getContacts();
        // The task's onPreExecute shows loading when it starts; this case covers returning while a
        // refresh is still running and nothing is listed yet.
        if (listContacts.getCount() == 0 && contactsWorking)
            showLoading();
    }

    /**
     * Queues the refresh at priority 0, while delete and block use PRIORITY_HIGH.
     */
    private void getContacts() {
        AsyncTaskManager.queueTask(
                new GetContactsTemp(ChatApp.getApp(), getApplicationContext(),
                        "get contacts temp"), 0);
    }

    /**
     * Merges without ever deleting. A server contact missing locally is added under its username.
     * One already present has its profile fields copied onto the existing object, which keeps that
     * object's identity and any field not listed. Local contacts absent from the server reply
     * stay. For example, local {ann named "A"} merged with server [ann named "Ann", bob] ends with
     * ann renamed "Ann" in place and bob added. Every server contact is also dropped from the
     * unknown-contacts map.
     */
    private void mergeContacts(Map<String, User> localContacts, List<User> serverContacts) {
        for (int i = 0; i < serverContacts.size(); i++) {
            User serverContact = serverContacts.get(i);
            User localContact = localContacts.get(serverContact.username);
            if (localContact == null) {
                localContacts.put(serverContact.username, serverContact);
            } else {
                localContact.aboutme = serverContact.aboutme;
                localContact.background = serverContact.background;
                localContact.distance = serverContact.distance;
                localContact.email = serverContact.email;
                localContact.gender = serverContact.gender;
                localContact.greeting = serverContact.greeting;
                localContact.latitude = serverContact.latitude;
                localContact.longitude = serverContact.longitude;
                localContact.name = serverContact.name;
                localContact.photo = serverContact.photo;
                localContact.region = serverContact.region;
            }
            if (ChatApp.getApp().getUnknownContacts().containsKey(serverContact.username)) {
                ChatApp.getApp().getUnknownContacts().remove(serverContact.username);
            }
        }
    }

    /**
     * Refreshes through a friends search whose data must be a User array, since onSuccess casts it
     * directly.
     */
    private class GetContacts extends DefaultAsyncTask {
        public GetContacts(Context ctx, String desc) {
            super(ctx, desc);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading indicator shows only when nothing is listed yet, so a refresh over
            // cached contacts stays quiet.
            if (listContacts.getCount() == 0)
                showLoading();
            contactsWorking = true;
        }

        @Override
        protected Object doInBackground(Object... args) {
            return WebService.GetService().searchContacts("friends", null, -1, -1,
                    ChatApp.getApp().getToken(), -1, null);
        }

        @Override
        public void onSuccess() {
            List<User> serverContacts = Arrays.asList((User[]) response.data);
            // An empty reply leaves the cached list as it is; onFinish still updates the hint.
            if (serverContacts.size() > 0) {
                Map<String, User> localContacts = ChatApp.getApp().getContacts();
                mergeContacts(localContacts, serverContacts);
                contactsAdapter.getContacts().clear();
                contactsAdapter.getContacts().addAll(localContacts.values());
                Collections.sort(contactsAdapter.getContacts());
                contactsAdapter.notifyDataSetChanged();
                ChatApp.getApp().saveContacts();
            }
        }

        @Override
        public void onFinish() {
            hideLoading();
            contactsWorking = false;
            // The radar hint shows only when the list ended up empty.
            txtToRadar.setVisibility(contactsAdapter.getCount() != 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Refresh used by getContacts. It builds on ChatApp's user-info load, whose data is a map
     * holding the contacts under "contacts" as a User array.
     */
    private class GetContactsTemp extends ChatApp.LoadMyUserInfo {
        public GetContactsTemp(ChatApp app, Context ctx, String desc) {
            // The base is an inner class of ChatApp, so the outer instance must be supplied
            // through app.super.
            app.super(ctx, desc);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listContacts.getCount() == 0)
                showLoading();
            contactsWorking = true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess() {
            Map<String, Object> data = (Map<String, Object>) response.data;
            User[] userArr = (User[]) data.get("contacts");
            List<User> serverContacts = new ArrayList<User>(Arrays.asList(userArr));
            if (serverContacts.size() > 0) {
                Map<String, User> localContacts = ChatApp.getApp().getContacts();
                mergeContacts(localContacts, serverContacts);
                contactsAdapter.getContacts().clear();
                contactsAdapter.getContacts().addAll(localContacts.values());
                Collections.sort(contactsAdapter.getContacts());
                contactsAdapter.notifyDataSetChanged();
                ChatApp.getApp().saveContacts();
            }
        }

        @Override
        public void onFinish() {
            hideLoading();
            contactsWorking = false;
            txtToRadar.setVisibility(contactsAdapter.getCount() != 0 ? View.GONE : View.VISIBLE);
        }
    }
}
