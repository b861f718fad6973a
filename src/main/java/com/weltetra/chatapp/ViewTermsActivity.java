/*
 * Shows the terms text with tappable links under a custom action bar. The action bar's back button
 * goes through onBackPressed, which closes the screen with a slide-out-to-the-right animation.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.weltetra.chatapp.uk.R;

public class ViewTermsActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_view_terms);
		//Make terms clickable
		TextView terms = (TextView)this.findViewById(R.id.txtTerms);
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		//Create actionbar
		ActionBar actionbar = this.getActionBar();		
		actionbar.setCustomView(R.layout.actionbar_top_view_terms);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		//Listeners for back button on actionbar
		Button backButton = (Button) this.findViewById(R.id.buttonGeneralBack);
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Going through onBackPressed gives the on-screen button the same exit animation
				// as the system back key.
				onBackPressed();
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		// Called right after finish so that the slide animation applies to this exit.
		overridePendingTransition(R.anim.animation_slide_from_left, R.anim.animation_slide_to_right);
	}
}
