package com.pririnor.slangger.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.activities.ConversationActivity;
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.UIHelpers;

import java.util.ArrayList;

/**
 * Groups grid on the home screen. Item 0 is the placeholder that asks to create a group; every
 * other item opens its conversation on tap and asks to leave it on long press.
 */
public class GroupsGridItemAdapter extends ArrayAdapter<Conversation> {

    private final Context mContext;
    private final ArrayList<Conversation> mGroups;
    private final FriendsGridItemAdapter.ConversationsInterface mListener;

    public GroupsGridItemAdapter(Context pContext, ArrayList<Conversation> pGroups, FriendsGridItemAdapter.ConversationsInterface pListener) {
        super(pContext, R.layout.grid_item_conversation, pGroups);
        this.mContext = pContext;
        this.mGroups = pGroups;
        this.mListener = pListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Conversation item = mGroups.get(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.grid_item_conversation, null);
            holder = new ViewHolder();
            holder.imageViewUser = (ImageView) convertView.findViewById(R.id.imageViewUser);
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);

            holder.textViewName.setTypeface(Lato.getRegular(mContext));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set again on every bind, so a recycled view acts on its current item.
        if (item.getAddFriend()) {
            // No URL: only the placeholder, and no earlier image request lands on a recycled view.
            UIHelpers.setImageURL(mContext, holder.imageViewUser, null, R.drawable.group_placeholder);
            holder.textViewName.setText(R.string.add_group);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.addGroup();
                }
            });
        } else {
            UIHelpers.setImageURL(mContext, holder.imageViewUser, item.getImageURL(), R.drawable.group_placeholder);
            holder.textViewName.setText(item.getName());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ConversationActivity.class);
                    intent.putExtra(IntentConstants.CONVERSATION_PARAM_NAME, item.getId());
                    mContext.startActivity(intent);
                }
            });
        }

        // The listener ignores position 0, the placeholder.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.deleteGroup(position);
                return true;
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        ImageView imageViewUser;
        TextView textViewName;
    }
}
