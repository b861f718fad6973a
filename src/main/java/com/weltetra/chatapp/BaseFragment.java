package com.weltetra.chatapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * One of HomeActivity's tabs. The subclass names its title, its content layout, the action bar
 * layout HomeActivity shows while it is the current tab, and its tab index in TabPagerAdapter.
 * The loading indicator, keyboard and navigation calls go to the HomeActivity it is attached to.
 */
public abstract class BaseFragment extends Fragment implements OnPageSelectedListener {

	protected HomeActivity homeActivtiy;
	private int layoutId;
	private int actionBarLayoutId;
	private int position;

	public BaseFragment(String title, int layoutId, int actionBarLayoutId, int position) {
		this.layoutId = layoutId;
		this.actionBarLayoutId = actionBarLayoutId;
		this.position = position;
	}

	/**
	 * Sets up the views of the freshly inflated layout; called before onCreateView returns it.
	 */
	public abstract void init(View view);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		homeActivtiy = (HomeActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layoutId, container, false);
		init(view);
		return view;
	}

	public int getActionBarLayoutId() {
		return actionBarLayoutId;
	}

	public int getPosition() {
		return position;
	}

	public HomeActivity getHomeActivity() {
		return homeActivtiy;
	}

	public Context getApplicationContext() {
		return homeActivtiy.getApplicationContext();
	}

	public void showLoading() {
		homeActivtiy.showLoading();
	}

	public void hideLoading() {
		homeActivtiy.hideLoading();
	}

	public void hideKeyboard(IBinder windowToken) {
		homeActivtiy.hideKeyboard(windowToken);
	}

	public void showKeyboard(EditText field) {
		homeActivtiy.showKeyboard(field);
	}

	public void startActivity(Intent intent, boolean animate) {
		homeActivtiy.startActivity(intent, animate);
	}

	/**
	 * Called when the user leaves this tab.
	 */
	public void onHideFragment() {
	}

	/**
	 * Called when this tab becomes the current one.
	 */
	@Override
	public void onPageSelected() {
	}
}
