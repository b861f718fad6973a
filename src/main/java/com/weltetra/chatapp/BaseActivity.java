package com.weltetra.chatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.weltetra.chatapp.uk.R;

/**
 * Base of the app's activities: a busy indicator, the soft keyboard, and navigation with the
 * slide animations (from the right going forward, from the left going back).
 */
public class BaseActivity extends FragmentActivity {
	private ProgressDialog loadingDialog;

	/**
	 * Shows the busy indicator; a second call while it is up changes nothing.
	 */
	public void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("Loading...");
		}
		if (!loadingDialog.isShowing())
			loadingDialog.show();
	}

	/**
	 * Hides the busy indicator, if it is up.
	 */
	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	public void hideKeyboard(IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	public void showKeyboard(EditText field) {
		field.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
	}

	public void startActivity(Intent intent, boolean animate) {
		startActivity(intent);
		if (animate)
			overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);
	}

	public void startActivityForResult(Intent intent, int requestCode, boolean animate) {
		startActivityForResult(intent, requestCode);
		if (animate)
			overridePendingTransition(R.anim.animation_slide_from_right, R.anim.animation_slide_to_left);
	}

	public void finish(boolean animate) {
		finish();
		if (animate)
			overridePendingTransition(R.anim.animation_slide_from_left, R.anim.animation_slide_to_right);
	}

	/**
	 * Shows messages[index] under title; its button ("Next" while more remain, "OK" on the last)
	 * shows the next message.
	 */
	public void showSeriesMessages(final Activity ctx, final String title, final String[] messages, final int index) {
		if (index >= messages.length)
			return;
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(messages[index])
				.setPositiveButton(index < messages.length - 1 ? "Next" : "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showSeriesMessages(ctx, title, messages, index + 1);
					}
				}).show();
	}
}
