/*
 * Signs a user in either with a username and password or through a Facebook session, then opens
 * the home screen. Password login runs validation in attemptLogin, then LoginTask calls the web
 * service in the background; its success handler saves the token, the username and the remember-me
 * fields. Facebook login starts from the login button's session callback, which fetches the Graph
 * user, then FacebookLoginTask exchanges the Facebook id and access token for a token. When the
 * server asks for registration, a sign-up screen opens for a result. The callbacks share token,
 * mEmail and graphUser, and loginSuccess reads token and mEmail.
 */
package com.weltetra.chatapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via username/password and via Facebook.
 */
public class LoginActivity extends BaseActivity {

    // Email or username of the user being logged in.
    private String mEmail;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private TextView mForgotPassword;
    private CheckBox rememberMeChk;
    /**
     * Set by the Graph "me" request callback; it stays null when that request returns no user,
     * which attemptFacebookLogin checks.
     */
    private GraphUser graphUser;

    // Intent request codes
    public static final int FACEBOOK_SIGN_UP = 1;
    /**
     * Both codes are matched in onActivityResult, where a RESULT_OK for either one leads to the
     * home screen.
     */
    public static final int SIGN_UP = 2;

    private LoginActivity mContext = this;
    
    /**
     * Set by whichever login task succeeds, before loginSuccess copies it into ChatApp.
     */
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Session activeSession = Session.getActiveSession();
        if( activeSession != null ){
            // Any Facebook session left open is closed, so the login button starts from a
            // signed-out state each time this screen is created.
            activeSession.closeAndClearTokenInformation();
        }
        
        // Set up the login form.
        mEmailView = (EditText) findViewById(R.id.txt_curent_pass);
        // mEmail is still null here, and the remembered username set further down replaces this
        // text anyway.
        mEmailView.setText(mEmail);

        mPasswordView = (EditText) findViewById(R.id.txt_new_pass1);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                attemptLogin();
                // Returning false leaves the editor action unconsumed, so the keyboard's own
                // handling still runs after the login attempt.
                return false;
            }
        });

        mForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.txtForgotPassword) {
					startActivity(new Intent(LoginActivity.this, RecoveryActivity.class));
		            mContext.overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);
				}
			}
		});
       
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        
        LoginButton fbLoginButton = (LoginButton) findViewById(R.id.fb_login_button);
        // The email permission is needed for attemptFacebookLogin to read the "email" property of
        // the Graph user.
        fbLoginButton.setReadPermissions("email");
        fbLoginButton.setSessionStatusCallback(new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Only opened states act; closed or failed session states are ignored, and the
				// form stays as it is.
				if (state.isOpened()) {
					showProgress(true);
					// The callback may run with a null user when the request fails, and
					// attemptFacebookLogin handles that case.
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						
						@Override
						public void onCompleted(GraphUser user, Response response) {
							graphUser = user;
							attemptFacebookLogin();
						}
					}).executeAsync();
				}
			}
		});
       
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.buttonSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result comes back to onActivityResult with SIGN_UP.
                startActivityForResult(new Intent(getApplicationContext(), SignUp.class), SIGN_UP, true);
            }
        });

        rememberMeChk = (CheckBox) findViewById(R.id.chk_remember_me);
        // LoginTask stores an empty string here when remember-me was unchecked, so these fields
        // come back empty in that case.
        mEmailView.setText(ChatApp.getApp().getPreference("preference_remember_username").toString());
        mPasswordView.setText(ChatApp.getApp().getPreference("preference_remember_password").toString());
        // A non-empty remembered username means remember-me was on at the last successful login,
        // so the box is restored.
        if(mEmailView.getText().length() != 0)
            rememberMeChk.setChecked(true);

        // Keeps the keyboard from opening automatically when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	try {
			// The Facebook session has to see every result so that a login started by the login
			// button can finish.
			if (Session.getActiveSession() != null)
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			if (requestCode == FACEBOOK_SIGN_UP) {
				// After the Facebook sign-up screen returns, the session is closed whatever the
				// result was.
				Session activeSession = Session.getActiveSession();
		        if( activeSession != null ){
		            activeSession.closeAndClearTokenInformation();
		        }
			}
			// For example, a RESULT_OK from SIGN_UP opens HomeActivity and removes this screen; a
			// cancelled result leaves the login form shown.
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == SIGN_UP || requestCode == FACEBOOK_SIGN_UP) {
					 startActivity(new Intent(getApplicationContext(), HomeActivity.class), true);
			         finish();
				}
			}
		} catch (Exception e) {}
    }
    
    public void attemptFacebookLogin() {
    	if (graphUser == null) {
    		// Hides the spinner that the session callback showed, so the form can be used again.
    		Toast.makeText(mContext, "There was an error logging in. Please try again.", Toast.LENGTH_SHORT).show();
    		showProgress(false);
    		return;
    	}
    	
    	// Kept so that loginSuccess can store it as the username when the server returns a token.
    	mEmail = graphUser.getProperty("email").toString();
    	
    	FacebookLoginTask task = new FacebookLoginTask(mContext, "facebook_login");
    	// The Facebook user id and the session's access token are what the server checks.
    	task.setCredentials(graphUser.getId(), Session.getActiveSession().getAccessToken());
    	AsyncTaskManager.queueTask(task, BaseAsyncTask.PRIORITY_HIGH);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // For example, show=true fades the status view in to full opacity and the form out to
            // transparent, and each ends as VISIBLE or GONE once its animation is over.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before they animate, so the fading view can be seen
            // while it fades out.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Validates the fields and queues a password login. Only the first empty field gets an error,
     * with the username checked before the password.
     */
    public void attemptLogin() {
        String username = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // Check for empty fields.
        if (username.length() == 0) {
            mEmailView.setError("Username/Email cannot be empty");
            mEmailView.requestFocus();
            showKeyboard(mEmailView);
            return;
        }
        else if(password.length() == 0)
        {
            mPasswordView.setError("Password cannot be empty");
            mPasswordView.requestFocus();
            showKeyboard(mPasswordView);
            return;
        }

        // Kick off a background task to perform the user login attempt.
        LoginTask task = new LoginTask(getApplicationContext(), String.format("login: %s, %s", username, password));
        // LoginTask is an inner class, so its fields are set directly instead of through the
        // constructor.
        task.username = username;
        task.password = password;
        AsyncTaskManager.queueTask(task, BaseAsyncTask.PRIORITY_HIGH);
    }
    
    /**
     * Called on the Facebook path once token and mEmail are set.
     */
    public void loginSuccess() {
    	ChatApp.getApp().setToken(token);
    	ChatApp.getApp().setUsername(mEmail);
		Intent intent = new Intent(this, HomeActivity.class);
		// Clearing the task means Back from the home screen cannot return to this login screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		mContext.overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);
		finish();
    }

    /**
     * Runs the Facebook token exchange for the outer activity and reports its outcome back to it.
     */
    public class FacebookLoginTask extends DefaultAsyncTask {
    	
    	protected String uid;
    	protected String accessToken;
    	
    	public FacebookLoginTask(Context ctx, String desc) {
    		super(ctx, desc);
    	}
    	
    	public void setCredentials(String fbUid, String fbAccessToken) {
    		uid = fbUid;
    		accessToken = fbAccessToken;
    		Log.i("FB uid", fbUid);
    	}
    	
		@Override
		protected Object doInBackground(Object... params) {
			return WebService.GetService().facebookLogin(uid, accessToken);
		}
		
		@Override
		public void onSuccess() {
			// The service's result for a Facebook login is treated as a JSON object.
			final JSONObject resultJson = (JSONObject) response.data;
			Log.i("FBLogin", resultJson.toString());
			try {
				// A token means the account already exists; otherwise the flag decides whether
				// sign-up opens. If the flag is false, nothing happens here. If it is missing, the
				// JSONException is only printed.
				if (resultJson.has("token")) {
					token = resultJson.getString("token");
					loginSuccess();
				} else if (resultJson.getBoolean("registration_required")) {
					Intent intent = new Intent(mContext, FacebookSignUpActivity.class);
					intent.putExtra("uid", uid);
					startActivityForResult(intent, FACEBOOK_SIGN_UP, true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFail() {
			super.onFail();
			showProgress(false);
			// A failed request also opens the sign-up screen, this time with the id taken from
			// graphUser.
			Intent intent = new Intent(mContext, FacebookSignUpActivity.class);
			intent.putExtra("uid", graphUser.getId());
			startActivityForResult(intent, FACEBOOK_SIGN_UP, true);
		}
		
		@Override
		public void onFinish() {
			// The response can be null here, so it is checked before its data is logged.
			if (response != null)
				Log.i("Auth", response.data.toString());
			showProgress(false);
		}
    	
    }

    /**
     * Runs a password login. Its callbacks touch the outer activity's views, so they are expected
     * on the UI thread.
     */
    private class LoginTask extends DefaultAsyncTask
    {
        private String username;
        private String password;

        public LoginTask(Context ctx, String desc) {
            super(ctx, desc);
        }

        @Override
        protected void onPreExecute() {
            // Runs before doInBackground and swaps the form for the spinner with the signing-in
            // message.
            super.onPreExecute();
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            showProgress(true);
            hideKeyboard(mPasswordView.getWindowToken());
        }

        @Override
        protected Object doInBackground(Object... params) {
            return WebService.GetService().login(username, password);
        }

        @Override
        public void onSuccess() {
        	// On success the response data, as a string, is the session token.
        	token = response.data.toString();
        	mEmail = username;
            // An empty string is stored when remember-me is off, and onCreate reads an empty
            // username as not remembered.
            ChatApp.getApp().setPreference("preference_remember_username",
            		(rememberMeChk.isChecked() ? username : ""));
            ChatApp.getApp().setPreference("preference_remember_password",
            		(rememberMeChk.isChecked() ? password : ""));
            ChatApp.getApp().setToken(response.data.toString());
            ChatApp.getApp().setUsername(username);

            Intent i = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(i, true);
            finish();
        }

        @Override
        public void onFail() {
            // The matching ignores case, and "bad credentials" is checked first, so a message
            // holding both phrases flags the password field.
            if (response.data.toString().toLowerCase().contains("bad credentials")) {
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
                showKeyboard(mPasswordView);
            }
            else if (response.data.toString().toLowerCase().contains("username"))
            {
                mEmailView.setError("Username/Email not found");
                mEmailView.requestFocus();
                showKeyboard(mEmailView);
            }
            else
                super.onFail();
        }

        @Override
        public void onFinish() {
            showProgress(false);
        }
    }

    /**
     * Empties the username or password field depending on which clear button view was passed in.
     */
    public void click(View v) {
    	int id = v.getId();
    	switch (id) {
		case R.id.btn_clear_username:
			this.mEmailView.setText("");
			break;
		case R.id.btn_clear_password:
			this.mPasswordView.setText("");
		default:
			break;
		}
    }
}
