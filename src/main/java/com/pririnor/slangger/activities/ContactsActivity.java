package com.pririnor.slangger.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.activities.base.SlanggerActivity;
import com.pririnor.slangger.adapters.ContactsInviteListItemAdapter;
import com.pririnor.slangger.adapters.ContactsListItemAdapter;
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.helpers.DynamicSize;
import com.pririnor.slangger.helpers.SlanggerParseAnalytics;
import com.pririnor.slangger.helpers.UIHelpers;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.UserInteractor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the phone's contacts: those with the app, where a tap adds the friend, and those without
 * it, each with an SMS invite. Opened with the "firstTime" extra, leaving goes to home.
 */
public class ContactsActivity extends SlanggerActivity {

    private static final String EMPTY_STRING = "";

    /** True when opened from the welcome screen */
    private boolean mFirstTime;
    /** List views for contacts with and without the app */
    private ListView mListViewContacts, mListViewContactsWithoutApp;
    private ArrayList<User> mContacts, mContactsWithoutApp;
    private ContactsListItemAdapter mContactsAdapter;
    private ContactsInviteListItemAdapter mContactsWithoutAppAdapter;
    /** Progress bar when loading */
    private RelativeLayout mProgressBar;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        mFirstTime = getIntent().getBooleanExtra(IntentConstants.FIRST_TIME_PARAM_NAME, false);

        super.onCreate(pSavedInstanceState);

        new GetContacts().execute();
    }

    @Override
    public void onBackPressed() {
        if (mFirstTime) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_contacts;
    }

    @Override
    protected String getTitleString() {
        return getString(R.string.title_activity_contacts);
    }

    @Override
    protected void loadUIElements() {
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        mListViewContacts = (ListView) findViewById(R.id.contactsList);
        mListViewContactsWithoutApp = (ListView) findViewById(R.id.contactsWithoutAppList);

        // Headers go in before setAdapter; each takes position 0, so rows are shifted by one.
        mListViewContacts.addHeaderView(UIHelpers.getHeaderListView(this,
                R.string.your_contacts, R.layout.list_header_with_padding));
        mListViewContactsWithoutApp.addHeaderView(UIHelpers.getHeaderListView(this,
                R.string.contacts_without_app, R.layout.list_header_with_padding));

        mContacts = new ArrayList<>();
        mContactsWithoutApp = new ArrayList<>();
        mContactsAdapter = new ContactsListItemAdapter(this, mContacts);
        mContactsWithoutAppAdapter = new ContactsInviteListItemAdapter(this, mContactsWithoutApp);
        mListViewContacts.setAdapter(mContactsAdapter);
        mListViewContactsWithoutApp.setAdapter(mContactsWithoutAppAdapter);
    }

    @Override
    protected void setEvents() {
        mListViewContacts.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
                // Don't do anything for the title
                if (pPosition == 0) {
                    return;
                }

                User user = mContacts.get(pPosition - 1);
                // A friend, or one added already, is not added again.
                if (!user.getAdded()) {
                    addFriend(user);
                }
            }
        });
    }

    @Override
    protected void setFonts() {
    }

    private void addFriend(User pUser) {
        pUser.setAdded(true);
        mContactsAdapter.notifyDataSetChanged();
        SlanggerParseAnalytics.trackAddFriend(this);

        ArrayList<String> userIds = new ArrayList<>();
        userIds.add(pUser.getId());
        userIds.add(SlanggerApplication.getUserId(this));

        new AddFriend(pUser, userIds).execute();
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        AnimationDrawable frameAnimation = (AnimationDrawable) ((ImageView) mProgressBar
                .findViewById(R.id.imageView)).getDrawable();
        frameAnimation.start();
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads contacts off the UI thread and shows the progress bar meanwhile.
     */
    private class GetContacts extends AsyncTask<Void, Void, HashMap<String, Object>> {

        @Override
        protected void onPreExecute() {
            showProgressBar();
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... pInputs) {
            return UserInteractor.getContacts(ContactsActivity.this,
                    SlanggerApplication.getCountryCode(ContactsActivity.this));
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(HashMap<String, Object> pResult) {
            hideProgressBar();

            mContacts.addAll((ArrayList<User>) pResult.get("users"));
            mContactsWithoutApp.addAll((ArrayList<User>) pResult.get("noUsers"));
            mContactsAdapter.notifyDataSetChanged();
            mContactsWithoutAppAdapter.notifyDataSetChanged();

            // Both lists sit in one scroll view, so each gets the height of all its rows.
            DynamicSize.setListViewContactsHeightBasedOnChildren(ContactsActivity.this, mListViewContacts);
            DynamicSize.setListViewContactsHeightBasedOnChildren(ContactsActivity.this, mListViewContactsWithoutApp);
        }
    }

    /**
     * Stores the friend locally and creates the friend conversation ("CreateChat") off the UI
     * thread. Both writes run on this thread, so the stored user is linked where it was made. A
     * friend whose conversation can't be made is shown as not added again, with the error.
     */
    private class AddFriend extends AsyncTask<Void, Void, Boolean> {

        private final User mUser;
        private final ArrayList<String> mUserIds;

        AddFriend(User pUser, ArrayList<String> pUserIds) {
            mUser = pUser;
            mUserIds = pUserIds;
        }

        @Override
        protected Boolean doInBackground(Void... pInputs) {
            // A user already stored (e.g. met in a group) is reused rather than stored twice.
            User friend = UserInteractor.getUser(ContactsActivity.this, mUser.getId());
            if (friend == null) {
                friend = UserInteractor.saveUser(ContactsActivity.this, mUser, false);
            }

            // A friend conversation links only the friend, as its first user.
            ArrayList<User> users = new ArrayList<>();
            users.add(friend);
            return ConversationInteractor.saveConversation(ContactsActivity.this, mUserIds, users,
                    EMPTY_STRING, null, false);
        }

        @Override
        protected void onPostExecute(Boolean pSaved) {
            if (!pSaved) {
                mUser.setAdded(false);
                mContactsAdapter.notifyDataSetChanged();
                Toast.makeText(ContactsActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
