/*
 * Binds contacts to rows with name, phone, a photo loaded by URL with a placeholder, and an added
 * mark. The mark shows only when the adapter is selectable and the contact is either a friend
 * according to UserInteractor or has its added flag set. The two-argument constructor makes the
 * adapter selectable. Row views are cached in a ViewHolder stored in each row's tag.
 */
package com.pririnor.slangger.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.UIHelpers;
import com.pririnor.slangger.interactors.UserInteractor;

import java.util.ArrayList;

public class ContactsListItemAdapter extends ArrayAdapter<User> {

    private final Context mContext;
    private final ArrayList<User> mContacts;
    /**
     * Boxed Boolean that is unboxed in getView. Passing false through the three-argument
     * constructor hides the mark on every row.
     */
    private final Boolean mSelectable;

    public ContactsListItemAdapter(Context pContext, ArrayList<User> pContacts) {
        super(pContext, R.layout.activity_conversation, pContacts);
        this.mContext = pContext;
        this.mContacts = pContacts;
        this.mSelectable = true;
    }

    public ContactsListItemAdapter(Context pContext, ArrayList<User> pContacts, Boolean pSelectable) {
        super(pContext, R.layout.activity_conversation, pContacts);
        this.mContext = pContext;
        this.mContacts = pContacts;
        this.mSelectable = pSelectable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final User item = mContacts.get(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_contact, null);
            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            holder.textViewPhone = (TextView) convertView.findViewById(R.id.textViewPhone);
            holder.imageViewUser = (ImageView) convertView.findViewById(R.id.imageViewUser);
            holder.imageViewAdded = (ImageView) convertView.findViewById(R.id.imageViewAdded);

            holder.textViewName.setTypeface(Lato.getRegular(mContext));
            holder.textViewPhone.setTypeface(Lato.getRegular(mContext));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewName.setText(item.getName());
        holder.textViewPhone.setText(item.getPhone());
        // Called on every bind with the placeholder as fallback, so each row requests the current
        // contact's image rather than keeping the last one.
        UIHelpers.setImageURL(mContext, holder.imageViewUser, item.getImageURL(), R.drawable.user_placeholder);

        // Every visible branch also checks mSelectable: with mSelectable false, even a friend gets
        // INVISIBLE. INVISIBLE rather than GONE keeps the mark's space, so the row layout does not
        // shift between states.
        if (mSelectable && UserInteractor.isFriend(mContext, item)) {
            holder.imageViewAdded.setVisibility(View.VISIBLE);
        } else if (mSelectable && item.getAdded()) {
            holder.imageViewAdded.setVisibility(View.VISIBLE);    
        } else {
        	holder.imageViewAdded.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView imageViewAdded;
        ImageView imageViewUser;
        TextView textViewName;
        TextView textViewPhone;
    }
}
