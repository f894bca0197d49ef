/*
 * Supplies username suggestions for a text box from a list of Comments, and each row shows an
 * avatar, the full name and the username. Callers fill the rows with addAllItem or append to them
 * with addLoadMoreAll. Both methods update the displayed list and tempItems, the copy that the
 * filter searches. The filter matches the typed text against usernames, ignoring case, on a worker
 * thread. publishResults then refills the displayed list that getView reads, and a chosen row is
 * inserted into the text box as its username.
 */
package com.evdevel.hifi.home.messageforyou.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Comments;
import com.evdevel.hifi.util.ImageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends ArrayAdapter<Comments> {

    /**
     * items is the same list handed to the ArrayAdapter superclass, so clear() and add() in the
     * filter change what getView reads. suggestions holds the matches from the latest filter pass.
     */
    private List<Comments> items, tempItems, suggestions;
    private Context mContext;

    public AutoCompleteAdapter(Context mContext, List<Comments> items) {
        super(mContext, R.layout.b_home_item_autocomplete_comments, items);
        this.mContext = mContext;
        this.items = items;
        // Separate copy kept as the filter source, since the adapter list gets cleared while filtering
        tempItems = new ArrayList<>(items);
        suggestions = new ArrayList<>();

    }

    /**
     * Replaces the contents of both lists so the filter source and the displayed rows start out
     * equal; the list objects are kept and only their contents change.
     */
    public void addAllItem(List<Comments> items) {
        this.items.clear();
        this.tempItems.clear();
        this.items.addAll(items);
        this.tempItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends to both lists, so the new entries are shown now and are searched at the next filter
     * pass.
     */
    public void addLoadMoreAll(List<Comments> list) {
        this.items.addAll(list);
        this.tempItems.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        View mConvertView = convertView;
        if (mConvertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mConvertView = inflater.inflate(R.layout.b_home_item_autocomplete_comments, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mImg_Avatar = mConvertView.findViewById(R.id.img_profile_photo);
            viewHolder.mTxt_Name = mConvertView.findViewById(R.id.txt_name);
            viewHolder.mTxt_Username = mConvertView.findViewById(R.id.txt_usrid);

            mConvertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) mConvertView.getTag();
        }

        // After a filter pass, items holds only the matching rows, so position indexes into the
        // current suggestions.
        Comments comments = items.get(position);

        viewHolder.mTxt_Name.setText(comments.getmFullName());
        viewHolder.mTxt_Username.setText(comments.getmUserName());

        showAvatar(viewHolder, comments);

        return mConvertView;
    }

    private void showAvatar(ViewHolder viewHolder, Comments comments) {

        // An empty avatar string uses the bundled profile drawable scaled to 50 by 50. Otherwise
        // Picasso loads the URL and keys its cache by the version, so a new version fetches a new
        // image. The same drawable is shown while loading and on failure.
        if (!comments.getmAvatar().isEmpty()) {
            Picasso.with(mContext)
                    .load(comments.getmAvatar())
                    .stableKey(comments.getmVersion())
                    .error(R.drawable.ic_logo_profile_image)
                    .placeholder(R.drawable.ic_logo_profile_image)
                    .resize(50, 50)
                    .into(viewHolder.mImg_Avatar);
        } else {
            viewHolder.mImg_Avatar.setImageBitmap(ImageHelper.compressFromResource(
                    mContext.getResources(),
                    R.drawable.ic_logo_profile_image,
                    50,
                    50));
        }
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * Custom Filter implementation for custom suggestions we provide.
     */
    Filter nameFilter = new Filter() {
        // This text replaces the typed fragment when a suggestion is picked: the plain username,
        // without an @ sign.
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Comments) resultValue).getmUserName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results;
            if (constraint != null) {
                // A new list each pass: the one published last may still be read on the UI thread.
                suggestions = new ArrayList<>();
                for (Comments people : tempItems) {
                    if (people.getmUserName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(people);
                    }
                }

                results = new FilterResults();
                results.values = suggestions;
                results.count = suggestions.size();
            } else {
                results = new FilterResults();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Comments> filterList = (ArrayList<Comments>) results.values;
            if (results.count > 0) {
                clear();
                for (Comments people : filterList) {
                    add(people);
                    notifyDataSetChanged();
                }
            } else {
                clear();
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Holds the row's views in the row's tag, so a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        CircleImageView mImg_Avatar;
        TextView mTxt_Name;
        TextView mTxt_Username;
    }
}
