package com.pririnor.slangger.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.activities.ContactsActivity;
import com.pririnor.slangger.activities.ConversationActivity;
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.UIHelpers;

import java.util.ArrayList;

/**
 * Friends grid on the home screen. Item 0 is the add-friend placeholder and opens the contacts
 * screen; every other item opens its conversation on tap and asks to delete it on long press.
 */
public class FriendsGridItemAdapter extends ArrayAdapter<Conversation> {

    /**
     * Implemented by the screen holding the grids; positions are those of the adapter's list.
     */
    public interface ConversationsInterface {
        void deleteGroup(int pPosition);
        void deleteFriend(int pPosition);
        void addGroup();
    }

    private final Context mContext;
    private final ArrayList<Conversation> mConversations;
    private final ConversationsInterface mListener;

    public FriendsGridItemAdapter(Context pContext, ArrayList<Conversation> pConversations, ConversationsInterface pListener) {
        super(pContext, R.layout.grid_item_conversation, pConversations);
        this.mContext = pContext;
        this.mConversations = pConversations;
        this.mListener = pListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Conversation item = mConversations.get(position);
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
            UIHelpers.setImageURL(mContext, holder.imageViewUser, null, R.drawable.user_placeholder);
            holder.textViewName.setText(R.string.add_friend);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ContactsActivity.class);
                    mContext.startActivity(intent);
                }
            });
        } else {
            // A friend conversation links the friend as its first user.
            User user = item.getUsers().get(0);
            UIHelpers.setImageURL(mContext, holder.imageViewUser, user.getImageURL(), R.drawable.user_placeholder);
            holder.textViewName.setText(user.getName());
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
                mListener.deleteFriend(position);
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
