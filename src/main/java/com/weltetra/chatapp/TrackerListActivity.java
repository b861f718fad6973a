package com.weltetra.chatapp;

import android.app.ListActivity;

/**
 * The list screen base that BaseListActivity builds on.
 */
public class TrackerListActivity extends ListActivity {
}
