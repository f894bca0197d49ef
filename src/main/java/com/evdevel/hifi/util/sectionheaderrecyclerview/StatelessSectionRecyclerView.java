/*
 * Abstract base for one adapter section: a subclass reports how many content items the section
 * holds and creates and binds the view holders for its header and its items. The two layout
 * resource ids, fixed at construction and read by the package's adapter, tell it what to inflate
 * for each.
 */
package com.evdevel.hifi.util.sectionheaderrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * One section of a SectionedRecyclerViewAdapter: a header followed by its items, each inflated
 * from the layout given here.
 */
public abstract class StatelessSectionRecyclerView {

    final int mHeaderResourceId;
    final int mItemResourceId;

    public StatelessSectionRecyclerView(int headerResourceId, int itemResourceId) {
        mHeaderResourceId = headerResourceId;
        mItemResourceId = itemResourceId;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getHeaderViewHolder(View view);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder);

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * @param position the item's position within this section, header not counted
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
