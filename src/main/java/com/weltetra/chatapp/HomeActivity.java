package com.weltetra.chatapp;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.LocationUtils;

/**
 * The screen after login and the splash. It hosts the five tabs of TabPagerAdapter in a
 * ViewPager, shows the current tab's own action bar, and tells the tabs when they are selected
 * or left. The tab action bars lead to the screens for a new chat, adding contacts and the radar
 * and moments filters.
 */
public class HomeActivity extends BaseActivity {
	/** Asked for by MomentsFragment: the cover photo picked in ImageChooserActivity. */
	static final int REQUEST_COVER_PHOTO = 3;
	private static final int REQUEST_UPLOAD_COVER = 4;
	private static final int REQUEST_FILTER_RADAR = 5;
	private static final int REQUEST_FILTER_MOMENTS = 6;

	private static final int[] TAB_IDS = { R.id.tab_chats, R.id.tab_contacts, R.id.tab_radar,
			R.id.tab_moments, R.id.tab_settings };
	/** The entry buttons the tab action bars may hold. */
	private static final int[] ENTRY_IDS = { R.id.btn_new_chat, R.id.btn_add_contacts,
			R.id.btn_filter_radar, R.id.btn_filter_moments };

	private ViewPager viewPager;
	private TextView txtUnread;
	/** The tabs by position, registered as they attach. */
	private BaseFragment[] fragments = new BaseFragment[TAB_IDS.length];
	private int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		txtUnread = (TextView) findViewById(R.id.tab_unread);
		viewPager = (ViewPager) findViewById(R.id.home_pager);
		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (fragments[currentPage] != null)
					fragments[currentPage].onHideFragment();
				currentPage = position;
				showPage(position);
			}
		});

		for (int i = 0; i < TAB_IDS.length; i++) {
			final int page = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(page);
				}
			});
		}
		// Tabs restored with the activity attached before the pager existed.
		showPage(currentPage);

		ChatApp.getApp().getMyUserInfo();
		// Each new fix is kept for the radar; logging out stops the updates.
		LocationUtils.startLocationUpdates(getApplicationContext());
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof BaseFragment) {
			BaseFragment tab = (BaseFragment) fragment;
			fragments[tab.getPosition()] = tab;
			// The first page attaches only when the pager is laid out.
			if (viewPager != null && tab.getPosition() == currentPage)
				showPage(currentPage);
		}
	}

	/**
	 * Shows the tab's action bar, wires its entry button and calls the tab's onPageSelected.
	 * Does nothing until the tab has attached.
	 */
	private void showPage(int position) {
		BaseFragment tab = fragments[position];
		if (tab == null)
			return;
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(tab.getActionBarLayoutId());
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View bar = actionBar.getCustomView();
		for (int id : ENTRY_IDS) {
			View entry = bar.findViewById(id);
			if (entry != null)
				entry.setOnClickListener(entryClick);
		}
		tab.onPageSelected();
	}

	private View.OnClickListener entryClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_new_chat) {
				// Without a chat_id, confirming the selection starts a new chat.
				Intent i = new Intent(getApplicationContext(), SelectContactsActivity.class);
				i.putExtra("selectType", SelectContactsActivity.TYPE_INVITE_USERS);
				startActivity(i, true);
			} else if (id == R.id.btn_add_contacts) {
				startActivity(new Intent(getApplicationContext(), AddContactsActivity.class), true);
			} else if (id == R.id.btn_filter_radar) {
				startActivityForResult(new Intent(getApplicationContext(), FilterRadarActivity.class),
						REQUEST_FILTER_RADAR, true);
			} else if (id == R.id.btn_filter_moments) {
				startActivityForResult(new Intent(getApplicationContext(), FilterMomentsActivity.class),
						REQUEST_FILTER_MOMENTS, true);
			}
		}
	};

	/**
	 * Shows the total unread count on the Chats tab; hidden at 0, "99+" above 99.
	 */
	public void setUnread(int unread) {
		if (unread > 0) {
			txtUnread.setText(unread > 99 ? "99+" : unread + "");
			txtUnread.setVisibility(View.VISIBLE);
		} else {
			txtUnread.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_COVER_PHOTO) {
			Intent i = new Intent(getApplicationContext(), AddMomentActivity.class);
			i.putExtra("selectedImagePath", data.getStringExtra("filepath"));
			i.putExtra("uploadType", AddMomentActivity.TYPE_UPLOAD_COVER);
			startActivityForResult(i, REQUEST_UPLOAD_COVER, true);
		} else if (requestCode == REQUEST_UPLOAD_COVER) {
			MomentsFragment.fragment.refreshHeader();
		} else if (requestCode == REQUEST_FILTER_RADAR) {
			RadarFragment.fragment.refreshRadar();
		} else if (requestCode == REQUEST_FILTER_MOMENTS) {
			MomentsFragment.fragment.refreshMoments();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ChatApp.getApp().saveContent();
	}
}
