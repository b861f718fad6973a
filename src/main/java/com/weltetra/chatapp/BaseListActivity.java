/*
 * Makes the back key finish the list screen with a slide-out animation, which
 * overridePendingTransition applies right after finish. Other keys go to the parent class.
 */
package com.weltetra.chatapp;

import android.view.KeyEvent;

import com.weltetra.chatapp.uk.R;

public class BaseListActivity extends TrackerListActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.animation_slide_from_left, R.anim.animation_slide_to_right);
            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
