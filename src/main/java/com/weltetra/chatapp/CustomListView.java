/*
 * A ListView with a pull-to-refresh header. Every touch event is fanned out to a list of
 * registered listeners. Overscrolling above the top while dragging reveals the header, and
 * reaching the overscroll limit marks the list as pulled. Lifting the finger while pulled posts
 * the runnable given to setOnOverScroll and then hides the header.
 */
package com.weltetra.chatapp;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetra.chatapp.uk.R;

import java.util.ArrayList;
import java.util.List;

public class CustomListView extends ListView {
	private List<OnTouchListener> touchListeners;
	private Runnable onOverScrollRunnable;
	private boolean pulled;
	private TextView txtPullToRefresh;
	private int scrollDifference;
	private Context mContext;
	private int mMaxYOverscrollDistance;
	private float density;
	/**
	 * In dp; init multiplies it by the screen density, so a density of 2 gives a limit of 60 px.
	 */
	private static final int MAX_Y_OVERSCROLL_DISTANCE = 30;

	public CustomListView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		touchListeners = new ArrayList<OnTouchListener>();
		setOverScrollMode(OVER_SCROLL_ALWAYS);
		setHeaderDividersEnabled(false);
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		density = metrics.density;
		
		View pullToRefreshHeader = LayoutInflater.from(mContext)
				.inflate(R.layout.list_pull_refresh_header, null);
		addHeaderView(pullToRefreshHeader);		
		txtPullToRefresh = (TextView)pullToRefreshHeader.findViewById(R.id.txt_pull_to_refresh);
		txtPullToRefresh.setVisibility(View.GONE);
		
		mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);

		// The view's single touch listener dispatches to every registered listener and returns
		// false, so ListView still handles scrolling itself.
		this.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				for (int i = 0; i < touchListeners.size(); i++) {
					touchListeners.get(i).onTouch(v, event);
				}
				return false;
			}
		});
		
		addOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (pulled) {
						// Posting runs the refresh after the current touch handling finishes, and
						// the flag is cleared so one release triggers it once.
						new Handler().post(onOverScrollRunnable);
						pulled = false;
					}
					txtPullToRefresh.setVisibility(GONE);
				}
				return false;
			}
		});
	}

	public void addOnTouchListener(OnTouchListener l) {
		this.touchListeners.add(l);
	}
	
	public void setOnOverScroll(Runnable onOverScrollRunnable) {
		this.onOverScrollRunnable = onOverScrollRunnable;
	}
	
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (isTouchEvent) {
			// The first overscroll above the top shows the header and shifts scrollY by the
			// header's height.
			if (scrollY < 0) {
				if (txtPullToRefresh.getVisibility() == View.GONE) {
					txtPullToRefresh.setText("pull to refresh");
					txtPullToRefresh.setVisibility(View.VISIBLE);
					scrollDifference = txtPullToRefresh.getHeight();
					scrollY += scrollDifference;
				}
			}
			// Pulled only at exactly the limit, for example -60 at density 2; any other value,
			// such as dragging back down, clears it.
			pulled = scrollY == -mMaxYOverscrollDistance;
			if (pulled) {
				txtPullToRefresh.setText("release to refresh");
			}
		}
		// The caller's maxOverScrollY is replaced with this view's density-scaled limit.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX,
				mMaxYOverscrollDistance, isTouchEvent);
	}
}
