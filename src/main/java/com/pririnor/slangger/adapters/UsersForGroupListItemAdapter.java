/*
 * Lists contacts as rows, each with a name, a phone number, a photo and an added mark. getView
 * inflates a contact row or recycles one and fills it from the User at that position. It shows the
 * mark only when that user's added flag is set.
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

import java.util.ArrayList;

public class UsersForGroupListItemAdapter extends ArrayAdapter<User> {

    private final Context mContext;
    private final ArrayList<User> mContacts;

    public UsersForGroupListItemAdapter(Context context, ArrayList<User> contacts) {
        super(context, R.layout.activity_conversation, contacts);
        mContext = context;
        mContacts = contacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_contact, null);

            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            holder.textViewPhone = (TextView) convertView.findViewById(R.id.textViewPhone);

            // Typefaces are set only at inflation, because recycled rows already carry them.
            holder.textViewName.setTypeface(Lato.getRegular(mContext));
            holder.textViewPhone.setTypeface(Lato.getRegular(mContext));

            holder.imageViewUser = (ImageView) convertView.findViewById(R.id.imageViewUser);
            holder.imageViewAdded = (ImageView) convertView.findViewById(R.id.imageViewAdded);

            convertView.setTag(holder);
        }

        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows are read straight from the list given to the constructor, which is also the list
        // ArrayAdapter holds.
        User item = mContacts.get(position);

        holder.textViewName.setText(item.getName());
        holder.textViewPhone.setText(item.getPhone());

        UIHelpers.setImageURL(mContext, holder.imageViewUser, item.getImageURL(),
        R.drawable.user_placeholder);

        // Both branches set visibility because a recycled row may still show the previous
        // contact's mark. INVISIBLE keeps the mark's space, so rows stay aligned.
        if (item.getAdded()) {
            holder.imageViewAdded.setVisibility(View.VISIBLE);
        }

        else {
            holder.imageViewAdded.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * These views are looked up once per inflated row and reused on every rebind.
     */
    private static class ViewHolder {
        TextView textViewName, textViewPhone;
        ImageView imageViewUser, imageViewAdded;
    }
}
