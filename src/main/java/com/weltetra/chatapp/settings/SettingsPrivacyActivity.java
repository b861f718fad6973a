/*
 * Opens the privacy settings screen, setting its action bar to a custom layout with a back button.
 * The button finishes the activity and plays a slide-out-to-the-right animation.
 */
package com.weltetra.chatapp.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.weltetra.chatapp.BaseActivity;
import com.weltetra.chatapp.uk.R;

public class SettingsPrivacyActivity extends BaseActivity {
	
	Button btnBlockedList;
	Button btnMoments;
	Button btnSocial;
	Button Back;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Action bar setup and the back button wiring are done here after the base activity is
		// created.
		this.initializeComponents();
	}
	
	private void initializeComponents() {
		// Privacy settings action bar
		ActionBar actionbar = SettingsPrivacyActivity.this.getActionBar();
        actionbar.setCustomView(R.layout.actionbar_top_privacy);
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);	
        
		Back = (Button) findViewById(R.id.buttonPrivacyBack);
        Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsPrivacyActivity.this.finish();
				// Called right after finish() so this slide replaces the default close transition.
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			}
		});
	}
}
