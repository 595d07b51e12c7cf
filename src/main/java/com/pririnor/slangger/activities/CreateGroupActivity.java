/*
 * Builds a group chat from the user's existing one-to-one contacts. loadFriends fills mUsers with
 * the first user of each stored conversation, and tapping a row toggles that user's added flag.
 * The photo comes from a pick-then-crop chain of activity results, or from the bundled placeholder
 * drawable if none is chosen. Saving runs validateGroupData, then uploads the image as a
 * ParseFile, then calls the create-chat cloud function. On success it stores the conversation
 * locally and opens it.
 */
package com.pririnor.slangger.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.activities.base.SlanggerActivity;
import com.pririnor.slangger.adapters.UsersForGroupListItemAdapter;
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.DynamicSize;
import com.pririnor.slangger.helpers.ImageHelpers;
import com.pririnor.slangger.helpers.SlanggerParseAnalytics;
import com.pririnor.slangger.helpers.UIHelpers;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CreateGroupActivity extends SlanggerActivity {

    private final static String ROOT_FOLDER = "://";
    private static final String DRAWABLE_FOLDER = "/drawable/";

    // Request codes for picking and cropping the group photo
    private static final int CHOOSE_PHOTO = 0;
    /**
     * Both values are passed to startActivityForResult and matched again in onActivityResult, so
     * they must stay distinct.
     */
    private static final int CROP_PHOTO = 5;

    /**
     * Becomes true only when a crop returned a bitmap; while false, saveConversation uploads the
     * scaled placeholder instead of mGroupImage.
     */
    private boolean mImageSelected;
    private Bitmap mGroupImage;
    /**
     * URI of the placeholder drawable in this package, read by getScaledBitmap when no photo was
     * picked.
     */
    private Uri mImage;

    private EditText mEditTextName;
    private UsersForGroupListItemAdapter mAdapter;
    private ListView mListViewContacts;
    /**
     * Backs mAdapter; list row n maps to mUsers index n - 1 because of the header view.
     */
    private ArrayList<User> mUsers;
    private RelativeLayout mProgressBar;
    private ImageButton mImageButtonPickPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds an android.resource URI from the package name and the drawable folder, so the
        // placeholder can be read like any other image URI.
        mImage = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                ROOT_FOLDER + getPackageName() + DRAWABLE_FOLDER +
                "group_placeholder");

        super.onCreate(savedInstanceState);

        // loadFriends dereferences mListViewContacts and mEditTextName, which only loadUIElements
        // assigns, so those views must already be looked up when it runs.
        loadFriends();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_group, menu);

        final MenuItem menuItem = menu.findItem(R.id.action_continue);
        // The menu item shows a custom layout, and a click on that layout does not reach
        // onOptionsItemSelected by itself. The button listener below forwards the click with the
        // same menu item.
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

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_continue) {
            if (validateGroupData()) {
                // Saving only starts when both checks in validateGroupData pass.
                saveConversation();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancelled pick or crop is ignored, so any earlier photo and mImageSelected stay as
        // they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_PHOTO:
                    // A picked photo is not used directly; it is sent on to the crop activity,
                    // whose result comes back as CROP_PHOTO.
                    callCropImageIntent(imageReturnedIntent);

                    break;
                case CROP_PHOTO:
                    handleSelectedImage(imageReturnedIntent);

                    break;
            }
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_create_group;
    }

    @Override
    protected String getTitleString() {
        return getString(R.string.title_activity_create_group);
    }

    @Override
    protected void loadUIElements() {
        View header = UIHelpers.getHeaderListView(this, R.string.your_contacts, R.layout.list_header_with_padding);

        mImageButtonPickPhoto = (ImageButton) findViewById(R.id.imageButtonEditPhoto);
        mEditTextName = (EditText) findViewById(R.id.editTextName);
        mEditTextName.setTypeface(Lato.getRegular(this));
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        mListViewContacts = (ListView) findViewById(R.id.contactsList);
        // The header takes position 0, which is why the item click listener skips position 0 and
        // subtracts one.
        mListViewContacts.addHeaderView(header);
    }

    @Override
    protected void setEvents() {
        mListViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    // Toggling the flag on the shared User object is what validateGroupData and
                    // saveConversation later read; notifyDataSetChanged redraws the row state.
                    User user = mUsers.get(position - 1);
                    user.setAdded(!user.getAdded());

                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        mImageButtonPickPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, CHOOSE_PHOTO);
            }
        });

        mEditTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean status = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validateGroupData()) {
                        // The Done key follows the same validate-then-save path as the menu
                        // button.
                        saveConversation();
                    }

                    status = true;
                }

                return status;
            }
        });
    }

    @Override
    protected void setFonts() {
    
    }

    private void handleSelectedImage(Intent imageReturnedIntent) {
        // If the crop result yields no bitmap, the flag and the shown image are left unchanged.
        mGroupImage = ImageHelpers.getImageCroppedSelected(this, imageReturnedIntent);

        if (mGroupImage != null) {
            mImageSelected = true;
            ((ImageView) findViewById(R.id.imageButtonPickPhoto)).setImageBitmap(mGroupImage);
        }
    }

    /**
     * Each conversation supplies only its first user. Duplicates are dropped by id, so
     * conversations whose first users have ids a, b, a give a list of a then b. Conversations with
     * a null user list are skipped.
     */
    private void loadFriends() {
        mUsers = new ArrayList<>();
        mAdapter = new UsersForGroupListItemAdapter(this, mUsers);

        ArrayList<Conversation> conversations = ConversationInteractor.getConversations(this);
        ArrayList<String> userIds = new ArrayList<>();

        for (Conversation conversation : conversations) {
            if (conversation.getUsers() != null) {
                User user = conversation.getUsers().get(0);

                if (!userIds.contains(user.getId())) {
                    userIds.add(user.getId());
                    mUsers.add(user);

                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        mListViewContacts.setAdapter(mAdapter);

        // Sizes the list from its children once the adapter is attached.
        DynamicSize.setListViewContactsHeightBasedOnChildren(this, mListViewContacts);

        mEditTextName.requestFocus();
    }

    /**
     * Both checks always run, so a form with one contact and a blank name shows two toasts. At
     * least two contacts must be selected; the current user is added later. The name is blank if
     * removing spaces leaves nothing, so "   " fails while "a b" passes. Only the space character
     * is stripped.
     */
    private boolean validateGroupData() {
        boolean status = true;
        ArrayList<User> selectedUsers = new ArrayList<>();

        for (User user : mUsers) {
            if (user.getAdded()) {
                selectedUsers.add(user);
            }
        }

        if (selectedUsers.size() < 2) {
            Toast.makeText(this, R.string.min_group_data, Toast.LENGTH_LONG).show();

            status = false;
        }

        if (mEditTextName.getText().toString().replace(" ", "").length() == 0) {
            Toast.makeText(this, R.string.missing_group_data, Toast.LENGTH_LONG).show();

            status = false;
        }

        return status;
    }

    /**
     * The progress layout's ImageView must hold an AnimationDrawable, or the cast fails.
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        ImageView imageview = (ImageView) mProgressBar.findViewById(R.id.imageView);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageview.getDrawable();
        frameAnimation.start();
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void saveConversation() {
        showProgressBar();

        // userIds goes to the cloud function and users to local storage; the current user's id is
        // appended to userIds only.
        final ArrayList<String> userIds = new ArrayList<>();
        final ArrayList<User> users = new ArrayList<>();
        final String name = mEditTextName.getText().toString();

        for (User user : mUsers) {
            if (user.getAdded()) {
                userIds.add(user.getId());
                users.add(user);
            }
        }

        userIds.add(SlanggerApplication.getUserId(this));

        try {
            byte[] imageBytes;

            if (mImageSelected) {
                imageBytes = ImageHelpers.getBytesFromBitmap(mGroupImage);
            } else {
                // With no picked photo, the placeholder resource is decoded and scaled here, and
                // this is the call that can throw IOException.
                imageBytes = ImageHelpers.getBytesFromBitmap(getScaledBitmap());
            }

            final ParseFile image = new ParseFile(imageBytes);

            // The group is created only after the image upload succeeds, because the saved
            // ParseFile itself is passed to the cloud function.
            image.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        SlanggerParseAnalytics.trackAddGroup(CreateGroupActivity.this);

                        callSaveChatParseCloud(name, image, userIds, users);
                    } else {
                        hideProgressBar();
                        showErrorMessage(e.getCode() == ParseException.CONNECTION_FAILED ? R.string.no_internet_connection : R.string.unknown_error);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // A failure to read the placeholder hides the spinner without showing any message.
            hideProgressBar();
        }
    }

    private void callSaveChatParseCloud(final String pName, final ParseFile pImage, ArrayList<String> pUserIds,
                                        final ArrayList<User> pUsers) {
        HashMap<String, Object> params = new HashMap<>();

        params.put(ParseConstants.NAME_PARAM_NAME, pName);
        params.put(ParseConstants.IMAGE_PARAM_NAME, pImage);
        params.put(ParseConstants.USERS_PARAM_NAME, pUserIds);

        ParseCloud.callFunctionInBackground(ParseConstants.CREATE_CHAT_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {
                hideProgressBar();

                if (e == null) {
                    // The response carries an Integer status under the code tag. Any value other
                    // than OK_CODE shows the generic error.
                    int code = (Integer) result.get(ParseConstants.CODE_RESPONSE_TAG);

                    switch (code) {
                        case ParseConstants.OK_CODE:
                            // On success the response tag holds the new conversation id, which
                            // keys both the local save and the activity launch.
                            String conversationId = (String) result.get(ParseConstants.RESPONSE_TAG);
                            ConversationInteractor.saveConversation(CreateGroupActivity.this, conversationId,
                                    pUsers, pName, pImage.getUrl(), true);

                            launchConversationActivity(conversationId);

                            break;
                        default:
                            showErrorMessage(R.string.unknown_error);

                            break;
                    }
                } else {
                    int error = R.string.unknown_error;

                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        error = R.string.no_internet_connection;
                    }

                    showErrorMessage(error);
                }

                hideProgressBar();
            }
        });
    }

    private void launchConversationActivity(String conversationId) {
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra(IntentConstants.CONVERSATION_PARAM_NAME, conversationId);
        startActivity(intent);
        // Finishing removes this form from the back stack, so Back from the new conversation does
        // not reopen it.
        finish();
    }

    private void showErrorMessage(int error){
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    private void callCropImageIntent(Intent imageReturnedIntent) {
        startActivityForResult(ImageHelpers.createCropImageIntent(imageReturnedIntent),
                CROP_PHOTO);
    }

    private Bitmap getScaledBitmap() throws IOException {
        // MediaStore.Images.Media.getBitmap opens mImage through the content resolver and throws
        // IOException if the resource cannot be read.
        return ImageHelpers.getScaledBitmapSelectedImage(MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImage));
    }
}
