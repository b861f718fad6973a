/*
 * Receives the GCM library's lifecycle callbacks and only logs them, except that a new
 * registration id is stored in GCMUtilities.REG_ID.
 */
package com.weltetra.chatapp.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	
	public GCMIntentService() {
		super();
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.v("GCMBaseIntentService",errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Only reports whether the message carried extras; no notification is built here.
		Bundle extras = intent.getExtras();
		String msg = (extras == null) ? "extras is null" : "extras is NOT null";
		Log.v("GCMBaseIntentService",msg);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.v("GCMBaseIntentService",registrationId);
		GCMUtilities.REG_ID = registrationId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.v("GCMBaseIntentService",registrationId);
	}
	
}
