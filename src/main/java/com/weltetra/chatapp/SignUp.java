/*
 * Collects a new user's sign-up details, checks them in a fixed order, and submits them to the web
 * service in the background. onCreate binds the form views, fills the four spinners from array
 * resources, and shows the region spinner only while the selected country is "United States". The
 * Next button's handler stops at the first failing check, focusing that field and setting its
 * error. Once every check passes, it disables the button and queues a Register task. Register
 * hides the form while it posts the field list, stores the returned token and username on success,
 * and restores the form when it finishes.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;
import com.weltetra.chatapp.webservice.WebService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The form views are fields so the Register inner class can read their values and change their
 * state from its callbacks.
 */
public class SignUp extends BaseActivity {
	Button btnNext;
	CheckBox checkboxTerms;
	DatePicker datePickerBirthday;
	TextView textEmail, textEmailVerify, textUsername, textPhoneNumber,
			textPassword, textConfirmPassword, textFirstName, textLastName,
			textPromoCode, termsLabel;
	Spinner spinnerCountry, spinnerRegion, spinnerGender, spinnerEthnicity;
	ArrayAdapter<CharSequence> regionAdapter, countryAdapter, genderAdapter, ethnicityAdapter;
	View layout;
	List<NameValuePair> fields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		getActionBar().setCustomView(R.layout.actionbar_top_signup);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		layout = findViewById(R.id.layout_signup_form);
		textEmail = (EditText) findViewById(R.id.editTextEmailSignup);
		textEmailVerify = (EditText) findViewById(R.id.editTextEmailVerifySignup);
		textUsername = (TextView) findViewById(R.id.editTextRegisterUsername);
		textPhoneNumber = (TextView) findViewById(R.id.editTextRegisterPhoneNumber);
		textPassword = (TextView) findViewById(R.id.editTextRegisterPassword);
		textConfirmPassword = (TextView) findViewById(R.id.editTextRegisterConfirmPassword);
		textFirstName = (TextView) findViewById(R.id.editTextRegisterFirstName);
		textLastName = (TextView) findViewById(R.id.editTextRegisterLastName);
		textPromoCode = (TextView) findViewById(R.id.editTextPromoCode);
		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
		spinnerRegion = (Spinner) findViewById(R.id.spinnerRegion);
		spinnerGender = (Spinner) findViewById(R.id.spinGender);
		checkboxTerms = (CheckBox) findViewById(R.id.chkboxTerms);
		termsLabel = (TextView) findViewById(R.id.termsLabel);
		spinnerEthnicity = (Spinner) findViewById(R.id.spinnerEthnicity);
		datePickerBirthday = (DatePicker) findViewById(R.id.dp_birthday);
		TermsHelper.createClickableArea(this, termsLabel, checkboxTerms);
		btnNext = (Button) findViewById(R.id.buttonNextRegisterInfo);
		countryAdapter = ArrayAdapter.createFromResource(
				getApplicationContext(), R.array.list_countries,
				R.layout.single_item);
		regionAdapter = ArrayAdapter.createFromResource(
				getApplicationContext(), R.array.list_us_states,
				R.layout.single_item);
		genderAdapter = ArrayAdapter.createFromResource(
				getApplicationContext(), R.array.list_gender,
				R.layout.single_item);
		ethnicityAdapter = ArrayAdapter.createFromResource(
				getApplicationContext(), R.array.list_ethnicity,
				R.layout.single_item);

		spinnerGender.setAdapter(genderAdapter);
		spinnerCountry.setAdapter(countryAdapter);
		// Preselects "United States" if the country list contains it; otherwise the spinner keeps
		// its default first item.
		for (int i = 0; i < countryAdapter.getCount(); i++) {
			if (countryAdapter.getItem(i).toString().equals("United States")) {
				spinnerCountry.setSelection(i, true);
				break;
			}
		}
		spinnerRegion.setAdapter(regionAdapter);
		spinnerEthnicity.setAdapter(ethnicityAdapter);
		spinnerCountry
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> av, View v,
							int position, long id) {

						// Showing the region spinner for one country only matters for submission:
						// doInBackground appends the region only while it is visible.
						if (countryAdapter.getItem(position).toString()
								.equals("United States")) {

							spinnerRegion.setAdapter(regionAdapter);
							spinnerRegion.setVisibility(View.VISIBLE);
						} else {
							spinnerRegion.setVisibility(View.GONE);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> av) {

					}

				});
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run as nested else branches in the same order as the form: email,
				// email match, first name, username, password, confirmation, password match,
				// terms. Each passed check clears its field's error, so at most one new error
				// appears per tap.
				if (textEmail.getText().length() == 0) {
					textEmail.requestFocus();
					textEmail.setError("Field cannot be empty");

				} else if (!Utils.isEmailValid(textEmail.getText().toString())) {
					textEmail.requestFocus();
					textEmail.setError("Invalid email");

				} else {
					textEmail.setError(null);
					if (!emailsMatch()) {
						textEmailVerify.requestFocus();
						textEmailVerify.setError("Emails do not match");
					} else {
						textEmailVerify.setError(null);
						// First name and username are checked after trimming, so whitespace-only
						// input counts as empty; the password fields are checked untrimmed, so a
						// single space passes.
						if (textFirstName.getText().toString().trim()
								.length() == 0) {
							textFirstName.requestFocus();
							textFirstName.setError("Name cannot be empty");
						} else {
							textFirstName.setError(null);
							if (textUsername.getText().toString().trim()
									.length() == 0) {
								textUsername.setError("Username cannot be empty");
								textUsername.requestFocus();
							} else {
								textUsername.setError(null);
								if (textPassword.getText().length() == 0) {
									textPassword.requestFocus();
									textPassword
											.setError("Password cannot be empty");
								} else {
									textPassword.setError(null);
									if (textConfirmPassword.getText().length() == 0) {
										textConfirmPassword.requestFocus();
										textConfirmPassword
												.setError("Password cannot be empty");
									} else {

										textConfirmPassword.setError(null);
										if (textPassword
												.getText()
												.toString()
												.equals(textConfirmPassword
														.getText().toString())) {
											textConfirmPassword.setError(null);

											if (!checkboxTerms.isChecked()) {
												checkboxTerms.requestFocus();
												checkboxTerms.setError(
														getString(R.string.terms_error));
											} else {
												checkboxTerms.setError(null);
												// Drops focus so no field's keyboard stays attached
												// while the form fades out.
												getCurrentFocus().clearFocus();
												btnNext.setText("Submitting...");
												// Disabling the button before queueing stops a
												// second tap from queueing a second registration;
												// onFinish makes it clickable again.
												btnNext.setClickable(false);
												Register register = new SignUp.Register(
														getApplicationContext(),
														"register");
												// The task runs through AsyncTaskManager rather than
												// being executed directly; the 0 is passed as that
												// manager defines it.
												AsyncTaskManager.queueTask(
														register, 0);
											}
										} else {
											textConfirmPassword.requestFocus();
											textConfirmPassword
													.setError("Passwords do not match");
										}
									}
								}
							}
						}
					}
				}

			}
		});
	}

	public boolean emailsMatch() {

		return textEmail.getText().toString()
				.equals(textEmailVerify.getText().toString());

	}

	/**
	 * Runs after every check has passed; its callbacks come from DefaultAsyncTask, and
	 * response.data is read in onSuccess.
	 */
	private class Register extends DefaultAsyncTask {

		public Register(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Any view in the window gives the token needed to hide the keyboard; the promo code
			// field is simply one of them.
			hideKeyboard(textPromoCode.getWindowToken());
			layout.startAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), android.R.anim.fade_out));
			layout.setVisibility(View.GONE);
			showLoading();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// A blank last name leaves a trailing space, which the trim when the field is added
			// removes: "Ann" with an empty last name becomes "Ann " and then "Ann".
			String fullName = new StringBuilder(textFirstName.getText()
					.toString().trim())
					.append(" ").append(textLastName.getText().toString().trim()).toString(); // APPEND
																				// FIRST
																				// NAME
																				// W/
																				// LAST
																				// NAME
			String region = spinnerCountry.getSelectedItem().toString();
			String ethnicity = spinnerEthnicity.getSelectedItem().toString();
			// DatePicker months start at 0, so 1 is added; month and day get a leading zero,
			// giving 1990-03-07 for year 1990, month index 2 and day 7.
			int month = datePickerBirthday.getMonth() + 1;
			int day = datePickerBirthday.getDayOfMonth();
			String birthday = String.format("%s-%s-%s",
					datePickerBirthday.getYear(), month < 10 ? "0" + month
							: month, day < 10 ? "0" + day : day);

			// Visibility stands for the country choice here: with "United States" selected the
			// value becomes the country, a comma and a space, then the selected state.
			if (spinnerRegion.getVisibility() == View.VISIBLE) {
				region = new StringBuilder(region).append(", ").append(spinnerRegion.getSelectedItem().toString()).toString();
			}
			// The server receives ten name/value pairs; the initial capacity of 8 only sizes the
			// list, which grows to hold them.
			fields = new ArrayList<NameValuePair>(8);
			// Email, password and phone number go as typed, untrimmed, while username and name are
			// trimmed.
			fields.add(new BasicNameValuePair("email", textEmail.getText()
					.toString()));
			fields.add(new BasicNameValuePair("username", textUsername.getText()
					.toString().trim()));
			fields.add(new BasicNameValuePair("name", fullName.trim()));
			fields.add(new BasicNameValuePair("gender", spinnerGender
					.getSelectedItem().toString()));
			fields.add(new BasicNameValuePair("region", region));
			fields.add(new BasicNameValuePair("ethnicity", ethnicity));
 		    fields.add(new BasicNameValuePair("birthday", birthday));
			fields.add(new BasicNameValuePair("password", textPassword.getText()
					.toString()));
			fields.add(new BasicNameValuePair("phone_number", textPhoneNumber
					.getText().toString()));
			fields.add(new BasicNameValuePair("promo_code", textPromoCode
					.getText().toString()));
			// The returned object is handed back to DefaultAsyncTask, which decides which of
			// onSuccess, onFail or onNoResponse runs.
			return WebService.GetService().register(fields);
		}

		@Override
		public void onSuccess() {
			Toast.makeText(context, "You have successfully registered with the username: " + textUsername.getText().toString().trim(), Toast.LENGTH_LONG).show();
			// The token comes from the register response data; the username is saved as it was
			// registered, trimmed.
			ChatApp.getApp().setPreference("preference_has_initial_load", false);
			ChatApp.getApp().setToken(response.data.toString());
			ChatApp.getApp().setUsername(textUsername.getText().toString().trim());
			// RESULT_OK tells the launching activity that an account was created and a token
			// stored.
			setResult(Activity.RESULT_OK);
			finish();
		}

		@Override
		public void onFail() {
			// Failure and no-response handling is left to DefaultAsyncTask; the form is restored
			// in onFinish.
			super.onFail();
		}

		@Override
		public void onNoResponse() {
			super.onNoResponse();
		}

		@Override
		public void onFinish() {
			// Undoes what the click handler and onPreExecute changed: button label, clickability,
			// loading indicator and the faded-out form.
			btnNext.setText("Register");
			btnNext.setClickable(true);
			hideLoading();
			layout.startAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), android.R.anim.fade_in));
			layout.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard when the screen is paused so it does not stay open over the next
		// screen.
		hideKeyboard(textEmail.getWindowToken());
	}
}
