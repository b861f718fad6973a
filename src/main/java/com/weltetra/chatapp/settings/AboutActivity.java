/*
 * Shows a fixed About layout under its own custom action bar. The back button is the only control,
 * and it closes the screen through BaseActivity's finish(true).
 */
package com.weltetra.chatapp.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;

import com.weltetra.chatapp.BaseActivity;
import com.weltetra.chatapp.uk.R;

/**
 * Static About screen; the back button closes it.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionbar = getActionBar();
        actionbar.setCustomView(R.layout.actionbar_top_about);
        // With only DISPLAY_SHOW_CUSTOM set, the action bar shows the custom view in place of its
        // title.
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        findViewById(R.id.buttonAboutBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(true);
            }
        });
    }
}
