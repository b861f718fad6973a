/*
 * Asks the server to delete the contact named by username, authorised with the app token. username
 * must be set before the task runs. On success the contact is dropped from the local contacts and
 * the optional listener is told which user was removed.
 */
package com.weltetra.chatapp;

import android.content.Context;

import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.webservice.WebService;

public class BaseDeleteContact extends DefaultAsyncTask {

	public String username;

	public ContactRemoveListener contactRemoveListner;

	public interface ContactRemoveListener
	{
		public void onContactRemove(User user);
	}

	public BaseDeleteContact(Context ctx, String desc) {
		super(ctx, desc);
	}

	public void setContactRemoveListener(ContactRemoveListener listener)
	{
		this.contactRemoveListner = listener;
	}

    @Override
    protected Object doInBackground(Object... params) {
        return WebService.GetService().deleteContact(username,ChatApp.getApp().getToken());
    }

	@Override
	public void onSuccess() {
		// The user is looked up before removal so that the listener still receives it; findUser
		// may return null.
		User removedUser = ChatApp.getApp().findUser(username);
		ChatApp.getApp().getContacts().remove(username);

		if (this.contactRemoveListner != null)
		{
			this.contactRemoveListner.onContactRemove(removedUser);
		}
	}
}
