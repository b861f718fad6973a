package com.weltetra.chatapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.weltetra.chatapp.uk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegisterConfirm extends Activity {
	Button btnNext;
	EditText textCaptcha;
	ProgressBar pb;
	View focusView;
	
	// used by async task
	HttpClient httpclient;
	HttpPost httppost;
	HttpResponse response;
	InputStream inputStream;
	List<NameValuePair> nameValuePairs;
	StringBuffer buffer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_confirm);
		btnNext = (Button) findViewById(R.id.buttonNextRegister);
		textCaptcha = (EditText) findViewById(R.id.editTextCaptcha);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		focusView = null;
		this.getActionBar().hide();
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only non-empty codes are sent; an empty field gets an inline error instead.
				if (textCaptcha.getText().length() == 0 ) {
					textCaptcha.setError("Field cannot be empty");
				} else {
					btnNext.setText("Submitting...");
					// The button stays disabled until onPostExecute's false branch restores it.
					// The true branch finishes the activity instead.
					btnNext.setClickable(false);
					pb.setVisibility(View.VISIBLE);
					Confirm confirm = new Confirm();			
					// The pool executor lets this run alongside other tasks instead of waiting
					// behind them on the default serial executor.
					confirm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		
	}//end onCreate
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.animation_slide_from_left, R.anim.animation_slide_to_right);
	}
	
	/**
	 * This class sends the CAPTCHA code entered by the user to the server for verification
	 * @return boolean value to give feedback to the main thread
	 */
	private class Confirm extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Starts false, so any exception below reports failure and re-enables the button.
			Boolean confirmed = false;
			try {
				httpclient = new DefaultHttpClient();
				httppost = new HttpPost(ChatApp.SERVER_DOMAIN + "/api/auth/verify");
				
				nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("captcha", textCaptcha.getText().toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));	
				
				response = httpclient.execute(httppost);
				inputStream = response.getEntity().getContent();
				
				// convert response to string
				String result = convertStreamToString(inputStream);
				
				System.out.println(result);
				
				// Any response containing "error" in any letter case counts as a wrong code. The
				// error is set through runOnUiThread because this runs on a background thread.
				if (result.toLowerCase().contains("error")) {
					confirmed = false;
					runOnUiThread(new Runnable() {
						public void run() {
							textCaptcha.setError("Code is incorrect");
							textCaptcha.requestFocus();
						}
					});
					
				} else {
					// set token in Application
					ChatApp.getApp().setToken(ConvertJson.getMessage(result));
					confirmed = true;
				}
				
			} catch (Exception e) {
				// Network or parsing failures only get logged here; confirmed stays false.
				Log.i("Something went wrong", e.toString());
			}
			
			return confirmed;
		}

		@Override
		protected void onPostExecute(Boolean result) {	
			// if boolean value is true
			if (result) 
			{
				//new TOAST
				Toast.makeText(getApplicationContext(), "Account created. You may now log in"
						, Toast.LENGTH_SHORT).show();
				
				Intent intentToNext = new Intent(RegisterConfirm.this, LoginActivity.class);
				startActivity(intentToNext);
				overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);
				finish();
			} 
			// do something else if it is false
			else
			{
				btnNext.setText("Next");
				btnNext.setClickable(true);
				pb.setVisibility(View.GONE);
			}
		}
		
	}//end Confirm async task
	
	/**
	 * This helper function transforms the input stream into a string
	 * @param is The InputStream that the JSON is in
	 * @return The String containing the JSON info
	 */
	private static String convertStreamToString(InputStream is) {    
	       BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	       StringBuilder sb = new StringBuilder();

	       String line = null;
	       try {
	           while ((line = reader.readLine()) != null) {
	               // readLine strips line endings, so each line gets "\n" appended. A one-line
	               // reply "ok" becomes "ok\n". After a read error, whatever was read so far is
	               // returned, and the stream is closed either way.
	               sb.append(line + "\n");
	           }
	       } catch (IOException e) {
	           e.printStackTrace();
	       } finally {
	           try {
	               is.close();
	           } catch (IOException e) {
	               e.printStackTrace();
	           }
	       }
	       return sb.toString();
	   }
}
