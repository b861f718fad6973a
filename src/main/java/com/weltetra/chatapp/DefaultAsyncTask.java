/*
 * Base task that casts the background result to a Response and routes it. A null result goes to
 * onNoResponse, which reports a connection problem, a successful one goes to onSuccess, and any
 * other goes to onFail. Subclasses override the empty hooks.
 */
package com.weltetra.chatapp;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.weltetra.chatapp.webservice.Response;

public abstract class DefaultAsyncTask extends BaseAsyncTask {
	public Response response;
		
	public DefaultAsyncTask(Context ctx, String desc) {
		super(ctx, desc);
	}
	
	@Override
	public void onSuccess() { }

	@Override
	public void onFail() {
		if (response.data != null) {
			// Failures mentioning SQL or this task's own timeout message are only logged; others
			// are shown to the user.
			if (response.data.toString().contains("SQL")
					|| response.data.toString().contains("Request timeout: " + description)) {
				Log.i("AsyncTaskManager", description + " : " + response.data.toString());
			} else {
				Toast.makeText(context, response.data.toString(), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, "Something went wrong.", Toast.LENGTH_SHORT).show();
		}

	}
	
	@Override
	public void onNoResponse() {
		ChatApp.getApp().notifyConnectionProblem();
	}
	
	@Override
	public void onFinish() {};
	
	@Override
	protected void onPostExecute(Object o) {
		response = (Response)o;
		if (response == null)
			onNoResponse();
		else if (response.success)
			onSuccess();
		else
			onFail();
		super.onPostExecute(o);
	}
}
