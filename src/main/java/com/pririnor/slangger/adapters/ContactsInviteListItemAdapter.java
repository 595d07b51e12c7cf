/*
 * Binds a list of contacts to rows showing name, phone and an invite button. Tapping the button
 * logs the invite with SlanggerParseAnalytics, then opens a messaging app with the contact's phone
 * as recipient and an invite message prefilled as the body. Rows are recycled through a ViewHolder
 * kept in each row's tag.
 */
package com.pririnor.slangger.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.SlanggerParseAnalytics;

import java.util.ArrayList;

public class ContactsInviteListItemAdapter extends ArrayAdapter<User> {

    private final Context mContext;
    private final ArrayList<User> mContacts;

    public ContactsInviteListItemAdapter(Context pContext, ArrayList<User> pContacts) {
        // The layout id given here is only used by ArrayAdapter's default getView, which is
        // overridden. Rows are actually inflated from list_item_contact_without_app.
        super(pContext, R.layout.activity_conversation, pContacts);
        this.mContext = pContext;
        this.mContacts = pContacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final User item = mContacts.get(position);
        ViewHolder holder;

        if (convertView == null) {
            // Typefaces are set only when a row is first inflated; recycled rows keep them.
            convertView = View.inflate(mContext, R.layout.list_item_contact_without_app, null);
            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            holder.textViewPhone = (TextView) convertView.findViewById(R.id.textViewPhone);

            holder.textViewName.setTypeface(Lato.getRegular(mContext));
            holder.textViewPhone.setTypeface(Lato.getRegular(mContext));

            holder.buttonInvite = (Button) convertView.findViewById(R.id.buttonAction);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // Text and listener are rebound on every call, so recycled rows show and invite the
        // current contact.
        holder.textViewName.setText(item.getName());
        holder.textViewPhone.setText(item.getPhone());
        holder.buttonInvite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SlanggerParseAnalytics.trackInviteContact(mContext,item.getPhone());
                // Example: phone 600123456 gives the URI smsto:600123456, which ACTION_SENDTO
                // hands to a messaging app with that recipient.
                Uri uri = Uri.parse(URI_SEND_MESSAGE + item.getPhone());
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                // The body is the user's name, a space, then the invite text; SMS apps read it
                // from the sms_body extra.
                intent.putExtra(SMS_BODY_TAG, SlanggerApplication.getUserName(mContext) + " " + mContext.getString(R.string.invite_text));
                mContext.startActivity(intent);
            }

        });
        
        return convertView;
    }

    private static class ViewHolder {
        Button buttonInvite;
        TextView textViewName;
        TextView textViewPhone;
    }

    private static final String URI_SEND_MESSAGE = "smsto:";
    private static final String SMS_BODY_TAG = "sms_body";
}
