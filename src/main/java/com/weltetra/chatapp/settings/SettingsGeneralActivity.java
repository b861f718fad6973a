/*
 * Builds the general settings screen, where each row reads one app preference through ChatApp,
 * shows it, and writes the new value back when tapped. onCreate looks up every view, sets the
 * moments-filter label and three checkboxes from stored preferences, then wires listeners, each of
 * which changes a preference and updates the matching view itself. initializeComponents sets up
 * the custom action bar, its back button and the initial state of the brute-location switch. Two
 * rows open other screens through BaseActivity's startActivity(intent, true), and back navigation
 * finishes the activity with a slide-out animation.
 */
package com.weltetra.chatapp.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weltetra.chatapp.BaseActivity;
import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.EditLocationActivity;
import com.weltetra.chatapp.ViewTermsActivity;
import com.weltetra.chatapp.customviews.KeyValueButton;
import com.weltetra.chatapp.customviews.KeyValueCheckbox;
import com.weltetra.chatapp.uk.R;

public class SettingsGeneralActivity extends BaseActivity {
	
	Button btnNotifications;
	Button btnNotificationSounds;
	Button btnLandScapeMode;
	Button btnLBRecording;
	Button btnHandsetMode;
	Button btnLanguage;
	Button btnFontSize;
	Button Back;	
	Button btnChatHistBackup;
	Button btnPrivacy;
	CheckBox chkNotifications;
	CheckBox chkNotificationSounds;
	CheckBox chkDistanceUnit;
	Button btnChangeDistanceUnit;
	KeyValueButton kvSetBruteLocation;
	KeyValueCheckbox kvEnableBruteLocation;
	Button btnMomentsFilter;
	TextView txtMomentsFilter;
	/**
	 * Index 0 means the moments filter is off and index 1 means contacts only; the label lookup
	 * and the dialog both depend on this order.
	 */
	String[] contactOptions = {"Contacts & Radar","Contacts Only"};
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_general);
		
		btnNotifications = (Button)findViewById(R.id.buttonNotifications);
		btnNotificationSounds = (Button)findViewById(R.id.buttonNotificationSounds);
		btnLandScapeMode = (Button)findViewById(R.id.buttonLandscapeMode);
		btnLBRecording = (Button)findViewById(R.id.buttonLowBitrateRecording);
		btnHandsetMode = (Button)findViewById(R.id.buttonHandsetMode);
		btnLanguage = (Button)findViewById(R.id.buttonLanguage);
		btnFontSize = (Button)findViewById(R.id.buttonFontSize);
		btnChatHistBackup = (Button)findViewById(R.id.buttonChatHistoryBackup);
		btnMomentsFilter = (Button)findViewById(R.id.buttonMomentsFilter);
		chkNotifications = (CheckBox)findViewById(R.id.checkboxNotifications);
		chkNotificationSounds = (CheckBox)findViewById(R.id.checkboxNotificationSounds);
		chkDistanceUnit = (CheckBox)findViewById(R.id.checkboxMetric);
		btnPrivacy = (Button) findViewById(R.id.buttonPrivacy);
		btnChangeDistanceUnit = (Button)findViewById(R.id.buttonChangeDistanceUnit);
		kvSetBruteLocation = (KeyValueButton)findViewById(R.id.kv_editBruteLocation);
		kvEnableBruteLocation = (KeyValueCheckbox)findViewById(R.id.kv_enableBruteLocation);
		txtMomentsFilter = (TextView)findViewById(R.id.txtMomentsFilter);
		// The stored flag picks the label: "true" (any case) gives index 1, "Contacts Only", and
		// any other text gives index 0.
		txtMomentsFilter.setText(contactOptions[
		    Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_moments_filter_contacts_only").toString()) ? 1 : 0]);
		  
		initializeComponents();
		// Each checkbox starts from its stored preference; Boolean.parseBoolean turns any text
		// other than "true" into unchecked.
		chkNotifications.setChecked(Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_chat_notifications").toString()));
		chkNotificationSounds.setChecked(Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_notification_sounds").toString()));
		chkDistanceUnit.setChecked(Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_distance_miles").toString()));
		
		btnMomentsFilter.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsGeneralActivity.this);
				builder.setTitle("Select Filter Option");
				// A checked index of -1 opens the list with nothing preselected, so the dialog
				// does not show the current choice; item is the tapped row's index into
				// contactOptions.
				builder.setSingleChoiceItems(contactOptions, -1, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        ChatApp.getApp().setPreference("preference_moments_filter_contacts_only",item == 1);
				        txtMomentsFilter.setText(contactOptions[item]);
				        dialog.dismiss();
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			
		});
		
		btnPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),ViewTermsActivity.class);
				startActivity(intent,true);
			}
		});

		// Toggles the stored flag rather than reading the checkbox, so a tap on the row button and
		// a tap on the checkbox both have the same effect.
		View.OnClickListener notificationsOCL = new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Takes the inverse of the stored value, so a stored "true" becomes false, and
				// anything else becomes true.
				boolean val = !Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_chat_notifications").toString());
				ChatApp.getApp().setPreference("preference_chat_notifications",val);
				// On a checkbox tap the box has already flipped itself, and setChecked makes sure
				// it ends up matching what was just saved.
				chkNotifications.setChecked(val);
			}
		};

		View.OnClickListener notificationSoundsOCL = new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				boolean val = !Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_notification_sounds").toString());
				ChatApp.getApp().setPreference("preference_notification_sounds",val);
				chkNotificationSounds.setChecked(val);
			}
		};

		View.OnClickListener changeDistanceUnitOCL = new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				boolean val = !Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_distance_miles").toString());
				ChatApp.getApp().setPreference("preference_distance_miles",val);
				chkDistanceUnit.setChecked(val);
			}
		};		
		
		kvSetBruteLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),EditLocationActivity.class);
				startActivity(intent,true);
			}
		});
		
		kvEnableBruteLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view is flipped first and its new state is then saved, so here the
				// preference follows the view instead of being read back.
				kvEnableBruteLocation.setChecked(!kvEnableBruteLocation.isChecked());
				ChatApp app = ChatApp.getApp();
				app.setPreference("preference_enable_brute_location", kvEnableBruteLocation.isChecked());
			}
		});
		
		// The row button and its checkbox share one listener, so either of them toggles the same
		// preference once.
		btnNotifications.setOnClickListener(notificationsOCL);
		chkNotifications.setOnClickListener(notificationsOCL);

		btnNotificationSounds.setOnClickListener(notificationSoundsOCL);
		chkNotificationSounds.setOnClickListener(notificationSoundsOCL);
		
		btnChangeDistanceUnit.setOnClickListener(changeDistanceUnitOCL);
		chkDistanceUnit.setOnClickListener(changeDistanceUnitOCL);		
	}
	
	private void initializeComponents() {
		// General settings action bar
		ActionBar actionbar = SettingsGeneralActivity.this.getActionBar();
		actionbar.setCustomView(R.layout.actionbar_top_general);
        // Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, so the action bar shows
        // just the custom layout.
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
		Back = (Button) findViewById(R.id.buttonGeneralBack);
		Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsGeneralActivity.this.onBackPressed();
			}
		});
		
		// A missing preference leaves the switch unchecked, the same default
		// isBruteLocationEnabled in LocationUtils uses.
		Object enableBruteLocationObj = ChatApp.getApp().getPreference("preference_enable_brute_location");
		if(enableBruteLocationObj!=null){
		    boolean enableBruteLocation = Boolean.parseBoolean(enableBruteLocationObj.toString());
		    kvEnableBruteLocation.setChecked(enableBruteLocation);
		}else{
		    kvEnableBruteLocation.setChecked(false);
		}
	}
	
	@Override
	public void onBackPressed()  
	{  
	   // The animation override has to come right after finish() to replace the default exit
	   // transition.
	   finish();
	   overridePendingTransition(R.anim.animation_slide_from_left, R.anim.animation_slide_to_right);
	}
}
