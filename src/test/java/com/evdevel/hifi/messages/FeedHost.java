/*
 * Gives the first page of HomeViewPagerAdapter a bare activity to live in. onCreate makes a
 * FrameLayout with a generated id the whole content view and adds that page into it, so tests can
 * drive the feed fragment on its own.
 */
package com.evdevel.hifi.messages;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.evdevel.hifi.home.adapter.HomeViewPagerAdapter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/** Hosts the home screen's first tab as HomeActivity's pager makes it, in an expanded panel. */
public class FeedHost extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The panel is never added to the view tree; it exists only to be handed to the adapter,
        // already expanded.
        SlidingUpPanelLayout panel = new SlidingUpPanelLayout(this);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        getSupportFragmentManager().beginTransaction()
                .add(container.getId(), new HomeViewPagerAdapter(getSupportFragmentManager(), panel).getItem(0))
                .commitNow();
    }
}
