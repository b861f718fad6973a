/*
 * Lets the user choose which account detail identifies them (username, email or phone number),
 * type it, and submit a password recovery request in the background. The radio group's listener
 * keeps the instruction text and the field name in step. Both the button and the editor action
 * call recover(), which locks the button and queues a RecoverPassword task at high priority. That
 * task calls the web service; on success it shows a toast and leaves the screen, and on finish it
 * re-enables the button.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

public class RecoveryActivity extends BaseActivity {
	private RadioGroup recoveryOptions;
	/**
	 * Field name sent with the request: "username", "email" or "phone_number".
	 */
	private String field;
	private EditText valueTxt;
	private Button recoverBtn;
	private TextView txtInstructions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recovery);
		
		getActionBar().setCustomView(R.layout.actionbar_top_recovery);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		recoveryOptions = (RadioGroup) findViewById(R.id.radioGroupRecoveryOptions);
		txtInstructions = (TextView) findViewById(R.id.textViewRecoveryOptionInput);
		
		recoveryOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked id picks both the prompt and the field; an id matching none of the
				// three leaves both unchanged.
				if (checkedId == R.id.radioUsernameRecovery) {
					txtInstructions.setText("Enter your username");
					field = "username";
				} else if (checkedId == R.id.radioEmailRecovery) {
					txtInstructions.setText("Enter your email");
					field = "email";
				} else if (checkedId == R.id.radioPhoneNumberRecovery) {
					txtInstructions.setText("Enter your phone number (no spaces)");
					field = "phone_number";
				}
			}
		});
		// Set here so that a request submitted before any radio change still names a field that
		// matches the username option.
		field = "username";
		valueTxt = (EditText) findViewById(R.id.etxtUsername);
		valueTxt.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				recover();
				// Returning false reports the action as not consumed, so the editor's default
				// handling still runs after recover().
				return false;
			}
		});
		
		// recover password
		recoverBtn = (Button) findViewById(R.id.btn_recover);
		recoverBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				recover();
			}
		});
		
	}//end onCreate
	
	private void recover() {
		// The button stays unclickable until the task's onFinish restores it.
		recoverBtn.setClickable(false);
		recoverBtn.setText("Submitting...");
		RecoverPassword recoverPassword = new RecoverPassword(getApplicationContext(), "recover password");
		// Field and value are copied into the task when it is submitted, so later edits or radio
		// changes do not alter a queued request.
		recoverPassword.field = field;
		recoverPassword.value = valueTxt.getText().toString();
		AsyncTaskManager.queueTask(recoverPassword, BaseAsyncTask.PRIORITY_HIGH);	
	}//end recover
	
	/**
	 * The Handler binds to the calling thread's Looper, so this must be called on a thread that
	 * has one, such as the UI thread; the toast is cancelled 500 ms after it is shown.
	 */
	public void ultraShortToast(String msg) {
		final Toast toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
		toast.show();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, 500);
	}
	
	/**
	 * AsyncTasks defined as a private member class of the activity.
	 */
	private class RecoverPassword extends DefaultAsyncTask // in background
	{
		private String field;
		private String value;
		public RecoverPassword(Context cxt, String desc) {
			super(cxt, desc);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().recover(field, value);
		}
		
		@Override
		public void onSuccess() {
			//new TOAST
			Toast.makeText(RecoveryActivity.this.getApplicationContext(), "New password sent to your email."
						, Toast.LENGTH_SHORT).show();
			
			// After success, this returns to the previous screen.
			RecoveryActivity.this.onBackPressed();
		}
		
		@Override
		public void onFinish() {
			recoverBtn.setClickable(true);
			recoverBtn.setText("Reset Password");
		}
	}

} //end RecoveryActivity
