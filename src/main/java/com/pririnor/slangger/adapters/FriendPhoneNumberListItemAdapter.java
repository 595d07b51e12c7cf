/*
 * Lists users' phone numbers, each labelled with the mobile string, and places a call to that
 * number when a row is tapped. Rows are recycled through a ViewHolder stored in the view's tag,
 * while the click listener is replaced on each bind.
 */
package com.pririnor.slangger.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;

import java.util.ArrayList;

public class FriendPhoneNumberListItemAdapter extends ArrayAdapter<User> {

    private static final String PHONE_PREFIX = "tel:";
    private final Context mContext;
    private final ArrayList<User> mUsers;

    public FriendPhoneNumberListItemAdapter(Context pContext, ArrayList<User> pUsers) {
        // The layout id is only used by ArrayAdapter's default getView, which is overridden; rows
        // are inflated from list_item_user_phone.
        super(pContext, R.layout.activity_conversation_information, pUsers);
        this.mContext = pContext;
        this.mUsers = pUsers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final User item = mUsers.get(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_user_phone, null);
            holder = new ViewHolder();
            holder.textViewPhoneNumber = (TextView) convertView.findViewById(R.id.textViewPhoneNumber);
            holder.textViewLabel = (TextView) convertView.findViewById(R.id.textViewLabel);

            holder.textViewPhoneNumber.setTypeface(Lato.getRegular(mContext));
            holder.textViewLabel.setTypeface(Lato.getRegular(mContext));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewPhoneNumber.setText(item.getPhone());
        holder.textViewLabel.setText(mContext.getString(R.string.mobile));

        // The listener is set on the whole row rather than a button, and rebound on each bind so a
        // recycled row calls the user it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialerIntent(item.getPhone());
            }
        });

        return convertView;
    }

    private void openDialerIntent(String pPhone) {
        // ACTION_CALL starts the call directly rather than opening the dialer with the number
        // filled in. Example: 600123456 becomes tel:600123456.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(PHONE_PREFIX + pPhone));
        mContext.startActivity(intent);
    }

    private static class ViewHolder {
        TextView textViewLabel;
        TextView textViewPhoneNumber;
    }
}
