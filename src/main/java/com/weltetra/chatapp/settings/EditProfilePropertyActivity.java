/*
 * Edits one profile field, chosen entirely by intent extras. The propertyName extra decides which
 * input panel is shown: country and region spinners, the ethnicity spinner, the birthday date
 * picker, the interest boxes, or a free-text box. The propertyValue extra pre-fills that panel. On
 * submit, the panel's input is flattened into one string, email values are validated, and a POST
 * to profile/set_property is queued with the session token. On success the task shows a toast,
 * sets RESULT_OK and finishes, while Back sets RESULT_CANCELED, so the caller knows whether to
 * reload.
 */
package com.weltetra.chatapp.settings;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetra.chatapp.AsyncTaskManager;
import com.weltetra.chatapp.BaseActivity;
import com.weltetra.chatapp.BaseAsyncTask;
import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.WebServiceAsyncTask;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.Utils;
import com.weltetra.chatapp.webservice.WebServie;

import java.util.Calendar;

public class EditProfilePropertyActivity extends BaseActivity {
	private TextView propertyName;
	private TextView propertyDescription;
	private TextView actionBarPropertyName;
	private EditText txtPropertyValue;
	/**
	 * Holds one EditText for each child of the interests layout, in child order; every child is
	 * cast to EditText.
	 */
	private EditText[] txtInterest;
	/**
	 * Holds the field key from the propertyName extra. Both onCreate and the submit handler call
	 * equals on it, so a missing extra would make those calls throw.
	 */
	private String propertyStr;
	private String propertyValue;
	/**
	 * Holds the free-text limit from the maxCharacters extra; Bundle.getInt yields 0 when the
	 * extra is absent.
	 */
	private int maxCharacters;
	private TextView charactersLeft;
	private Button btnSubmit;
	private Spinner spinnerCountry, spinnerRegion, spinnerEthnicity;
	private ArrayAdapter<CharSequence> countryAdapter, regionAdapter, ethnicityAdapter;
	private DatePicker dpBirthday;
	/**
	 * onCreate makes exactly one of these panels VISIBLE, chosen by propertyStr.
	 */
	private ViewGroup viewText, viewRegion, viewEthnicity, viewBirthday, viewInterests;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile_property);

		ActionBar actionbar = getActionBar();
		actionbar.setCustomView(R.layout.actionbar_top_edit_profile_property);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		viewText = (ViewGroup) findViewById(R.id.layoutText);
		viewRegion = (ViewGroup) findViewById(R.id.layoutRegion);
		viewEthnicity = (ViewGroup) findViewById(R.id.layoutEthnicity);
		viewBirthday = (ViewGroup) findViewById(R.id.layoutBirthday);
		viewInterests = (ViewGroup) findViewById(R.id.layoutInterests);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		actionBarPropertyName = (TextView) findViewById(R.id.actionBarPropertyName);
		propertyName = (TextView) findViewById(R.id.propertyName);
		propertyDescription = (TextView) findViewById(R.id.propertyDescription);
		charactersLeft = (TextView) findViewById(R.id.charactersLeft);
		txtPropertyValue = (EditText) findViewById(R.id.txtPropertyValue);
		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
		spinnerRegion = (Spinner) findViewById(R.id.spinnerRegion);
		spinnerEthnicity = (Spinner) findViewById(R.id.spinnerEthnicity);
		dpBirthday = (DatePicker) findViewById(R.id.dp_birthday);	

		// The array is sized from the layout, so the number of interest boxes is whatever the
		// layout declares.
		txtInterest = new EditText[viewInterests.getChildCount()];
		for (int i = 0; i < viewInterests.getChildCount(); i++) {
			txtInterest[i] = (EditText) viewInterests.getChildAt(i);
		}

		countryAdapter = ArrayAdapter.createFromResource(
				getApplicationContext(), R.array.list_countries, R.layout.single_item);
		regionAdapter = ArrayAdapter.createFromResource(
				getApplicationContext(), R.array.list_us_states, R.layout.single_item);
		ethnicityAdapter = ArrayAdapter.createFromResource(
				getApplicationContext(), R.array.list_ethnicity, R.layout.single_item);
		spinnerCountry.setAdapter(countryAdapter);
		spinnerRegion.setAdapter(regionAdapter);
		spinnerEthnicity.setAdapter(ethnicityAdapter);

		txtPropertyValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text over the limit is cut to maxCharacters and the cursor is moved to the end.
				// setText runs this watcher again, and that second pass takes the else branch to
				// update the counter. For example, with a limit of 50, pasting 51 characters
				// leaves 50 and shows "0 characters left".
				if (s.length() > maxCharacters) {
					txtPropertyValue.setText(s.subSequence(0, maxCharacters));
					txtPropertyValue.setSelection(txtPropertyValue.getText().length());
				} else {
					charactersLeft.setText((maxCharacters - s.length()) + " characters left");
				}
			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newValue = "";
				// A region is stored as "Country" or as "Country, State" when the state spinner is
				// showing, for example "United States, Texas". The ", " separator matches the
				// split used when pre-filling below.
				if (propertyStr.equals("region")) {
					newValue = spinnerCountry.getSelectedItem().toString();
					if (spinnerRegion.getVisibility() == View.VISIBLE) {
						newValue += ", " + spinnerRegion.getSelectedItem().toString();
					}
				} else if (propertyStr.equals("ethnicity")) {
					newValue = spinnerEthnicity.getSelectedItem().toString();
				} else if (propertyStr.equals("birthday")) {
					// DatePicker months start at 0, hence the +1. Month and day are zero-padded by
					// hand, so 5 March 1990 becomes "1990-03-05".
					int month = dpBirthday.getMonth() + 1;
					int day = dpBirthday.getDayOfMonth();
					newValue = String.format("%s-%s-%s", dpBirthday.getYear(), month < 10 ? "0" + month : month, day < 10 ? "0" + day : day);
				} else if (propertyStr.equals("interest")) {
					newValue = "";
					// Non-empty boxes are joined with "|" and the trailing bar is then stripped.
					// Boxes "golf", "" and "chess" give "golf|chess", and all-empty boxes give an
					// empty string.
					for (int i = 0; i < txtInterest.length; i++) {
						if (!txtInterest[i].getText().toString().isEmpty()) {
							newValue += txtInterest[i].getText() + "|";
						}
					}
					newValue = newValue.replaceAll("\\|$", "");
				} else {
					newValue = txtPropertyValue.getText().toString();
				}
				// Only email is validated here; every other value, including an empty one, is sent
				// as it is.
				if (propertyStr.equals("email") && !Utils.isEmailValid(newValue)) {
					Toast.makeText(getApplicationContext(), "Email is invalid.", Toast.LENGTH_SHORT).show();
					return;
				}	
				submit(propertyStr, newValue);
			}
		});

		spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
				String selectedCountry = countryAdapter.getItem(position).toString();
				// The state spinner is shown only while "United States" is selected, and submit
				// reads that visibility to decide whether to append the state.
				if (selectedCountry.equals("United States")) {
					spinnerRegion.setVisibility(View.VISIBLE);
				} else {
					spinnerRegion.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Set the field's title, description and value
		propertyStr = getIntent().getStringExtra("propertyName");
		// maxCharacters must be read before the free-text box is pre-filled further down, because
		// that setText runs the watcher, which trims against this limit.
		maxCharacters = getIntent().getExtras().getInt("maxCharacters");
		propertyValue = getIntent().getStringExtra("propertyValue");

		actionBarPropertyName.setText(getIntent().getStringExtra("title"));
		propertyName.setText(getIntent().getStringExtra("title"));
		propertyDescription.setText(getIntent().getStringExtra("propertyDescription"));
		if (propertyStr.equals("region")) {
			viewRegion.setVisibility(View.VISIBLE);
			try {
				// The stored value is split on ", " into country and state. A null value, or a
				// United States entry with no state part, throws inside this block; the catch
				// absorbs it and the spinners stay at their defaults.
				String regionParts[] = getIntent().getStringExtra("propertyValue").split(", ");
				for (int i = 0; i < countryAdapter.getCount(); i++) {
					if (countryAdapter.getItem(i).toString().equals(regionParts[0])) {
						spinnerCountry.setSelection(i, true);
						if (regionParts[0].equals("United States")) {
							spinnerRegion.setAdapter(regionAdapter);
							spinnerRegion.setVisibility(View.VISIBLE);
							// The state list is searched for the second part; if no entry matches,
							// the state spinner keeps its first item.
							for (int j = 0; j < regionAdapter.getCount(); j++) {
								if (regionAdapter.getItem(j).toString().equals(regionParts[1])) {
									spinnerRegion.setSelection(j);
									break;
								}
							}
						} else {
							spinnerRegion.setVisibility(View.GONE);
						}
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (propertyStr.equals("ethnicity")) {
			viewEthnicity.setVisibility(View.VISIBLE);
			// If the stored ethnicity matches no list entry, the spinner stays on its first item.
			for (int i = 0; i < ethnicityAdapter.getCount(); i++) {
				if (ethnicityAdapter.getItem(i).toString().equals(propertyValue)) {
					spinnerEthnicity.setSelection(i);
					break;
				}
			}
		} else if (propertyStr.equals("birthday")) {
			viewBirthday.setVisibility(View.VISIBLE);
			if (propertyValue != null) {
				Calendar c = Calendar.getInstance();
				// The stored string is parsed by Utils.convertStringToDate, and its fields are
				// copied into the picker. Calendar.MONTH starts at 0 just like the picker's month,
				// so no adjustment is needed here.
				c.setTime(Utils.convertStringToDate(propertyValue));
				dpBirthday.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}
		} else if (propertyStr.equals("interest")) {
			viewInterests.setVisibility(View.VISIBLE);
			if (propertyValue != null) {
				// Stored interests are split on "|", the separator submit joins with, and are
				// filled into the boxes in order.
				String interests[] = propertyValue.split("\\|");
				for (int i = 0; i < interests.length; i++) {
					txtInterest[i].setText(interests[i]);
				}
			}
		} else {
			viewText.setVisibility(View.VISIBLE);
			// The multiline extra gives a three-line box with no editor-action handler. Otherwise
			// the box is a single line whose keyboard action triggers submit.
			if (getIntent().getBooleanExtra("multiline", false)) {
				txtPropertyValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				txtPropertyValue.setSingleLine(false);
				txtPropertyValue.setLines(3);
			} else {
				txtPropertyValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				txtPropertyValue.setSingleLine(true);
				txtPropertyValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// The keyboard action takes the Submit button's way, checks included.
						btnSubmit.performClick();
						// Returning false reports the editor action as not consumed.
						return false;
					}
				});
			}

			// The editable extra defaults to true. When it is false, the box cannot take focus and
			// both the counter and the submit button are hidden, which leaves a read-only view.
			boolean enabled = getIntent().getBooleanExtra("editable", true);
			// Setting the text runs the watcher, which fills in the characters-left label for the
			// initial value.
			txtPropertyValue.setText(getIntent().getStringExtra("propertyValue"));
			txtPropertyValue.setSelection(txtPropertyValue.getText().length());
			txtPropertyValue.setFocusable(enabled);
			charactersLeft.setVisibility(enabled ? View.VISIBLE : View.GONE);
			btnSubmit.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	private void submit(String propertyStr, String newValue) {
		// The token goes in the URL query, while the property key and the new value go in as POST
		// fields.
		WebServie ws = new WebServie()
		.setMethod(WebServie.Method.POST)
		.setAction("profile/set_property")
		.addUrlQuery("token", ChatApp.getApp().getToken())
		.addPostField("property", propertyStr)
		.addPostField("value", newValue)
		.build();
		// The task description includes the property and its new value.
		AsyncTaskManager.queueTask(new SetProfileProperty(ws, getApplicationContext(), "set " + propertyStr + ": " + newValue), BaseAsyncTask.PRIORITY_HIGH);
	}

	@Override
	public void onBackPressed() {
		// MyAccountActivity reloads the user only on RESULT_OK, so going back leaves its data
		// untouched.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	private class SetProfileProperty extends WebServiceAsyncTask {
		public SetProfileProperty(WebServie ws, Context ctx, String desc) {
			super(ws, ctx, desc);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The keyboard is hidden through the free-text box's window token, whichever panel is
			// showing.
			hideKeyboard(txtPropertyValue.getWindowToken());
			showLoading();
		}

		@Override
		public void onFinish() {
			hideLoading();
		}

		@Override
		public void onSuccess() {
			Toast.makeText(getApplicationContext(), propertyName.getText() + " updated.", Toast.LENGTH_SHORT).show();
			// RESULT_OK is set before finishing so that the caller's onActivityResult can reload
			// the profile.
			setResult(RESULT_OK);
			finish(true);
			super.onSuccess();
		}
	}
}
