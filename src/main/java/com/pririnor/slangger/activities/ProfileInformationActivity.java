/*
 * Lets the signed-in user change their display name and profile photo, then saves both through a
 * Parse cloud function. Choosing a photo takes two steps: a gallery pick with request code 0,
 * whose result opens a crop intent with request code 5, and the cropped bitmap is then kept for
 * saving. The continue menu button and the keyboard's Done action both check that the name is not
 * empty and then call saveUser. If a photo was chosen, saveUser first uploads it as a ParseFile
 * and then calls the cloud function with it; otherwise it calls the cloud function without a
 * photo. When the server replies with success, the locally stored user is updated and the activity
 * closes; any other reply shows a toast.
 */
package com.pririnor.slangger.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.slangger.R;
import com.pririnor.slangger.activities.base.SlanggerKeyboardVisibleActivity;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.ImageHelpers;
import com.pririnor.slangger.helpers.UIHelpers;
import com.pririnor.slangger.interactors.UserInteractor;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.util.HashMap;

public class ProfileInformationActivity extends SlanggerKeyboardVisibleActivity {

    private static final String EMPTY_STRING = "";
    /**
     * These strings are used to build the photo's file name from the user's phone number.
     */
    private static final String PNG_EXTENSION = ".png";
    private static final String SPACE_SYMBOL = " ";
    private static final String PLUS_SYMBOL = "+";

    /**
     * These request codes tell the two photo steps apart in onActivityResult; results with any
     * other code are ignored.
     */
    private static final int INTENT_CHOOSE_PHOTO = 0;
    private static final int INTENT_CROP_IMAGE = 5;

    private User mUser;

    private EditText mEditTextName;
    private ImageButton mImageButtonPickPhoto;
    private Bitmap mUserImage;
    /**
     * Set only after a crop returns a usable bitmap, and it stays true for the life of this
     * activity; it decides whether saveUser uploads a file.
     */
    private boolean mImageSelected;
    private RelativeLayout mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mUser is assigned before super.onCreate, so it is already set if the base class runs
        // loadUIElements, which reads it, from its own onCreate.
        mUser = UserInteractor.getMyUser(this);
        super.onCreate(savedInstanceState);
        addActionBar();
    }

    private void addActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The bar is shown again in onResume as well as here.
        actionBar.show();

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);

        View v = View.inflate(this, R.layout.main_action_bar, null);

        actionBar.setCustomView(v);

        // Once the custom view is set its parent is the Toolbar; setting its insets to zero lets
        // the custom layout fill the full width of the bar.
        Toolbar parent =(Toolbar)v.getParent();
        parent.setContentInsetsAbsolute(0,0);

        TextView title = (TextView) v.findViewById(android.R.id.title);
        title.setTypeface(Lato.getBold(this));
        title.setText(R.string.title_activity_profile_information);

        ImageButton imageButtonBack = (ImageButton) v.findViewById(R.id.imageButtonBack);
        // The back button is looked up in the inflated layout and wired only if it is present.
        if (imageButtonBack != null) {
            imageButtonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancelled pick or crop skips both steps, so the current photo and the mImageSelected
        // flag stay as they are.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case INTENT_CHOOSE_PHOTO:
                    callCropImageIntent(imageReturnedIntent);
                    break;
                case INTENT_CROP_IMAGE:
                    handleSelectedImage(imageReturnedIntent);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile_information, menu);

        final MenuItem menuItem = menu.findItem(R.id.action_continue);

        View myCustomView = View.inflate(this, R.layout.ok_menu_item, null);

        RelativeLayout mainLayout = (RelativeLayout)myCustomView.findViewById(R.id.relativeLayoutOkMenuItem);

        Button okButton = (Button) mainLayout.findViewById(R.id.buttonMenuOk);
        TextView okTextView = (TextView) mainLayout.findViewById(R.id.textViewTitle);
        okTextView.setTypeface(Lato.getBold(this));

        // Clicks on an item's action view do not reach onOptionsItemSelected on their own, so the
        // OK button passes the same menu item on by hand.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(menuItem);
            }
        });

        menuItem.setActionView(myCustomView);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_continue:
                // Only an exactly empty name is rejected here; a name made only of spaces still
                // reaches saveUser.
                if (!mEditTextName.getText().toString().equals(EMPTY_STRING))
                    saveUser();
                else
                    Toast.makeText(this, R.string.invalid_name, Toast.LENGTH_LONG).show();
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setFonts() {
        mEditTextName.setTypeface(Lato.getRegular(this));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_profile_information;
    }

    @Override
    protected void loadUIElements() {
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        mImageButtonPickPhoto = (ImageButton) findViewById(R.id.imageButtonPickPhoto);
        mEditTextName = (EditText) findViewById(R.id.editTextName);

        // The button first shows the stored profile image URL, with a placeholder drawable for the
        // loading and missing cases.
        UIHelpers.setImageURL(this,
                mImageButtonPickPhoto,
                mUser.getImageURL(),
                R.drawable.user_placeholder);

        mEditTextName.setText(mUser.getName());
        mEditTextName.requestFocus(View.FOCUS_RIGHT);

        // Click and editor listeners are attached here, after the views they use have been looked
        // up.
        setEvents();
    }

    @Override
    protected void setEvents() {
        findViewById(R.id.imageButtonEditPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(pickPhoto, INTENT_CHOOSE_PHOTO);
            }
        });

        mEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Done action is handled, whatever the name holds, and returning true
                // keeps the default editor handling from running as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!mEditTextName.getText().toString().equals(EMPTY_STRING))
                        saveUser();
                    else
                        Toast.makeText(ProfileInformationActivity.this, R.string.invalid_name, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void handleSelectedImage(Intent imageReturnedIntent) {
        // If the helper returns null, the previous bitmap and flag are kept and the button image
        // does not change.
        mUserImage = ImageHelpers.getImageCroppedSelected(this, imageReturnedIntent);

        if (mUserImage != null) {
            mImageSelected = true;
            mImageButtonPickPhoto.setImageBitmap(mUserImage);
        }
    }

    private void saveUser() {
        showProgressBar();
        if (mImageSelected) {
            // Spaces and plus signs are removed from the phone-based name; for example, "+1 555
            // 0100" gives "15550100.png".
            String filename = (mUser.getPhone() + PNG_EXTENSION)
                    .replace(SPACE_SYMBOL, EMPTY_STRING)
                    .replace(PLUS_SYMBOL, EMPTY_STRING);
            byte[] imageBytes = ImageHelpers.getBytesFromBitmap(mUserImage);
            final ParseFile image = new ParseFile(filename, imageBytes);
            // The upload runs in the background; the cloud call starts only after it succeeds, and
            // on failure the progress overlay is hidden here because no cloud callback will hide
            // it.
            image.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null)
                        callSaveUserParseCloud(mUser.getPhone(),
                                image);
                    else {
                        hideProgressBar();
                        handleError(e);
                    }
                }
            });
        }
        else {
            // When no photo was chosen, the user map still has an "image" key, but its value is
            // null.
            callSaveUserParseCloud(mUser.getPhone(), null);
        }
    }

    private void callCropImageIntent(Intent imageReturnedIntent) {
        startActivityForResult(ImageHelpers.createCropImageIntent(imageReturnedIntent), INTENT_CROP_IMAGE);
    }

    private void callSaveUserParseCloud(String phone, final ParseFile image) {
        // The name is read when the cloud call is made, which comes after the photo upload when
        // there is one.
        final String name = mEditTextName.getText().toString();
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("name", name);
        user.put("phone", phone);
        user.put("image", image);
        // The request holds the country code at the top level and the name, phone and image in a
        // nested "user" map.
        params.put(ParseConstants.COUNTRY_CODE_PARAM_NAME, mUser.getCountryCode());
        params.put(ParseConstants.USER_PARAM_NAME, user);

        ParseCloud.callFunctionInBackground(ParseConstants.SAVE_USER_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {
                // The overlay is hidden on every reply, whether it reports success or failure.
                hideProgressBar();
                if (e == null) {
                    // The reply must include this code as an Integer; a code other than the three
                    // handled below leaves the activity open and shows no message.
                    int code = (Integer) result.get(ParseConstants.CODE_RESPONSE_TAG);

                    switch (code) {
                        case ParseConstants.OK_CODE:
                            // Without a new photo only the name is updated locally; otherwise the
                            // uploaded file's URL is stored as the new image too.
                            if (image == null)
                                UserInteractor.updateUser(ProfileInformationActivity.this,
                                        mUser,
                                        name);
                            else
                                UserInteractor.updateUser(ProfileInformationActivity.this,
                                        mUser,
                                        name,
                                        image.getUrl());
                            finish();
                            break;
                        case ParseConstants.SERVERERROR_CODE:
                            showErrorMessage(R.string.unknown_error);
                            break;
                        case ParseConstants.NO_SAVED_CODE:
                            showErrorMessage(R.string.no_saved_error_message);
                            break;
                    }
                }
                else {
                    handleError(e);
                }
            }
        });
    }

    private void handleError(ParseException e) {
        int error = R.string.unknown_error;
        // A connection failure shows the no-internet message, and every other Parse error shows
        // the generic one.
        if (e.getCode() == ParseException.CONNECTION_FAILED) {
            error = R.string.no_internet_connection;
        }

        showErrorMessage(error);
    }

    private void showErrorMessage(int error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        // The overlay's image holds a frame animation, and it is started each time the overlay is
        // shown.
        AnimationDrawable frameAnimation =
                (AnimationDrawable) ((ImageView)mProgressBar.findViewById(R.id.imageView)).getDrawable();
        frameAnimation.start();
    }

    private void hideProgressBar() {
        // INVISIBLE, unlike GONE, hides the overlay but keeps its space in the layout.
        mProgressBar.setVisibility(View.INVISIBLE);
    }
}
