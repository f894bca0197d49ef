/*
 * Added with addOnItemTouchListener, it freezes a list; removing it unfreezes the list.
 */
package com.evdevel.hifi.util;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * While added to a RecyclerView, takes every touch, so the list neither scrolls nor takes taps.
 */
public class RecyclerViewDisabler implements RecyclerView.OnItemTouchListener {

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Intercepting sends the whole gesture to onTouchEvent, which drops it, so neither the
        // children nor scrolling see it.
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    /**
     * Nothing to do here, since this listener intercepts every event anyway.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
