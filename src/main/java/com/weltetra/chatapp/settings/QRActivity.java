/*
 * Displays the QR code screen with a custom action bar, and its back button closes the screen with
 * a slide animation.
 */
package com.weltetra.chatapp.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.weltetra.chatapp.BaseActivity;
import com.weltetra.chatapp.uk.R;

public class QRActivity extends BaseActivity {

	Button Back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);

		// Actionbar Customization
		ActionBar actionbar = getActionBar();
		actionbar.setCustomView(R.layout.actionbar_top_qr);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		Back = (Button) findViewById(R.id.buttonQRBack);

		Back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// Called just after finish, this sets the slide animation used as the screen
				// closes.
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		});
	}
}
