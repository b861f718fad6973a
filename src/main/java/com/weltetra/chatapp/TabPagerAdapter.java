/*
 * Supplies the five tabs in order: chats, contacts, radar, moments and settings.
 */
package com.weltetra.chatapp;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabPagerAdapter extends FragmentPagerAdapter {

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		BaseFragment fragment = null;
		// Any index outside 0 to 4 returns null, so getCount must stay equal to the number of
		// cases.
		switch (index) {
		case 0:
			fragment = new ChatsFragment();
			break;
		case 1:
			fragment = new ContactsFragment();
			break;
		case 2:
			fragment = new RadarFragment();
			break;
		case 3:
			fragment = new MomentsFragment();
			break;
		case 4:
			fragment = new SettingsFragment();
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return 5;
	}

}
