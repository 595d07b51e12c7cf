/*
 * Shows a profile screen in one of two modes, chosen by the intent. In group mode (opened from a
 * group conversation) the name and photo can be edited and contacts can be toggled for adding. In
 * user mode it is read-only and lists the user's conversations and phone details. getIntentData
 * loads the conversation and user before setup. loadConversationInformation then fills both list
 * views. Saving validates the name, optionally uploads the cropped photo as a ParseFile, and calls
 * a cloud function with the group id, name, image and toggled user ids. On success it updates the
 * local conversation and reopens it.
 */
package com.pririnor.slangger.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.slangger.R;
import com.pririnor.slangger.activities.base.SlanggerActivity;
import com.pririnor.slangger.adapters.ContactsListItemAdapter;
import com.pririnor.slangger.adapters.ConversationListItemAdapter;
import com.pririnor.slangger.adapters.FriendPhoneNumberListItemAdapter;
import com.pririnor.slangger.adapters.UsersForGroupListItemAdapter;
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.DynamicSize;
import com.pririnor.slangger.helpers.ImageHelpers;
import com.pririnor.slangger.helpers.UIHelpers;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.UserInteractor;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ConversationInformationActivity extends SlanggerActivity {

    /**
     * These are static, so every instance of this activity shares them.
     * launchUserInformationActivity starts another instance whose getIntentData reassigns mUser.
     */
    private static String mConversationId;
    private static Conversation mConversation;
    private static User mUser;

    private ListView mListViewGroupInformation;
    private ListView mListViewPhoneInformation;

    /**
     * Group members other than the current user. It stays empty in user mode.
     */
    private ArrayList<User> mParticipants;
    /**
     * Candidate contacts for group mode. Each one's added flag is toggled by taps and read back
     * when saving.
     */
    private ArrayList<User> mUsers;
    /**
     * Conversations of the viewed user. It is filled only in user mode and stays empty in group
     * mode.
     */
    private ArrayList<Conversation> mGroups;

    private UsersForGroupListItemAdapter mFriendsAdapter;

    private RelativeLayout mProgressBar;

    private EditText mEditTextName;
    private ImageButton mImageButtonPhoto;
    private ImageButton mImageButtonEditPhoto;
    /**
     * The cropped photo, decoded in handleSelectedImage. It is uploaded only when mImageSelected
     * is true.
     */
    private Bitmap mGroupImage;

    private boolean mImageSelected;

    /**
     * Together with mConversation.isGroup() this selects group mode. Every mode check in the class
     * repeats that same condition.
     */
    private boolean mFromConversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate because the overridden hooks loadUIElements and setEvents
        // read mFromConversation, mConversation and mUser.
        getIntentData();

        super.onCreate(savedInstanceState);

        // Fills the list views that loadUIElements looked up, so it must run after super.onCreate.
        loadConversationInformation();

        getSupportActionBar().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Cancelled or failed results are ignored. Request code 0 is the gallery pick started in
        // setEvents, and its result is passed on to cropping. The crop result then sets the photo.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    callCropImageIntent(imageReturnedIntent);
                    break;
                case IntentConstants.CROP_IMAGE_REQUEST_CODE:
                    handleSelectedImage(imageReturnedIntent);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        // In group mode the continue item gets a custom OK view. Because an action view receives
        // the taps itself, its button forwards them to onOptionsItemSelected with the same item.
        if (mFromConversation && mConversation.isGroup()) {
            getMenuInflater().inflate(R.menu.menu_create_group, menu);

            final MenuItem menuItem = menu.findItem(R.id.action_continue);

            View myCustomView = View.inflate(this, R.layout.ok_menu_item, null);

            RelativeLayout mainLayout = (RelativeLayout) myCustomView.findViewById(R.id.relativeLayoutOkMenuItem);
            Button okButton = (Button) mainLayout.findViewById(R.id.buttonMenuOk);
            TextView okTextView = (TextView) mainLayout.findViewById(R.id.textViewTitle);
            okTextView.setTypeface(Lato.getBold(this));

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(menuItem);
                }
            });

            menuItem.setActionView(myCustomView);

            result = super.onCreateOptionsMenu(menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_empty, menu);

            // True keeps the (empty) menu displayed without calling the superclass.
            result = true;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_continue:
                // Saving starts only when the name is non-blank. The superclass is still called
                // afterwards either way.
                if (validateGroupData()) {
                    saveGroupInformation();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_conversation_information;
    }

    @Override
    protected void loadUIElements() {
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        mEditTextName = (EditText) findViewById(R.id.editTextName);
        mImageButtonPhoto = (ImageButton) findViewById(R.id.imageButtonPhoto);

        mListViewGroupInformation = (ListView) findViewById(R.id.listViewGroupsInformation);
        mListViewPhoneInformation = (ListView) findViewById(R.id.listViewPhoneInformation);

        mImageButtonEditPhoto = (ImageButton) findViewById(R.id.imageButtonEditPhoto);

        mParticipants = new ArrayList<User>();
        mUsers = new ArrayList<User>();
        mGroups = new ArrayList<Conversation>();

        // Group mode shows the conversation's name and image and allows editing. User mode shows
        // the user and disables editing: the field is made unfocusable and its pencil and divider
        // are hidden.
        if (mFromConversation && mConversation.isGroup()) {
            getSupportActionBar().setTitle(mConversation.getName());

            UIHelpers.setImageURL(this, mImageButtonPhoto, mConversation.getImageURL(), R.drawable.group_placeholder);

            mEditTextName.setText(mConversation.getName());
            mEditTextName.setEnabled(true);
            mImageButtonEditPhoto.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().setTitle(mUser.getName());

            UIHelpers.setImageURL(this, mImageButtonPhoto, mUser.getImageURL(), R.drawable.user_placeholder);

            mEditTextName.setText(mUser.getName());

            findViewById(R.id.editTextNameContainer).setBackgroundColor(getResources().getColor(android.R.color.transparent));
            findViewById(R.id.editTextNameDivider).setVisibility(View.GONE);
            findViewById(R.id.imageViewPencilGray).setVisibility(View.GONE);
            mEditTextName.setFocusable(false);

            mImageButtonEditPhoto.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setEvents() {
        // Only group mode lets the photo be changed. Request code 0 here is the one
        // onActivityResult sends to cropping.
        if (mFromConversation && mConversation.isGroup()) {
            mImageButtonEditPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, 0);
                }
            });
        }
    }

    @Override
    protected void setFonts() {
        mEditTextName.setTypeface(Lato.getRegular(this));
    }

    @Override
    protected String getTitleString() {
        return getString(R.string.profile);
    }

    /**
     * When opened from a conversation, mUser becomes the first user of that conversation, so a
     * non-group conversation is shown in user mode for that person. Otherwise the user is looked
     * up by the id extra.
     */
    private void getIntentData() {
        mFromConversation = getIntent().getBooleanExtra(IntentConstants.FROM_CONVERSATION_PARAM_NAME, false);

        if (mFromConversation) {
            mConversationId = getIntent().getStringExtra(IntentConstants.CONVERSATION_PARAM_NAME);
            mConversation = ConversationInteractor.getConversation(ConversationInformationActivity.this, mConversationId);
            mUser = UserInteractor.getUser(ConversationInformationActivity.this, mConversation.getUsers().first().getId());
        } else {
            final String userId = getIntent().getStringExtra(IntentConstants.USER_PARAM_NAME);
            mUser = UserInteractor.getUser(ConversationInformationActivity.this, userId);
        }
    }

    private void loadConversationInformation() {
        addHeaders();
        addRows();
        modifySize();

        // In user mode mParticipants is still the empty list from loadUIElements, so only mGroups
        // decides. In group mode only the participants decide. For example, a user with no
        // conversations hides the first list.
        if (mGroups.size() == 0 && mParticipants.size() == 0) {
            mListViewGroupInformation.setVisibility(View.GONE);
        }

        // In user mode the phone list always has one row, so only group mode with no candidate
        // contacts hides it.
        if (mUsers.size() == 0 && mFromConversation && mConversation.isGroup()) {
            mListViewPhoneInformation.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after addHeaders and addRows have filled both lists, so the computed heights include
     * the headers and rows.
     */
    private void modifySize() {
        DynamicSize.setListViewContactsHeightBasedOnChildren(this, mListViewGroupInformation);
        DynamicSize.setListViewContactsHeightBasedOnChildren(this, mListViewPhoneInformation);
    }

    private void addRows() {
        if (mFromConversation && mConversation.isGroup()) {
            // A copy of the conversation's users. remove takes out the entry equal to the current
            // user, if there is one.
            mParticipants = new ArrayList<User>(mConversation.getUsers());
            mParticipants.remove(UserInteractor.getMyUser(this));

            ContactsListItemAdapter participantsInformationAdapter = new ContactsListItemAdapter(this, mParticipants, false);
            mListViewGroupInformation.setAdapter(participantsInformationAdapter);
            participantsInformationAdapter.notifyDataSetChanged();
            mListViewGroupInformation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the header added in addHeaders, so tapped row n maps to index
                    // n - 1. For example, position 2 opens mParticipants.get(1).
                    if (position != 0) {
                        launchUserInformationActivity(mParticipants.get(position - 1).getId());
                    }
                }
            });

            mFriendsAdapter = new UsersForGroupListItemAdapter(this, mUsers);

            // Only the first user of each conversation is offered as a candidate. Conversations
            // whose user list is null are skipped.
            ArrayList<Conversation> conversations = ConversationInteractor.getConversations(this);

            // Participants are added first, so they are never offered again as contacts, and each
            // other user is added only once even when several conversations share the same first
            // user.
            ArrayList<String> userIds = new ArrayList<String>();
            for (User user : mParticipants) {
                userIds.add(user.getId());
            }

            for (Conversation conversation : conversations) {
                if (conversation.getUsers() != null) {
                    User user = conversation.getUsers().get(0);
                    if (!userIds.contains(user.getId())) {
                        userIds.add(user.getId());
                        mUsers.add(user);
                        mFriendsAdapter.notifyDataSetChanged();
                    }
                }
            }

            mListViewPhoneInformation.setAdapter(mFriendsAdapter);
            mListViewPhoneInformation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0) {
                        User user = mUsers.get(position - 1);
                        // Each tap flips the flag, so tapping a contact twice leaves it
                        // unselected. saveGroupInformation later collects the users whose flag is
                        // set.
                        user.setAdded(!user.getAdded());

                        mFriendsAdapter.notifyDataSetChanged();
                    }
                }
            });

        } else {
            // User mode lists the conversations that include the viewed user, found by id. Tapping
            // one opens it through launchConversationActivity.
            mGroups = UserInteractor.getUserConversations(ConversationInformationActivity.this, mUser.getId());
            ConversationListItemAdapter groupsInformationAdapter = new ConversationListItemAdapter(this, mGroups, false);
            mListViewGroupInformation.setAdapter(groupsInformationAdapter);
            groupsInformationAdapter.notifyDataSetChanged();
            mListViewGroupInformation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The same header offset applies: position 1 opens mGroups.get(0).
                    if (position != 0) {
                        launchConversationActivity(mGroups.get(position - 1).getId());
                    }
                }
            });

            // A one-element list, so the phone adapter shows a single row for mUser.
            ArrayList<User> userArray = new ArrayList<User>();
            userArray.add(mUser);

            FriendPhoneNumberListItemAdapter phoneInformationAdapter = new FriendPhoneNumberListItemAdapter(this, userArray);
            mListViewPhoneInformation.setAdapter(phoneInformationAdapter);
            phoneInformationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs before addRows because ListView headers are added before setAdapter. The headers also
     * shift every row position by one, which the click listeners account for.
     */
    private void addHeaders() {
        View header;
        View headerPhoneInformation;

        if (mFromConversation && mConversation.isGroup()) {
            header = UIHelpers.getHeaderListView(this, R.string.participants, R.layout.list_header_with_padding);
            headerPhoneInformation = UIHelpers.getHeaderListView(this, R.string.your_contacts, R.layout.list_header_with_padding);
        } else {
            header = UIHelpers.getHeaderListView(this, R.string.my_groups, R.layout.list_header_with_padding);
            headerPhoneInformation = UIHelpers.getHeaderListView(this, R.string.phone, R.layout.list_header_with_padding);
        }

        mListViewGroupInformation.addHeaderView(header);
        mListViewPhoneInformation.addHeaderView(headerPhoneInformation);
    }

    private void launchConversationActivity(String conversationId) {
        Intent intent = new Intent(this, ConversationActivity.class);
        // With CLEAR_TOP, an existing ConversationActivity in the task is brought forward and the
        // activities above it are removed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(IntentConstants.CONVERSATION_PARAM_NAME, conversationId);
        startActivity(intent);
    }

    private void launchUserInformationActivity(String pUserId) {
        // No FROM_CONVERSATION extra is added, so the new instance reads false and opens in user
        // mode for that participant.
        Intent intent = new Intent(this, ConversationInformationActivity.class);
        intent.putExtra(IntentConstants.USER_PARAM_NAME, pUserId);
        startActivity(intent);
    }

    private void callCropImageIntent(Intent imageReturnedIntent) {
        // The crop result comes back to onActivityResult under CROP_IMAGE_REQUEST_CODE.
        startActivityForResult(ImageHelpers.createCropImageIntent(imageReturnedIntent), IntentConstants.CROP_IMAGE_REQUEST_CODE);
    }

    /**
     * The image URI is taken from the intent data. If that is null, the first extra that casts to
     * Uri is used instead. Extras holding other types throw on the cast, and those are skipped by
     * the empty catch.
     */
    private void handleSelectedImage(Intent imageReturnedIntent) {
        Uri imageUri = imageReturnedIntent.getData();

        try {
            if (imageUri == null) {
                Bundle extras = imageReturnedIntent.getExtras();
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    if (imageUri == null) {
                        try {
                            imageUri = (Uri) extras.get(key);
                        } catch (Exception ex) {
                        }
                    }
                }

                if (imageUri != null) {
                    // If no extra held a Uri, mGroupImage keeps its previous value.
                    mGroupImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                }
            } else {
                mGroupImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
            }

            mImageButtonPhoto.setImageBitmap(mGroupImage);

            // With no image found there is nothing to upload.
            mImageSelected = mGroupImage != null;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed decode leaves mImageSelected unchanged and shows the generic error.
            showErrorMessage(R.string.unknown_error);
        }
    }

    /**
     * Both branches gather the users whose added flag is set and send their ids to the cloud call.
     * With a new photo, the upload must succeed first so the saved ParseFile can be passed along.
     * The progress bar shown here is hidden in the callbacks.
     */
    private void saveGroupInformation() {
        if (mConversation.isGroup()) {
            showProgressBar();

            if (mImageSelected) {
                // The bitmap is converted to bytes by ImageHelpers before upload.
                final ParseFile image = new ParseFile(ImageHelpers.getBytesFromBitmap(mGroupImage));

                image.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            ArrayList<User> selectedUsers = new ArrayList<User>();
                            ArrayList<String> selectedUsersIds = new ArrayList<String>();

                            for (User user : mUsers) {
                                if (user.getAdded()) {
                                    selectedUsers.add(user);
                                    selectedUsersIds.add(user.getId());
                                }
                            }

                            callUpdateGroupInfoParseCloud(mEditTextName.getText().toString(), image, selectedUsers, selectedUsersIds);
                        } else {
                            // The group is not saved without its new photo.
                            hideProgressBar();
                            showErrorMessage(e.getCode() == ParseException.CONNECTION_FAILED ? R.string.no_internet_connection : R.string.unknown_error);
                        }
                    }
                });
            } else {
                ArrayList<User> selectedUsers = new ArrayList<User>();
                ArrayList<String> selectedUsersIds = new ArrayList<String>();

                for (User user : mUsers) {
                    if (user.getAdded()) {
                        selectedUsers.add(user);
                        selectedUsersIds.add(user.getId());
                    }
                }

                // Without a new photo, null is passed, so no image parameter is sent and the local
                // conversation keeps no new image URL.
                callUpdateGroupInfoParseCloud(mEditTextName.getText().toString(), null, selectedUsers, selectedUsersIds);
            }
        }
    }

    /**
     * Builds the cloud parameters. The group id and name are always sent. The image is sent only
     * when one was uploaded. The user ids are sent only when at least one contact was toggled on,
     * so selecting nobody omits the key rather than sending an empty list.
     */
    private void callUpdateGroupInfoParseCloud(final String pName, final ParseFile pImage, final ArrayList<User> pUsers, ArrayList<String> pUserIds) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(ParseConstants.GROUP_ID_PARAM_NAME, mConversationId);
        params.put(ParseConstants.NAME_PARAM_NAME, pName);

        if (pImage != null) {
            params.put(ParseConstants.IMAGE_PARAM_NAME, pImage);
        }

        if (pUserIds.size() > 0) {
            params.put(ParseConstants.USERS_PARAM_NAME, pUserIds);
        }

        ParseCloud.callFunctionInBackground(ParseConstants.UPDATE_GROUP_INFORMATION_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {
                hideProgressBar();

                if (e == null) {
                    // The cloud response is expected to carry an integer code under
                    // CODE_RESPONSE_TAG. Only OK_CODE counts as success; every other code shows
                    // the generic error.
                    int code = (Integer) result.get(ParseConstants.CODE_RESPONSE_TAG);

                    switch (code) {
                        case ParseConstants.OK_CODE:
                            if (pImage == null) {
                                // The local conversation is updated with the selected users, the
                                // new name and the uploaded file's URL, or with null when no photo
                                // was sent.
                                ConversationInteractor
                                        .updateConversation(ConversationInformationActivity.this, mConversation, pUsers, pName, null);
                            } else {
                                ConversationInteractor
                                        .updateConversation(ConversationInformationActivity.this, mConversation, pUsers, pName, pImage.getUrl());

                            }
                            // The conversation screen is reopened with the same id and this screen
                            // is closed, so going back does not return to the edited form.
                            launchConversationActivity(mConversationId);
                            finish();
                            break;
                        default:
                            showErrorMessage(R.string.unknown_error);
                            break;
                    }
                } else {
                    int error = R.string.unknown_error;

                    // Connection failures get their own message; every other Parse error shows the
                    // generic one.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        error = R.string.no_internet_connection;
                    }

                    showErrorMessage(error);
                }
                hideProgressBar();
            }
        });
    }

    private boolean validateGroupData() {
        boolean valid = true;

        // Only space characters are removed before the length check. For example, "   " counts as
        // empty, while "a b" is accepted.
        if (mEditTextName.getText().toString().replace(" ", "").length() == 0) {
            Toast.makeText(this, R.string.missing_group_data, Toast.LENGTH_LONG).show();
            valid = false;
        }

        return valid;
    }

    private void showErrorMessage(int error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * The progress image's drawable is started as a frame animation each time the bar is shown.
     * Hiding only changes the visibility.
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);

        ImageView imageViewProgress = (ImageView) mProgressBar.findViewById(R.id.imageView);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageViewProgress.getDrawable();
        frameAnimation.start();
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }
}
