/*
 * Loads an image by filename into an ImageView off the main thread. setImage first checks the
 * app-wide bitmap map and starts a task only on a miss; the task tries the app's private file of
 * that name, then the server media path. On success it fades the bitmap in, stores it in the map
 * under the filename and, when cache is set, writes it back as a private file. Views are held by
 * weak reference, and the static tasks map links each target view to its task until it finishes or
 * is cancelled.
 */
package com.weltetra.chatapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
	Context context;
	WeakReference<ImageView> imageView;
	WeakReference<ProgressBar> imageProgress;
	Animation animation;
	boolean roundCorners;
	String filename;
	boolean cache;
	
	/**
	 * The key is the target view. Each constructor adds an entry, and onCancelled or
	 * onPostExecute removes it.
	 */
	public static HashMap<ImageView, AsyncTask> tasks = new HashMap<ImageView, AsyncTask>();
	
	public static void setImage(String photo, ImageView image, boolean cache){
		// The text "null" is treated like a missing photo, so nothing loads and the view keeps its
		// current image.
		if (photo != null && !photo.equals("null") && !photo.equals("")){
			if (ChatApp.getApp().getBitmaps().containsKey(photo))
				image.setImageBitmap(ChatApp.getApp().getBitmaps().get(photo));
			else {
				WeakReference<ImageView> imageViewWeakReference = new WeakReference<ImageView>(image);
				// The application context keeps the background work from holding a reference to
				// the activity.
				new ImageDownloadTask(ChatApp.getApp().getApplicationContext(), imageViewWeakReference, cache).execute(photo);
			}
		}
	}
	
	public static void setImage(String photo, ImageView image, ProgressBar pb, boolean cache){
		if (photo != null && !photo.equals("null") && !photo.equals("")){
			if (ChatApp.getApp().getBitmaps().containsKey(photo))
				image.setImageBitmap(ChatApp.getApp().getBitmaps().get(photo));
			else 
			{
				WeakReference<ImageView> imageViewWeakReference = new WeakReference<ImageView>(image);
				WeakReference<ProgressBar> imageProgressWeakReference = new WeakReference<ProgressBar>(pb);
				new ImageDownloadTask(ChatApp.getApp().getApplicationContext(), imageViewWeakReference, imageProgressWeakReference, cache).execute(photo);
			}
		}
	}
	
	public ImageDownloadTask(Context context, WeakReference<ImageView> imageView, boolean cache){
		this(context, imageView, cache, false);
	}
	
	public ImageDownloadTask(Context context, WeakReference<ImageView> imageView, WeakReference<ProgressBar> imageProgress, boolean cache){
		this(context, imageView, cache, false);
		this.imageProgress = imageProgress;
		tasks.put(imageView.get(), this);
	}
	
	public ImageDownloadTask(Context context, WeakReference<ImageView> imageView, boolean cache, boolean roundCorners){
		this.context = context;
		this.imageView = imageView;
		this.cache = cache;
		this.roundCorners = false;
		tasks.put(imageView.get(), this);
	}
	
	@Override
	protected void onCancelled() {
		tasks.remove(imageView.get());
		if (animation != null)
			animation.cancel();
		if (imageProgress != null)
			imageProgress.get().setVisibility(View.GONE);
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		// Kept in a field so onPostExecute and SaveImageTask can reuse it as both the map key and
		// the file name.
		filename = params[0];
		Bitmap resource = null;
		// Any failure, local or network, is swallowed and returns null, which onPostExecute
		// handles by only hiding the progress bar.
		try {
			// Check for photos in app's filesystem, if they exist, use them instead
			File f = context.getFileStreamPath(filename);
			// A local file wins; if it is absent or decodes to null, the network is tried next.
			if (f.exists()){
				FileInputStream bis = context.openFileInput(filename);
				resource = BitmapFactory.decodeFileDescriptor(bis.getFD());
				bis.close();
			}
			if (resource == null){
				URL imgUrl = new URL(ChatApp.SERVER_DOMAIN + "/media/"+filename);
				InputStream is = (InputStream) imgUrl.getContent();
				resource = Utils.decodeSampledBitmapFromResourceMemOpt(is, 256, 256);
				is.close();
			}
        } catch (Exception e) {
        }
		return resource;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (imageProgress != null)
			imageProgress.get().setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		tasks.remove(imageView.get());
		if (imageProgress != null)
			imageProgress.get().setVisibility(View.GONE);
		// The view may have been collected during the download, so the weak reference is checked
		// before use.
		if (result!= null && imageView != null && imageView.get()!=null){
			if (roundCorners)
				result = Utils.workCorners(result, 170, 170);
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
			imageView.get().setImageBitmap(result);
			// Cancelling any animation already on the view keeps it from interfering with the new
			// fade-in.
			Animation old = imageView.get().getAnimation();
			if (old != null){
				old.cancel();
			}
			imageView.get().startAnimation(animation);
			// Later setImage calls with the same filename are served from this map without
			// starting a task.
			ChatApp.getApp().getBitmaps().put(filename, result);
			
			if (cache)
				new SaveImageTask(filename).executeOnExecutor(THREAD_POOL_EXECUTOR, result);
		}		
	}

	public class SaveImageTask extends AsyncTask<Bitmap, Void, Void> {
		String filename;
		public SaveImageTask(String filename){
			this.filename = filename;
		}
		@Override
		protected Void doInBackground(Bitmap... params) {
			try{
				FileOutputStream bos = context
						.openFileOutput(filename, Context.MODE_PRIVATE);
				// PNG is lossless, so the quality value 90 has no effect on the written file.
				params[0].compress(Bitmap.CompressFormat.PNG, 90, bos);
				bos.close();
			} catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
	}
}
