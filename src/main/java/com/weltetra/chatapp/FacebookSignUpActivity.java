/*
 * Collects a username, password, confirmation, optional promo code and terms acceptance to
 * register an account for the Facebook uid passed in the launching intent. The register button
 * runs its checks in order and, once all pass, queues a FacebookRegistrationTask. That task sends
 * the uid, the active Facebook session token and the field values to the web service in the
 * background. On success it stores the returned token and the username and finishes with
 * RESULT_OK, and showProgress switches the button between a busy label and its normal state around
 * the request.
 */
package com.weltetra.chatapp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.webservice.WebService;

public class FacebookSignUpActivity extends BaseActivity {
    protected String token;
    protected String uid;
    protected EditText editUsername;
    protected EditText editTextPromoCode;
    protected EditText editPassword;
    protected EditText editConfirmPassword;
    protected Button registerButton;
    protected CheckBox checkboxTerms;
    protected String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_sign_up);
        getActionBar().setCustomView(R.layout.actionbar_top_signup_fb);
        getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);

        // Read the Facebook uid from the extras
        uid = getIntent().getStringExtra("uid");
        editUsername = (EditText) findViewById(R.id.username);
        editTextPromoCode = (EditText) findViewById(R.id.editTextPromoCode);
        editPassword = (EditText) findViewById(R.id.password);
        editConfirmPassword = (EditText) findViewById(R.id.confirmPassword);
        registerButton = (Button) findViewById(R.id.buttonRegister);
        checkboxTerms = (CheckBox) findViewById(R.id.chkboxTerms);
        TextView termsLabel = (TextView) findViewById(R.id.termsLabel);
        TermsHelper.createClickableArea(this, termsLabel, checkboxTerms);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = editUsername.getText().toString().trim();
                // Each check runs only when the one before it passed, so at most one field shows
                // an error and focus goes to the first invalid field. Fields that already passed
                // have their error cleared.
                if (username.isEmpty()) {
                    editUsername.setError(getString(R.string.error_field_required));
                    editUsername.requestFocus();
                } else {
                    editUsername.setError(null);

                    // The password only has to be non-empty; it is not trimmed, so a password of
                    // spaces passes this check.
                    if (editPassword.getText().length() == 0) {
                        editPassword.requestFocus();
                        editPassword.setError(getString(R.string.error_field_required));
                    } else {
                        editPassword.setError(null);

                        // The raw strings are compared exactly, so a trailing space in only one of
                        // the two fields counts as a mismatch.
                        if (!editConfirmPassword.getText().toString().equals(editPassword.getText().toString())) {
                            editConfirmPassword.requestFocus();
                            editConfirmPassword.setError("Passwords do not match");
                        } else {
                            editConfirmPassword.setError(null);

                            if (!checkboxTerms.isChecked()) {
                                checkboxTerms.requestFocus();
                                checkboxTerms.setError(getString(R.string.terms_error));
                            } else {
                                checkboxTerms.setError(null);

                                // The button is made unclickable before the task is queued, so a
                                // second tap cannot queue another registration while this one
                                // runs; onFinish makes it clickable again.
                                showProgress(true);
                                AsyncTaskManager.queueTask(new FacebookRegistrationTask(FacebookSignUpActivity.this, "facebook reg"), BaseAsyncTask.PRIORITY_HIGH);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard(editUsername.getWindowToken());
    }

    /**
     * While a request runs, the button shows "Registering..." and cannot be clicked; passing false
     * restores "Register" and clickability.
     */
    public void showProgress(boolean show) {
        registerButton.setText(show ? "Registering..." : "Register");
        registerButton.setClickable(!show);
    }

    public class FacebookRegistrationTask extends DefaultAsyncTask {

        public FacebookRegistrationTask(Context ctx, String desc) {
            super(ctx, desc);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideKeyboard(editUsername.getWindowToken());
            showLoading();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The access token is read from the active Facebook session when the task runs, not
            // when the button was tapped.
            String accessToken = Session.getActiveSession().getAccessToken();
            // The username is read again here without the trim used during validation, so
            // surrounding spaces are sent to the server.
            String username = editUsername.getText().toString();
            String password = editPassword.getText().toString();
            String promoCode = editTextPromoCode.getText().toString();
            Log.i("FB REG", String.format("%s", username));
            return WebService.
                    GetService().
                    facebookRegister(uid, accessToken, username, password, promoCode);
        }

        @Override
        public void onSuccess() {
            Toast.makeText(context, "Account created successfully", Toast.LENGTH_LONG).show();
            ChatApp.getApp().setPreference("preference_has_initial_load", false);
            ChatApp.getApp().setToken(response.data.toString());
            ChatApp.getApp().setUsername(editUsername.getText().toString());
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFinish() {
            showProgress(false);
            hideLoading();
        }
    }
}
