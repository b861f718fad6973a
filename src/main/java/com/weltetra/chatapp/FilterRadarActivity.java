/*
 * Lets the user edit the radar search filter and save it to app preferences. onCreate reads seven
 * stored values into fields, shows them on key-value rows, and wires each row to a dialog that
 * changes only its own field and label. Nothing is written back until the apply button copies
 * every field into preferences and returns RESULT_OK, while the back key returns RESULT_CANCELED
 * and drops the edits. Distance and per-page are held as ints parsed from dialog labels, and
 * gender is held as the first word of its label except for the combined choice.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.weltetra.chatapp.customviews.KeyValueButton;
import com.weltetra.chatapp.customviews.KeyValueCheckbox;
import com.weltetra.chatapp.uk.R;

public class FilterRadarActivity extends BaseActivity {
	/**
	 * Miles, loaded from preferences and later replaced by the number parsed from the chosen
	 * itemsDistance label.
	 */
	private int selectedDistance;
	/**
	 * Holds either "Male & Female" or a single word such as "Male"; the " only" suffix is added
	 * back only for display.
	 */
	private String selectedGender;
	private int selectedItemsPerpage;
	private String selectedSearchBy;
	private String selectedKeyword;
	private boolean photosOnly;
	private String selectedInterest;
	private KeyValueButton kvSearchBy;
	private KeyValueButton kvSearchWithin;
	private KeyValueButton kvGender;
	private KeyValueButton kvPerPage;
	/**
	 * The checkbox's own state, not the photosOnly field, is what gets saved on apply.
	 */
	private KeyValueCheckbox kvPhotoOnly;
	private KeyValueButton kvKeyword;
	private KeyValueButton kvInterest;
	
	/**
	 * Dialog choices that the handlers index by the picked position; distance and per-page labels
	 * must begin with a number followed by a space, because that leading token is parsed into the
	 * stored int.
	 */
	private String [] itemsSearchBy = new String[] {"Distance", "New Users"};
	private String [] itemsGender = new String[] {"Male & Female", "Male only", "Female only"};
	private String [] itemsDistance = new String[] {"1 mile", "10 miles", "100 miles", "1000 miles", "10,000 miles"};
	private String [] itemsPerpage = new String[] {"10 users", "20 users", "50 users"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_radar);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_top_filter_radar);		
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ChatApp app = ChatApp.getApp();
        // Every key must already hold a value, since each result is converted with toString; the
        // distance and per-page keys must hold decimal text or parseInt throws
        // NumberFormatException and the screen fails to open.
        selectedSearchBy = app.getPreference("preference_radar_filter_search_by").toString(); 
        selectedGender = app.getPreference("preference_radar_filter_gender").toString();
        selectedDistance = Integer.parseInt(app.getPreference("preference_radar_filter_distance").toString());
        selectedItemsPerpage = Integer.parseInt(app.getPreference("preference_radar_filter_perpage").toString());
        selectedKeyword = app.getPreference("preference_radar_filter_query").toString();
        selectedInterest = app.getPreference("preference_radar_filter_interest").toString();
        photosOnly = Boolean.parseBoolean(app.getPreference("preference_radar_filter_with_photos_only").toString());
        kvSearchBy = (KeyValueButton) findViewById(R.id.kv_searchBy);
        kvSearchWithin = (KeyValueButton) findViewById(R.id.kv_search_within);
        kvGender = (KeyValueButton) findViewById(R.id.kv_gender);
        kvPerPage = (KeyValueButton) findViewById(R.id.kv_perpage);
        kvPhotoOnly = (KeyValueCheckbox) findViewById(R.id.kv_photo_only);
        kvKeyword = (KeyValueButton) findViewById(R.id.kv_keyword);
        kvInterest = (KeyValueButton) findViewById(R.id.kv_interest);
        
        kvSearchBy.setValueText(selectedSearchBy);
        kvSearchWithin.setValueText(selectedDistance + " miles");
        // Rebuilds the label from the stored form: "Female" shows as "Female only", while "Male &
        // Female" is shown unchanged with no suffix.
        kvGender.setValueText(selectedGender + (app.getPreference("preference_radar_filter_gender").equals("Male & Female")?"":" only" ));
        kvPerPage.setValueText(selectedItemsPerpage + " users");
        kvPhotoOnly.setChecked(photosOnly);
        // An empty keyword or interest means no filter and is shown as None.
        kvKeyword.setValueText(!selectedKeyword.isEmpty() ? selectedKeyword : "None");
        kvInterest.setValueText(!selectedInterest.isEmpty() ? selectedInterest : "None");
        kvSearchWithin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing -1 as the checked item leaves no choice preselected, so the current
				// distance is not highlighted; tapping a choice updates the field and label and
				// closes the dialog at once.
				AlertDialog.Builder builder = new AlertDialog.Builder(FilterRadarActivity.this)
				.setTitle("Search users within:")
				.setSingleChoiceItems(itemsDistance, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Strips the thousands separator and keeps the text before the first
						// space: "10,000 miles" becomes "10000 miles", then "10000", then 10000.
						selectedDistance = Integer.parseInt(itemsDistance[which].replace(",","").split(" ")[0]);
						kvSearchWithin.setValueText(itemsDistance[which]);
						dialog.dismiss();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
				
			}
		});
        
        kvGender.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FilterRadarActivity.this)
				.setTitle("Search for gender:")
				.setSingleChoiceItems(itemsGender, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The combined choice is kept whole; a single gender such as "Female only"
						// is split and stored as "Female", the form the label logic in onCreate
						// expects when it appends " only".
						if (which == 0){
							kvGender.setValueText(itemsGender[which]);
							selectedGender = itemsGender[which];
						} else {
							String gender = itemsGender[which].split(" ")[0];
							kvGender.setValueText(itemsGender[which]);
							selectedGender = gender;							
						}
						dialog.dismiss();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
				
			}
		});
        
        kvSearchBy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FilterRadarActivity.this)
				.setTitle("Search by distance/new users:")
				.setSingleChoiceItems(itemsSearchBy, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Search-by stores the full label, "Distance" or "New Users", as both the
						// shown text and the saved value.
						kvSearchBy.setValueText(itemsSearchBy[which]);
						selectedSearchBy = itemsSearchBy[which];
						dialog.dismiss();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
				
			}
		});
        
        kvKeyword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new EditText is built on each tap, so the box opens empty rather than showing
				// the current keyword.
				final EditText editKeyword = new EditText(FilterRadarActivity.this);
				editKeyword.setSingleLine(true);
				editKeyword.setHint("Enter a keyword");
				AlertDialog.Builder builder = new AlertDialog.Builder(FilterRadarActivity.this)
				.setTitle("Search for Keyword:")
				.setView(editKeyword)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Ok with an empty box clears the keyword filter and shows None.
						selectedKeyword = editKeyword.getText().toString();
						kvKeyword.setValueText(!selectedKeyword.isEmpty() ? selectedKeyword : "None");
						dialog.dismiss();
						
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// When this check passes, Cancel also clears the keyword, so cancelling
						// acts as a reset rather than keeping the earlier value.
						if (!kvKeyword.toString().equals("")){
							selectedKeyword = "";
							kvKeyword.setValueText("None");

						}
						dialog.cancel();
					} 
				});
				
				AlertDialog dialog = builder.create();
				// Requests the soft keyboard along with the dialog; the window is available here
				// because create has already run, before show.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
				
			}
		});
        
        kvInterest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final EditText editInterest = new EditText(FilterRadarActivity.this);
				editInterest.setSingleLine(true);
				editInterest.setHint("Enter an Interest");
				AlertDialog.Builder builder = new AlertDialog.Builder(FilterRadarActivity.this)
				.setTitle("Search for Interest:")
				.setView(editInterest)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Same flow as the keyword dialog, applied to the interest filter.
						selectedInterest = editInterest.getText().toString();
						kvInterest.setValueText(!selectedInterest.isEmpty() ? selectedInterest : "None");
						dialog.dismiss();
						
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// When this check passes, Cancel clears the interest and shows None.
						if (!kvInterest.toString().equals("")){
							selectedInterest = "";
							kvInterest.setValueText("None");

						}
						dialog.cancel();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
			}
		});
        
        kvPerPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FilterRadarActivity.this)
				.setTitle("Users per page:")
				.setSingleChoiceItems(itemsPerpage, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Takes the number before the first space: "50 users" is stored as 50.
						selectedItemsPerpage = Integer.parseInt(itemsPerpage[which].split(" ")[0]);
						kvPerPage.setValueText(itemsPerpage[which]);
						dialog.dismiss();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
				
			}
		});
        
        
        Button btnApplyFilter = (Button)findViewById(R.id.btnApplyFilter);
        btnApplyFilter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Writes all seven filter values together, so a partial edit still saves every
				// field, including unchanged ones loaded in onCreate.
				ChatApp.getApp().setPreference("preference_radar_filter_search_by", selectedSearchBy);
				ChatApp.getApp().setPreference("preference_radar_filter_gender", selectedGender);
				ChatApp.getApp().setPreference("preference_radar_filter_distance", Integer.toString(selectedDistance));
				ChatApp.getApp().setPreference("preference_radar_filter_perpage", Integer.toString(selectedItemsPerpage));
				ChatApp.getApp().setPreference("preference_radar_filter_with_photos_only", kvPhotoOnly.isChecked());
				ChatApp.getApp().setPreference("preference_radar_filter_query", selectedKeyword);
				ChatApp.getApp().setPreference("preference_radar_filter_interest", selectedInterest);
				// RESULT_OK tells the calling activity the stored filter was updated.
				setResult(RESULT_OK);
				finish(true);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Edits live only in fields until apply, so leaving by back discards them and
		// RESULT_CANCELED signals that nothing was saved.
		setResult(RESULT_CANCELED);
		finish(true);
	}
	

}
