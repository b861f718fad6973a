package com.weltetra.chatapp;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;

public class AsyncTaskManager {
	private static Queue<AsyncTask> normPriorityQueue, highPriorityQueue;
	private static Map<String, AsyncTask> executing;
	private static final String TAG = "AsyncTaskManager";
	
	/* Requires initAsyncTaskManager() to be called first to set up objects */

	public static void initAsyncTaskManager(){
		normPriorityQueue = new LinkedList<AsyncTask>();
		highPriorityQueue = new LinkedList<AsyncTask>();
		executing = new HashMap<String, AsyncTask>();
	}
	
	/**  Called when a task is completed / executed successfully */
	public static void removeCompletedTask(BaseAsyncTask aTask) {
		// Tasks are keyed by description, so only one task per description can be tracked as
		// running.
		executing.remove(aTask.description);
		Log.d(TAG, "Completed: " + aTask.description + "\n(Tasks still executing: " + executing.size() + ")" );

	}

	/** Cancels all executing & queued tasks */
	public static void cancelExecuting() {
		
		highPriorityQueue.clear();
		normPriorityQueue.clear();
		for(AsyncTask task : executing.values()) {
			task.cancel(true);
		}
		Log.d(TAG, "Cancelled " + executing.size() + " tasks");
		executing.clear();
	}

	/** Method to queue a task, indicating a priority */
	public static void queueTask(BaseAsyncTask aTask, int priority) {
		// The first queueTask call creates the queues if initAsyncTaskManager was never called.
		if (normPriorityQueue == null)
			initAsyncTaskManager();
		
		// A duplicate description is not queued, but the queues are still run.
		if (executing.containsKey(aTask.description))
			Log.i(TAG, "Already executing: " + aTask.description);
		else {
			// Only 0 (high) and 1 (normal) are accepted; any other priority drops the task.
			if (priority == BaseAsyncTask.PRIORITY_HIGH)
				highPriorityQueue.add(aTask);
			else if (priority == BaseAsyncTask.PRIORITY_NORMAL)
				normPriorityQueue.add(aTask);		
		}
		
		notifyManager();
	}
	
	/**
	 * Starts execution of all queued tasks. Respects priority and limit of
	 * executing.
	 */
	public static void notifyManager() {
		if (!(highPriorityQueue.isEmpty()))
			runQueue(highPriorityQueue);

		if (!(normPriorityQueue.isEmpty()))
			runQueue(normPriorityQueue);
	}

	/** Execute an instance of a queue; also removes task from queue */
	@SuppressWarnings("unchecked")
	private static void runQueue(Queue<AsyncTask> queue) {
		BaseAsyncTask aTask = null;
		
		try {
			// The check allows up to 71 entries. The loop normally ends when element() throws on
			// an empty queue.
			while (executing.size() <= 70) {
					
				aTask = (BaseAsyncTask) queue.element();		
				Log.i(TAG, "Run task: " + aTask.description );
			
				aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	
				// The task leaves the queue only after it starts, so a start that throws leaves it
				// queued unless the message says "already running".
				queue.remove();
				Log.i(TAG, "success: " + aTask.description);
				Log.i(TAG, "Tasks executing: " + executing.size() );
				executing.put(aTask.description, aTask);
			}
			Log.i(TAG, "Reached executing limit");
		}
		
		catch (NoSuchElementException e) { /* do nothing, will get here normally */}
		catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().contains("already running")) {
				aTask.cancel(true);
				queue.remove(aTask);
			}
			e.printStackTrace();
		}
	}

}
