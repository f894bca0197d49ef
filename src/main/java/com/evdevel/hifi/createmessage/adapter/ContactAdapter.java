/*
 * Shows contacts as selectable rows and keeps the chosen ones in two maps keyed by user id: one
 * maps the id to itself, the other maps the id to its Contact. Tapping a row toggles its tick and
 * updates both maps. It then writes the selected ids to the draft as one comma-joined string
 * through CreateMessageDAO. refreshList replaces the selection from an outside list, addAllItem
 * replaces the rows shown, and getList returns the selected Contacts. addAllItem leaves the
 * selection alone, so a row whose id is still selected shows its tick again.
 */
package com.evdevel.hifi.createmessage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Contact;
import com.evdevel.hifi.model.CreateMessage;
import com.evdevel.hifi.persistence.CreateMessageDAO;
import com.evdevel.hifi.util.ImageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ItemViewHolder> {

    private List<Contact> mContactList;
    private Context mContext;
    /**
     * Selected ids, with each id stored as both key and value. It drives the tick in
     * onBindViewHolder and supplies the ids that selectedContact writes.
     */
    private Map<String, String> mUserSelectedContactList;
    /**
     * Selected Contacts by user id, read by getList. addContact, removeContact, refreshList and
     * removeAllItem keep it in step with mUserSelectedContactList.
     */
    private Map<String, Contact> mUserRetrieveContactList;
    private CreateMessageDAO mCreateMessageDAO;

    public ContactAdapter(Context context) {
        mContext = context;
        mCreateMessageDAO = new CreateMessageDAO(mContext);
        mContactList = new ArrayList<Contact>();
        mUserSelectedContactList = new HashMap<>();
        mUserRetrieveContactList = new HashMap<>();
    }

    @Override
    public int getItemCount() {
        return mContactList.size();
    }

    @Override
    public ContactAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.d_create_message_view_contact_item, parent, false);
        return new ItemViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final ItemViewHolder selectedItemViewHolder, int position) {
        final Contact contact = mContactList.get(position);

        selectedItemViewHolder.txtName.setText(contact.getmName());
        if (contact.getmAvatar() != null && contact.getmAvatar().length() != 0) {
            Picasso.with(mContext)
                    .load(contact.getmAvatar())
                    .resize(100,100)
                    .error(R.drawable.ic_logo_profile_image)
                    .placeholder(R.drawable.ic_logo_profile_image)
                    .into(selectedItemViewHolder.imgPhoto);
        } else {
            selectedItemViewHolder.imgPhoto.setImageBitmap(ImageHelper.compressFromResource(mContext.getResources(), R.drawable.ic_logo_profile_image, 100, 100));
        }

        // The tick state comes from the map rather than the holder, because a recycled holder
        // still carries the previous row's visibility. The put and remove below leave the map's
        // contents unchanged.
        if (mUserSelectedContactList.containsKey(contact.getmUsrID())) {
            selectedItemViewHolder.rlSelect.setVisibility(View.VISIBLE);
            mUserSelectedContactList.put(contact.getmUsrID(), contact.getmUsrID());
        } else {
            selectedItemViewHolder.rlSelect.setVisibility(View.GONE);
            mUserSelectedContactList.remove(contact.getmUsrID());
        }

        selectedItemViewHolder.contactLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Bind has just set the tick's visibility from the map, so that visibility stands
                // for the row's current state. The click flips it, then persists the new
                // selection.
                if (selectedItemViewHolder.rlSelect.getVisibility() == View.VISIBLE) {
                    removeContact(selectedItemViewHolder, contact);
                } else {
                    addContact(selectedItemViewHolder, contact);
                }
                selectedContact();
            }
        });
    }

    private void removeContact(ItemViewHolder selectedItemViewHolder, Contact contact) {
        selectedItemViewHolder.rlSelect.setVisibility(View.GONE);
        mUserSelectedContactList.remove(contact.getmUsrID());
        mUserRetrieveContactList.remove(contact.getmUsrID());
    }

    private void addContact(ItemViewHolder selectedItemViewHolder, Contact contact) {
        selectedItemViewHolder.rlSelect.setVisibility(View.VISIBLE);
        mUserSelectedContactList.put(contact.getmUsrID(), contact.getmUsrID());
        mUserRetrieveContactList.put(contact.getmUsrID(), contact);
    }


    /**
     * Replaces the whole selection with the given list; an empty list clears it. Both paths
     * persist the ids and rebind every row. Contacts that share an id collapse into one entry.
     */
    public void refreshList(List<Contact> selectedContactList) {
        Contact contact;
        int listSize = selectedContactList.size();
        if (listSize > 0) {
            mUserSelectedContactList.clear();
            mUserRetrieveContactList.clear();
            for (int i = 0; i < selectedContactList.size(); i++) {
                contact = selectedContactList.get(i);
                mUserSelectedContactList.put(contact.getmUsrID(), contact.getmUsrID());
                mUserRetrieveContactList.put(contact.getmUsrID(), contact);
            }
        } else {
            mUserSelectedContactList.clear();
            mUserRetrieveContactList.clear();
        }
        selectedContact();
        notifyDataSetChanged();
    }

    /**
     * Joins the selected ids with commas, so ids "7" and "9" give "7,9" in HashMap iteration
     * order, not tap order. It removes the trailing comma and stores the string on the draft under
     * CreateMessage.MESSAGE_ID. With nothing selected it stores null.
     */
    private void selectedContact() {
        StringBuilder contactIdBuilder = new StringBuilder();
        for (String key : mUserSelectedContactList.keySet()) {
            contactIdBuilder.append(String.valueOf(mUserSelectedContactList.get(key)));
            contactIdBuilder.append(",");
        }
        if (contactIdBuilder.length() != 0) {
            String contactId = contactIdBuilder.toString();
            contactId = contactId.substring(0, contactId.length() - 1);
            mCreateMessageDAO.updateHfID(contactId, CreateMessage.MESSAGE_ID);
        } else {
            mCreateMessageDAO.updateHfID(null, CreateMessage.MESSAGE_ID);
        }
    }

    /**
     * Returns a new list, in the HashMap's order, so callers can change it without touching the
     * selection.
     */
    public List<Contact> getList() {
        List<Contact> nameList = new ArrayList<Contact>();
        for (Contact contact : mUserRetrieveContactList.values()) {
            nameList.add(contact);
        }
        return nameList;
    }

    /**
     * Replaces the rows shown and keeps the selection maps as they are.
     */
    public void addAllItem(List<Contact> mList) {
        mContactList.clear();
        mContactList.addAll(mList);
        notifyDataSetChanged();
    }

    /**
     * Clears rows and selection but does not call selectedContact, so the ids already stored on
     * the draft stay as they were.
     */
    public void removeAllItem() {
        mUserSelectedContactList.clear();
        mUserRetrieveContactList.clear();
        mContactList.clear();
        notifyDataSetChanged();
    }


    /**
     * Holds the row's views; rlSelect is the tick that bind and the click handler show or hide.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout contactLinearLayout;
        RelativeLayout rlSelect;
        TextView txtName;
        ImageView imgPhoto;

        ItemViewHolder(View v) {
            super(v);
            contactLinearLayout = (RelativeLayout) v.findViewById(R.id.rl_contact);
            rlSelect = (RelativeLayout) v.findViewById(R.id.rl_profile_photo);
            txtName = (TextView) v.findViewById(R.id.txt_name);
            imgPhoto = (ImageView) v.findViewById(R.id.img_profile_photo);
        }
    }

}
