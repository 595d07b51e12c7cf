/*
 * Collects the name and optional photo that finish sign-up and registers them with the backend. A
 * picked photo goes through a crop screen before it is kept. On save, any photo is uploaded first
 * as a ParseFile, and the cloud function is called with that file only once the upload succeeds.
 * The answer's code decides between storing the returned person and opening Welcome, or showing an
 * error; a failed connection gets its own message. The progress bar is shown when saving starts
 * and hidden in every callback that ends the attempt.
 */
package com.pririnor.slangger.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.ImageHelpers;
import com.pririnor.slangger.interactors.UserInteractor;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.HashMap;

/**
 * Last sign-up step. The new user's name and photo go to the "SaveUser" cloud function; the saved
 * person it answers with becomes the local "me" user, and Welcome opens.
 */
public class FillProfileInformationActivity extends SlanggerKeyboardVisibleActivity {

    private static final String EMPTY_STRING = "";
    private static final String PNG_EXTENSION = ".png";
    private static final String SPACE_SYMBOL = " ";
    private static final String PLUS_SYMBOL = "+";

    /**
     * Request codes that tell the picker's result from the crop's result in onActivityResult.
     */
    private static final int INTENT_CHOOSE_PHOTO = 0;
    private static final int INTENT_CROP_IMAGE = 5;

    /**
     * Phone and country code come from the launching intent. The phone names the uploaded file and
     * is sent with the name; the country code goes to the cloud function and to the stored user.
     */
    private String mPhone;
    private String mCountryCode;

    private EditText mEditTextName;
    private ImageButton mImageButtonPickPhoto;
    /**
     * Set only by a successful crop. mImageSelected tells saveUser whether to upload a photo at
     * all.
     */
    private Bitmap mUserImage;
    private boolean mImageSelected;
    private RelativeLayout mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntentData();
        super.onCreate(savedInstanceState);
        addActionBar();
    }

    private void getIntentData() {
        mPhone = getIntent().getStringExtra(IntentConstants.PHONE_PARAM_NAME);
        mCountryCode = getIntent().getStringExtra(IntentConstants.COUNTRY_CODE_PARAM_NAME);
    }

    private void addActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);

        View v = View.inflate(this, R.layout.main_action_bar, null);

        actionBar.setCustomView(v);

        // The custom view's parent is the support Toolbar. Zeroing its content insets removes the
        // default start gap, so the custom view spans the full width.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView title = (TextView) v.findViewById(android.R.id.title);
        title.setTypeface(Lato.getBold(this));
        title.setText(R.string.title_activity_profile_information);

        ImageButton imageButtonBack = (ImageButton) v.findViewById(R.id.imageButtonBack);
        // The inflated layout may have no back button, hence the null check.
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

        // A cancelled pick or crop is ignored, leaving any earlier photo in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case INTENT_CHOOSE_PHOTO:
                    // A picked photo is not used directly: its result becomes a crop request, and
                    // the cropped image arrives later under INTENT_CROP_IMAGE.
                    startActivityForResult(ImageHelpers.createCropImageIntent(imageReturnedIntent), INTENT_CROP_IMAGE);
                    break;
                case INTENT_CROP_IMAGE:
                    handleSelectedImage(imageReturnedIntent);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_information, menu);

        final MenuItem menuItem = menu.findItem(R.id.action_continue);

        // The menu item gets a custom action view, and clicks on such a view do not reach
        // onOptionsItemSelected by themselves. The OK button therefore forwards them by hand.
        View myCustomView = View.inflate(this, R.layout.ok_menu_item, null);

        RelativeLayout mainLayout = (RelativeLayout) myCustomView.findViewById(R.id.relativeLayoutOkMenuItem);

        Button okButton = (Button) mainLayout.findViewById(R.id.buttonMenuOk);
        TextView okTextView = (TextView) mainLayout.findViewById(R.id.textViewTitle);
        okTextView.setTypeface(Lato.getBold(this));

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
        if (item.getItemId() == R.id.action_continue) {
            validateAndSaveUser();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setFonts() {
        ((TextView) findViewById(R.id.textViewExplanation)).setTypeface(Lato.getLight(this));
        mEditTextName.setTypeface(Lato.getRegular(this));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_fill_profile_information;
    }

    @Override
    protected void loadUIElements() {
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        mImageButtonPickPhoto = (ImageButton) findViewById(R.id.imageButtonPickPhoto);
        mEditTextName = (EditText) findViewById(R.id.editTextName);
    }

    @Override
    protected void setEvents() {
        View.OnClickListener pickPhotoListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(pickPhoto, INTENT_CHOOSE_PHOTO);
            }
        };
        mImageButtonPickPhoto.setOnClickListener(pickPhotoListener);
        findViewById(R.id.imageButtonEditPhoto).setOnClickListener(pickPhotoListener);

        mEditTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's Done action saves. Returning true consumes it; other actions
                // fall through to default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndSaveUser();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void validateAndSaveUser() {
        // The name is rejected only when its text is exactly empty; the phone is not checked here.
        if (!mEditTextName.getText().toString().equals(EMPTY_STRING))
            saveUser();
        else
            showErrorMessage(R.string.invalid_name);
    }

    private void handleSelectedImage(Intent imageReturnedIntent) {
        Bitmap image = ImageHelpers.getImageCroppedSelected(this, imageReturnedIntent);

        // A null crop result keeps the previous photo and the selection flag unchanged.
        if (image != null) {
            mUserImage = image;
            mImageSelected = true;
            mImageButtonPickPhoto.setImageBitmap(mUserImage);
        }
    }

    private void saveUser() {
        // The progress bar stays up across both steps, the upload and then the cloud call.
        // Whichever callback ends the attempt hides it.
        showProgressBar();
        if (!mImageSelected) {
            // Without a picked photo the backend gives the person its default one.
            callSaveUserParseCloud(null);
            return;
        }
        // Drops spaces and plus signs from the phone number, e.g. "+506 8888 8888" gives
        // "50688888888.png".
        String filename = (mPhone + PNG_EXTENSION)
                .replace(SPACE_SYMBOL, EMPTY_STRING)
                .replace(PLUS_SYMBOL, EMPTY_STRING);
        // The cropped bitmap is turned into bytes and uploaded before the cloud call, because the
        // call carries the saved file.
        final ParseFile file = new ParseFile(filename, ImageHelpers.getBytesFromBitmap(mUserImage));
        file.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // A failed upload stops here: the cloud function is never called, so nothing is
                // registered.
                if (e == null)
                    callSaveUserParseCloud(file);
                else {
                    hideProgressBar();
                    handleError(e);
                }
            }
        });
    }

    private void callSaveUserParseCloud(ParseFile pImage) {
        // Request shape: the country code sits at the top level, beside a user map holding name,
        // phone and image. The image is null when no photo was picked.
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("name", mEditTextName.getText().toString());
        user.put("phone", mPhone);
        user.put("image", pImage);
        params.put(ParseConstants.COUNTRY_CODE_PARAM_NAME, mCountryCode);
        params.put(ParseConstants.USER_PARAM_NAME, user);

        ParseCloud.callFunctionInBackground(ParseConstants.SAVE_USER_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {
                hideProgressBar();
                if (e == null) {
                    // The response map carries a numeric code under CODE_RESPONSE_TAG. A code not
                    // handled below only hides the progress bar and shows no message.
                    int code = (Integer) result.get(ParseConstants.CODE_RESPONSE_TAG);

                    switch (code) {
                        case ParseConstants.OK_CODE:
                            // The returned person is stored locally only on OK, and before Welcome
                            // opens, so MainActivity's getMyUser check later finds it.
                            saveMyUser((ParseObject) result.get(ParseConstants.RESPONSE_TAG));
                            launchWelcomeActivity();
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

    private void saveMyUser(ParseObject pPerson) {
        // The local user takes the returned person's object id, name, phone and photo URL. The
        // photo is read from the person, so when nothing was uploaded it is whatever file the
        // backend gave.
        User user = UserInteractor.createLocalUser(pPerson.getObjectId(),
                pPerson.getString(ParseConstants.NAME_ATTRIBUTE),
                pPerson.getString(ParseConstants.PHONE_ATTRIBUTE),
                pPerson.getParseFile(ParseConstants.PHOTO_ATTRIBUTE).getUrl(),
                false,
                true);
        UserInteractor.saveUser(this, user, true, mCountryCode);
    }

    private void launchWelcomeActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // NEW_TASK with CLEAR_TASK drops the sign-up screens from the back stack, so pressing back
        // on Welcome cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void handleError(ParseException e) {
        int error = R.string.unknown_error;
        // Only a failed connection gets its own message; every other Parse error shows the generic
        // one.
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
        AnimationDrawable frameAnimation =
                (AnimationDrawable) ((ImageView) mProgressBar.findViewById(R.id.imageView)).getDrawable();
        frameAnimation.start();
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }
}
