/*
 * Base for the app's background tasks, adding a timeout and completion bookkeeping with
 * AsyncTaskManager. onPreExecute schedules a runnable that, after timeout milliseconds, cancels
 * the task and delivers a failure Response through onPostExecute. onPostExecute removes that
 * runnable, unregisters the task, notifies the manager and calls onFinish. Subclasses supply the
 * work and the result callbacks.
 */
package com.weltetra.chatapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.weltetra.chatapp.webservice.Response;

public abstract class BaseAsyncTask extends AsyncTask {

	/**
	 * Priorities passed to AsyncTaskManager.queueTask.
	 */
	public static final int PRIORITY_HIGH = 0;
	public static final int PRIORITY_NORMAL = 1;

	public String description;
	/**
	 * In milliseconds. It is read only in onPreExecute, so it must be changed before the task
	 * starts.
	 */
	public int timeout;
	public Context context;
	private Handler timeoutHandler;
	private Runnable timeoutRunnable;

	public BaseAsyncTask(Context ctx, String desc) {
		this.description = desc;
		this.context = ctx;
		this.timeout = 30000;
		// A Handler made without a looper binds to the constructing thread's Looper, so tasks must
		// be built on a thread that has one, such as the main thread.
		this.timeoutHandler = new Handler();

		this.timeoutRunnable = new Runnable() {
			public void run() {
				BaseAsyncTask.this.cancel(true);
				// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the failure
				// result is delivered by hand.
				BaseAsyncTask.this.onPostExecute(new Response(false,
						"Unable to reach server. Please try again later."));
			}
		};
	}

	@Override
	protected void onCancelled() {
		this.timeoutHandler.removeCallbacks(timeoutRunnable);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.timeoutHandler.postDelayed(this.timeoutRunnable, this.timeout);
	}

    /**
     * The response inputted here will be the result given from doInBackground
     */
	@Override
	protected void onPostExecute(Object result) {
		this.timeoutHandler.removeCallbacks(timeoutRunnable);

		AsyncTaskManager.removeCompletedTask(this);
		AsyncTaskManager.notifyManager();

        onFinish();
	}

	public abstract void onSuccess();
	public abstract void onFail();
	public abstract void onNoResponse();
    public abstract void onFinish();
}
