/*
 * Binds conversations to rows with an image, a name, a sub-detail line and a selection mark. The
 * name and sub-detail come from ConversationPresenter; the sub-detail also receives the current
 * user's id from SlanggerApplication. A conversation with exactly one user shows that user's photo
 * with the user placeholder; any other conversation shows its own image with the group
 * placeholder. The mark appears when the adapter is selectable and the conversation reports itself
 * selected.
 */
package com.pririnor.slangger.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.UIHelpers;
import com.pririnor.slangger.presenters.ConversationPresenter;

import java.util.ArrayList;

public class ConversationListItemAdapter extends ArrayAdapter<Conversation> {

    private final Context mContext;
    private final ArrayList<Conversation> mConversations;
    /**
     * Set to true by the two-argument constructor; false hides the selection mark on every row.
     */
    private final Boolean mSelectable;

    public ConversationListItemAdapter(Context pContext, ArrayList<Conversation> pConversations) {
        // The layout id is only used by ArrayAdapter's default getView, which is overridden; rows
        // are inflated from list_item_conversation.
        super(pContext, R.layout.activity_send_sound, pConversations);
        this.mContext = pContext;
        this.mConversations = pConversations;
        this.mSelectable = true;
    }

    public ConversationListItemAdapter(Context pContext, ArrayList<Conversation> pConversations, Boolean pSelectable) {
        super(pContext, R.layout.activity_send_sound, pConversations);
        this.mContext = pContext;
        this.mConversations = pConversations;
        this.mSelectable = pSelectable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Conversation item = mConversations.get(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_conversation, null);
            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            holder.textViewSubDetail = (TextView) convertView.findViewById(R.id.textViewSubDetail);

            holder.textViewName.setTypeface(Lato.getRegular(mContext));
            holder.textViewSubDetail.setTypeface(Lato.getRegular(mContext));

            holder.imageViewUser = (ImageView) convertView.findViewById(R.id.imageViewUser);
            holder.imageViewSelected = (ImageView) convertView.findViewById(R.id.imageViewSelected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //If conversation only has one user, show the user image
        if (item.getUsers().size() == 1) {
            // A conversation with no users, or with two or more, takes the else branch and uses
            // the group image.
            User user = item.getUsers().get(0);
            UIHelpers.setImageURL(mContext, holder.imageViewUser, user.getImageURL(), R.drawable.user_placeholder);    
        } else {
            UIHelpers.setImageURL(mContext, holder.imageViewUser, item.getImageURL(), R.drawable.group_placeholder);
        }

        holder.textViewName.setText(ConversationPresenter.getConversationName(item));
        // The user id is read on each bind, so the row uses whatever id is stored when it is
        // shown.
        holder.textViewSubDetail.setText(ConversationPresenter.getConversationSubDetail(item,SlanggerApplication.getUserId(mContext)));

        // Visibility is set in both branches, so a recycled row never keeps the mark from its
        // previous conversation. INVISIBLE keeps the mark's space reserved.
        if (mSelectable && item.getIsSelected()) {
            holder.imageViewSelected.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewSelected.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView imageViewSelected;
        ImageView imageViewUser;
        TextView textViewName;
        TextView textViewSubDetail;
    }
}
