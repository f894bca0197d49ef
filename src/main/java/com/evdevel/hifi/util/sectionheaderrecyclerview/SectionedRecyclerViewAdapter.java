/*
 * Flattens an ordered map of sections into one run of positions, each section taking a header row
 * plus its items. Position lookups walk the sections in insertion order, subtracting each
 * section's size. View types encode both the section and whether the row is a header, so
 * onCreateViewHolder finds the section from the type alone. Adding or removing sections sends no
 * notification, so changes show only after a notify call.
 */
package com.evdevel.hifi.util.sectionheaderrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows its sections one after the other, in the order they were added, each as a header row
 * followed by the section's items.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keyed by tag: adding under a tag already present replaces that section, and LinkedHashMap
     * keeps its original place.
     */
    private final Map<String, StatelessSectionRecyclerView> mSections = new LinkedHashMap<>();
    /**
     * Each section gets two view types of its own, kept when it is removed and added again: even
     * for its header, odd for its items.
     */
    private final Map<StatelessSectionRecyclerView, Integer> mViewTypes = new HashMap<>();
    private final Map<Integer, StatelessSectionRecyclerView> mSectionsByViewType = new HashMap<>();
    /**
     * The next free even type; it grows by two for each new section and is never reused.
     */
    private int mNextViewType;

    public void addSection(String tag, StatelessSectionRecyclerView section) {
        mSections.put(tag, section);
        // A section seen before keeps its types, so holders already created for it still match.
        if (!mViewTypes.containsKey(section)) {
            mViewTypes.put(section, mNextViewType);
            mSectionsByViewType.put(mNextViewType, section);
            mNextViewType += 2;
        }
    }

    public void removeSection(String tag) {
        // Only hides the section; its view types stay mapped.
        mSections.remove(tag);
    }

    public void removeAllSections() {
        mSections.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSectionRecyclerView section : mSections.values()) {
            // Each section adds one row for its header; sections with 3 and 0 items give 4 + 1 = 5
            // rows.
            count += 1 + section.getContentItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (StatelessSectionRecyclerView section : mSections.values()) {
            int size = 1 + section.getContentItemsTotal();
            if (position < size) {
                // Take section A (types 0/1, 3 items) and section B (types 2/3). Position 4 passes
                // A's four rows, becomes 0 in B and returns 2.
                return mViewTypes.get(section) + (position == 0 ? 0 : 1);
            }
            position -= size;
        }
        // A position past the last row throws.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Subtracting the remainder gives the section's even base: type 3 maps to base 2, which is
        // section B.
        StatelessSectionRecyclerView section = mSectionsByViewType.get(viewType - viewType % 2);
        boolean header = viewType % 2 == 0;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(header ? section.mHeaderResourceId : section.mItemResourceId, parent, false);
        // The section creates its own holder around the view inflated from its layout ids.
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (StatelessSectionRecyclerView section : mSections.values()) {
            int size = 1 + section.getContentItemsTotal();
            // This is the same walk as getItemViewType; a position past the end binds nothing.
            if (position == 0) {
                section.onBindHeaderViewHolder(holder);
                return;
            } else if (position < size) {
                // Subtracting 1 skips the header, so item indexes start at 0: position 3 in A
                // binds item 2.
                section.onBindItemViewHolder(holder, position - 1);
                return;
            }
            position -= size;
        }
    }
}
