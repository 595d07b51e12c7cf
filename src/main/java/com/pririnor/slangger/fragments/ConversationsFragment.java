/*
 * Home screen that shows two grids, one of one-to-one conversations and one of group
 * conversations. Views, adapters and lists are static, so the static refreshConversations and
 * goToTop act on whatever the latest onResume bound. onCreateView makes new lists. onResume then
 * binds views and adapters, sets the scroll listener and reloads both lists from
 * ConversationInteractor sorted by updatedAt. Grid heights are computed from item counts. Deletes
 * ask for confirmation first. Leaving a group removes it from the list at once and puts it back if
 * the cloud call fails.
 */
package com.pririnor.slangger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.activities.CreateGroupActivity;
import com.pririnor.slangger.adapters.FriendsGridItemAdapter;
import com.pririnor.slangger.adapters.GroupsGridItemAdapter;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.customViews.CustomGridView;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.MessageInteractor;
import com.pririnor.slangger.interactors.UserInteractor;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

public class ConversationsFragment extends Fragment implements FriendsGridItemAdapter.ConversationsInterface {

    /**
     * This is the row height in dp, turned into pixels using the screen density in setGridHeights.
     */
    private static final int GRID_ITEM_HEIGHT = 120;
    private static final int NUM_COLUMNS = 3;
    private static final String UPDATED_AT_FIELD_NAME = "updatedAt";
    private static final int ZERO = 0;
    private static final int ONE = 1;

    /**
     * These statics are shared by all instances. refreshConversations called before the first
     * onCreateView finds mConversations null and throws a NullPointerException.
     */
    private static GridView mGridViewConversations;
    private static GridView mGridViewGroups;
    private static LinearLayout mNoFriendsContainer;
    private static ScrollView mScrollView;
    /**
     * This is the last scroll offset seen by the listener. goToTop scrolls back to this saved
     * offset, not to zero.
     */
    private static int mScrollY;
    private static FragmentActivity mFragmentActivity;
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;

    private static FriendsGridItemAdapter mConversationsAdapter;
    private static GroupsGridItemAdapter mGroupsAdapter;
    private static ArrayList<Conversation> mConversations;
    private static ArrayList<Conversation> mGroups;

    public static ConversationsFragment newInstance() {
        return new ConversationsFragment();
    }

    public ConversationsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // New list objects are made here. The adapters made in loadUIElements take these
        // references, so onCreateView must run before onResume.
        mConversations = new ArrayList<>();
        mGroups= new ArrayList<>();
        mFragmentActivity = getActivity();
        return inflater.inflate(R.layout.fragment_conversations, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadUIElements must come first, because setEvents needs mScrollView and getConversations
        // needs the adapters and mNoFriendsContainer.
        loadUIElements();
        setEvents();
        setFonts();
        getConversations(getActivity());
        // This is paired with homePaused in onPause.
        SlanggerApplication.homeResumed();
    }

    private void setFonts() {
        ((TextView)getView().findViewById(R.id.groups_header)).setTypeface(Lato.getBold(getActivity()));
        ((TextView)getView().findViewById(R.id.conversations_header)).setTypeface(Lato.getBold(getActivity()));
        ((TextView)getView().findViewById(R.id.no_friends_title)).setTypeface(Lato.getBlack(getActivity()));
        ((TextView)getView().findViewById(R.id.no_friends_explanation)).setTypeface(Lato.getRegular(getActivity()));
    }

    @Override
    public void onPause() {
        super.onPause();
        SlanggerApplication.homePaused();
    }

    private void loadUIElements() {
        View currentView = getView();
        // With no view, the statics from the previous binding stay in place.
        if (currentView != null) {
            mScrollView = (ScrollView) currentView.findViewById(R.id.container);
            // The adapters are rebuilt on every resume with this fragment as their callback, so
            // deleteGroup, deleteFriend and addGroup come back here.
            mGroupsAdapter = new GroupsGridItemAdapter(getActivity(), mGroups, this);
            mConversationsAdapter = new FriendsGridItemAdapter(getActivity(), mConversations, this);
            mGridViewConversations = (CustomGridView) currentView.findViewById(R.id.gridViewFriends);
            mGridViewConversations.setAdapter(mConversationsAdapter);
            mGridViewGroups = (CustomGridView) currentView.findViewById(R.id.gridViewGroups);
            mGridViewGroups.setAdapter(mGroupsAdapter);
            mNoFriendsContainer = (LinearLayout) currentView.findViewById(R.id.no_friends_container);
        }
    }

    private void setEvents() {
        // onResume runs this each time: the last resume's listener is taken off first.
        mScrollView.getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Every scroll event overwrites the saved offset.
                mScrollY = mScrollView.getScrollY();
            }
        };
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
    }

    /**
     * Deletes the conversation's messages and then the conversation itself, both by the
     * conversation id. It makes no server call.
     */
    private void deleteConversation(Conversation pConversation) {
        MessageInteractor.deleteMessages(getActivity(), pConversation.getId());
        ConversationInteractor.deleteConversation(getActivity(), pConversation.getId());
    }

    private void launchCreateGroupActivity() {
        Intent intent = new Intent(getActivity(), CreateGroupActivity.class);
        startActivity(intent);
    }

    /**
     * Clears and refills the lists in place, because the adapters hold these same list objects and
     * only see new data after notifyDataSetChanged.
     */
    private static void getConversations(Context pContext) {

        mConversations.clear();
        mGroups.clear();

        mConversations.addAll(ConversationInteractor.getConversationsOrderedBy(pContext, UPDATED_AT_FIELD_NAME));
        mGroups.addAll(ConversationInteractor.getGroupConversationsOrderBy(pContext, UPDATED_AT_FIELD_NAME));

        // The empty-state panel hides only when there are at least two conversations. Position 0
        // can never be deleted, and addGroup treats a single conversation as having no added
        // friends.
        if (mConversations.size() > ONE) {
            mNoFriendsContainer.setVisibility(View.GONE);
        } else {
            mNoFriendsContainer.setVisibility(View.VISIBLE);
        }

        mConversationsAdapter.notifyDataSetChanged();
        mGroupsAdapter.notifyDataSetChanged();

        // Heights must be recomputed after the reload, because they depend on the new list sizes.
        setGridHeights(pContext);
    }

    /**
     * Sets each grid to a fixed height of rows times pixels per row. Example: with density 2.0 a
     * row is 240 px, and 7 conversations give ceil(7/3) = 3 rows, or 720 px. An empty list gives
     * height 0.
     */
    private static void setGridHeights(Context pContext) {

        final ViewGroup.LayoutParams layoutParamsFriends;
        final ViewGroup.LayoutParams layoutParamsGroup;

        float scale = pContext.getResources().getDisplayMetrics().density;
        int pixels = (int) (GRID_ITEM_HEIGHT * scale);
        int childCountFriends = mConversations.size();
        int heightFriends = (int) Math.ceil(childCountFriends / (double) NUM_COLUMNS) * pixels;
        layoutParamsFriends = mGridViewConversations.getLayoutParams();
        layoutParamsFriends.height = heightFriends;

        int childCountGroups = mGroups.size();
        int heightGroups = (int) Math.ceil(childCountGroups / (double) NUM_COLUMNS) * pixels;
        layoutParamsGroup = mGridViewGroups.getLayoutParams();
        layoutParamsGroup.height = heightGroups;

        // The height fields are written into the live LayoutParams at once, but setLayoutParams,
        // which asks for a new layout, runs on the UI thread after a 100 ms sleep on a background
        // thread. An interrupt only cuts the wait short.
        new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {}
                mFragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGridViewGroups.setLayoutParams(layoutParamsGroup);
                        mGridViewConversations.setLayoutParams(layoutParamsFriends);
                    }
                });
            }
        }).start();
    }

    public static void refreshConversations(Context pContext) {
        getConversations(pContext);
    }

    private void leaveGroup(final int pPosition) {
        // The group is removed from the list before the server answers, and the index is kept so a
        // failure can put it back in the same place.
        final Conversation conversation = mGroups.remove(pPosition);
        mGroupsAdapter.notifyDataSetChanged();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(ParseConstants.USER_ID_PARAM_NAME, UserInteractor.getMyUser(getActivity()).getId());
        params.put(ParseConstants.CONVERSATION_ID_PARAM_NAME, conversation.getId());
        ParseCloud.callFunctionInBackground(ParseConstants.LEAVE_GROUP_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> mapResult, ParseException e) {
                if (e == null) {
                    int code = (Integer) mapResult.get(ParseConstants.CODE_RESPONSE_TAG);
                    switch (code) {
                        case ParseConstants.OK_CODE:
                            // Only an OK code deletes the local copy of the group and its
                            // messages.
                            deleteConversation(conversation);
                            break;
                        default:
                            showErrorMessage(R.string.unknown_error);
                            // Any other code rolls back the removal and shows an error.
                            mGroups.add(pPosition, conversation);
                            mGroupsAdapter.notifyDataSetChanged();
                    }
                } else {
                    handleError(e);
                    mGroups.add(pPosition, conversation);
                    mGroupsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Only CONNECTION_FAILED gets its own message; every other error code shows the unknown-error
     * text.
     */
    private void handleError(ParseException e) {
        int error = R.string.unknown_error;
        if (e.getCode() == ParseException.CONNECTION_FAILED) {
            error = R.string.no_internet_connection;
        }
        showErrorMessage(error);
    }

    private void showErrorMessage(int pError) {
        // The toast is skipped when the fragment is not visible, so a callback that arrives after
        // leaving the screen shows nothing.
        if (isVisible()) {
            Toast.makeText(getActivity(), pError, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void deleteGroup(final int pPosition) {
        // Position 0 can never be deleted, and pressing it returns without a dialog.
        if (pPosition == ZERO) {
            return;
        }
        // verify if user wants to delete the group
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_group)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        leaveGroup(pPosition);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void deleteFriend(final int pPosition) {
        if (pPosition == ZERO) {
            return;
        }
        // verify if user wants to delete the contact
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_contact)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Marks the first user as no longer added, deletes the local messages and
                        // conversation, then drops the grid entry. There is no server call on this
                        // path.
                        Conversation conversation = mConversations.get(pPosition);
                        UserInteractor.updateUserAdded(getActivity(), conversation.getUsers().get(ZERO), false);
                        deleteConversation(conversation);
                        mConversations.remove(pPosition);
                        mConversationsAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void addGroup() {
        // Only a size of exactly one blocks group creation; an empty list still opens the
        // create-group screen.
        if (mConversations.size() == ONE) {
            Toast.makeText(getActivity(), R.string.no_added_friends, Toast.LENGTH_LONG).show();
        } else {
            launchCreateGroupActivity();
        }
    }

    public static void goToTop() {
        // Restores the saved offset. Before Ice Cream Sandwich this call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mScrollView.setScrollY(mScrollY);
        }
    }
}
