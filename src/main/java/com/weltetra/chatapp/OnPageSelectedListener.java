package com.weltetra.chatapp;

// Callback for when a page has been selected.
public interface OnPageSelectedListener {
    /**
     * Takes no page argument, so implementers determine the selected page themselves.
     */
    void onPageSelected();
}
