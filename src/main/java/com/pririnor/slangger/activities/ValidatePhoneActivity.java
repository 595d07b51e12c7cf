/*
 * Runs the phone-verification step: the user types a four-digit code into four single-character
 * fields, and Continue compares it with the expected code. That code comes first from the
 * launching intent and is replaced whenever a resend through a Parse cloud function succeeds. The
 * nested SoundChatsCodeEditText wraps each field's input connection, so typing a digit moves focus
 * forward and deleting in an empty field moves back and clears the previous field. Views and the
 * typed code live in static fields because the static nested class and the static
 * validateCodeLength reach them without an activity instance. On a match, the phone and country
 * code pass on to the profile screen.
 */
package com.pririnor.slangger.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.slangger.R;
import com.pririnor.slangger.activities.base.SlanggerKeyboardVisibleActivity;
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.fonts.Lato;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class ValidatePhoneActivity extends SlanggerKeyboardVisibleActivity {

    private final static int ZERO = 0;
    private final static int ONE = 1;
    private final static String EMPTY_STRING = "";
    /**
     * The number of digit fields; the joined text must reach this length before Continue is shown.
     */
    private final static int CODE_LENGTH = 4;

    /**
     * These views are shared with the nested field class and with validateCodeLength, which are
     * static, so they are assigned in loadUIElements and read through these fields from then on.
     */
    private static Button mButtonContinue;
    private static SoundChatsCodeEditText mEditTextCode1;
    private static SoundChatsCodeEditText mEditTextCode2;
    private static SoundChatsCodeEditText mEditTextCode3;
    private static SoundChatsCodeEditText mEditTextCode4;
    private static TextView mTextViewSendCode;
    /**
     * The last four-field concatenation written by validateCodeLength; validateCode compares it
     * with mCode.
     */
    private static String mUserCode;

    /**
     * The expected code: set from the intent extra, then replaced by the code in each successful
     * resend response.
     */
    private String mCode;
    private String mCountryCode;
    private String mPhone;

    private RelativeLayout mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before the superclass's onCreate, so the expected code, phone and
        // country code are already set when that setup runs.
        getIntentData();
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_validate_phone, menu);
        return true;
    }

    @Override
    protected void setFonts() {
        ((TextView) findViewById(R.id.textViewExplanation)).setTypeface(Lato.getLight(this));
        mTextViewSendCode.setTypeface(Lato.getRegular(this));
        mButtonContinue.setTypeface(Lato.getBold(this));
        mEditTextCode1.setTypeface(Lato.getBold(this));
        mEditTextCode2.setTypeface(Lato.getBold(this));
        mEditTextCode3.setTypeface(Lato.getBold(this));
        mEditTextCode4.setTypeface(Lato.getBold(this));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_validate_phone;
    }

    @Override
    protected void loadUIElements() {
        mButtonContinue = (Button) findViewById(R.id.buttonContinue);
        mEditTextCode1 = (SoundChatsCodeEditText) findViewById(R.id.editTextCode1);
        mEditTextCode2 = (SoundChatsCodeEditText) findViewById(R.id.editTextCode2);
        mEditTextCode3 = (SoundChatsCodeEditText) findViewById(R.id.editTextCode3);
        mEditTextCode4 = (SoundChatsCodeEditText) findViewById(R.id.editTextCode4);
        mTextViewSendCode = (TextView) findViewById(R.id.textViewSendCode);
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        // Each field gets its position, 1 to 4, which sendFocus uses to find its neighbours: field
        // 2 moves forward to 3 and back to 1.
        mEditTextCode1.setNumber(ONE);
        mEditTextCode2.setNumber(2);
        mEditTextCode3.setNumber(3);
        mEditTextCode4.setNumber(4);
    }

    @Override
    protected void setEvents() {
        mButtonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCode();
            }
        });

        mTextViewSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The resend link stays disabled until the cloud callback re-enables it, so a
                // second request cannot start while one is pending.
                mTextViewSendCode.setEnabled(false);
                callSendCodeParseCloud();
            }
        });

        // Done on the last field's keyboard checks the code just as Continue does; other actions
        // return false so their default handling still applies.
        mEditTextCode4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateCode();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * validateCodeLength runs first so that mUserCode reflects the fields as they are now:
     * "1","2","3","4" gives "1234", which must equal mCode exactly. Continue is disabled during
     * the check and enabled again after either outcome.
     */
    private void validateCode() {
        validateCodeLength();
        disableContinueButton();
        if (mUserCode.equals(mCode)) {
            Intent intent = new Intent(this, FillProfileInformationActivity.class);
            // The profile screen gets the formatted phone read from the intent, passed under the
            // plain phone key.
            intent.putExtra(IntentConstants.PHONE_PARAM_NAME, mPhone);
            intent.putExtra(IntentConstants.COUNTRY_CODE_PARAM_NAME, mCountryCode);
            startActivity(intent);
        } else {
            showErrorMessage(R.string.incorrect_code);
        }
        enableContinueButton();
    }

    private void getIntentData() {
        mCode = getIntent().getStringExtra(IntentConstants.CODE_PARAM_NAME);
        mPhone = getIntent().getStringExtra(IntentConstants.FORMAT_PHONE_PARAM_NAME);
        mCountryCode = getIntent().getStringExtra(IntentConstants.COUNTRY_CODE_PARAM_NAME);
    }

    private void showErrorMessage(int pStringId) {
        Toast.makeText(this, pStringId, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the overlay and starts the frame animation of its image, whose drawable must be an
     * AnimationDrawable for the cast to succeed.
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) mProgressBar.findViewById(R.id.imageView);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) imageView.getDrawable();
        frameAnimation.start();
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void enableContinueButton() {
        mButtonContinue.setEnabled(true);
    }

    private void disableContinueButton() {
        mButtonContinue.setEnabled(false);
    }

    /**
     * Joins the four fields in order and shows Continue only when the result has four characters,
     * so any empty field hides it; the result is kept in mUserCode even when it is short.
     */
    private static void validateCodeLength() {
        String code = mEditTextCode1.getText().toString()
                + mEditTextCode2.getText().toString()
                + mEditTextCode3.getText().toString()
                + mEditTextCode4.getText().toString();
        if (code.length() == CODE_LENGTH) {
            mButtonContinue.setVisibility(View.VISIBLE);
        } else {
            mButtonContinue.setVisibility(View.INVISIBLE);
        }
        mUserCode = code;
    }

    public static class SoundChatsCodeEditText extends EditText {

        /**
         * This field's position, 1 to 4, set by the activity; sendFocus is called with it plus or
         * minus one.
         */
        private int mNumber;
        private TextWatcher mWatcher;

        public SoundChatsCodeEditText(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public SoundChatsCodeEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SoundChatsCodeEditText(Context context) {
            super(context);
        }

        public void setNumber(int pNumber) {
            mNumber = pNumber;
        }

        public int getNumber() {
            return mNumber;
        }

        @Override
        public InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
            // Every input connection handed to the keyboard is wrapped, so key and delete events
            // from the soft keyboard pass through SoundChatsInputConnection.
            return new SoundChatsInputConnection(super.onCreateInputConnection(outAttrs), true, this);
        }

        /**
         * Picks a field by position and focuses it; with pBack the target is also cleared, so
         * deleting backwards empties the previous digit. Position 5, reached by typing in the last
         * field, keeps focus on field 4, and 0 or any other value lands on field 1.
         */
        private void sendFocus(int pNumber, boolean pBack) {
            SoundChatsCodeEditText editText;
            switch (pNumber) {
                case ONE:
                    editText = mEditTextCode1;
                    break;
                case 2:
                    editText = mEditTextCode2;
                    break;
                case 3:
                    editText = mEditTextCode3;
                    break;
                case 4:
                    editText = mEditTextCode4;
                    break;
                case 5:
                    editText = mEditTextCode4;
                    break;
                default:
                    editText = mEditTextCode1;
                    break;
            }
            editText.requestFocus();
            if (pBack) editText.setText(EMPTY_STRING);
        }

        private class SoundChatsInputConnection extends InputConnectionWrapper {

            private final SoundChatsCodeEditText mEditText;

            public SoundChatsInputConnection(InputConnection target, boolean mutable, SoundChatsCodeEditText editText) {
                super(target, mutable);
                this.mEditText = editText;
                // A connection is made each time the field gets the keyboard: the last one's
                // watcher is taken off, so only one moves the focus.
                this.mEditText.removeTextChangedListener(mWatcher);
                mWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // On these versions typing arrives as text changes, so one character in a
                        // field moves focus on and the code is checked again.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) { //for older versions, move focus on text change
                            if (s.length() == ONE) {
                                sendFocus(getNumber() + 1, false);
                            }
                            validateCodeLength();
                        }
                    }
                };
                this.mEditText.addTextChangedListener(mWatcher);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // On key up, a delete in an empty field clears the previous field and moves there,
                // while a delete in a filled field only clears it. Any other key puts its
                // character in this field and moves on: pressing 7 in field 2 fills it and focuses
                // field 3.
                if (event.getAction() == KeyEvent.ACTION_UP) { //on key up
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) { //check if it's delete key
                        boolean isEmpty = false;
                        if (mEditText.getText().length() == ZERO) {
                            isEmpty = true;
                        }
                        mEditText.setText(EMPTY_STRING);
                        validateCodeLength();
                        if (isEmpty) {
                            sendFocus(mNumber - 1, true);
                        }
                    } else {
                        mEditText.setText(event.getNumber() + EMPTY_STRING);
                        validateCodeLength();
                        sendFocus(mNumber + 1, false);
                    }

                }
                // super is never called here, so the event is not forwarded to the wrapped
                // connection, and false is returned for every key.
                return false;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (mEditText.getText().toString().length() == 0) {
                    sendFocus(mNumber - 1, true);
                }
                mEditText.setText(EMPTY_STRING);
                mButtonContinue.setVisibility(View.INVISIBLE);
                return super.deleteSurroundingText(beforeLength, afterLength);
            }

        }
    }

    /**
     * Asks the cloud function to send a new code to the phone and country code from the intent,
     * with Continue disabled and the progress overlay shown until the reply arrives.
     */
    private void callSendCodeParseCloud() {
        disableContinueButton();
        showProgressBar();
        HashMap<String, Object> params = new HashMap<>();
        params.put(ParseConstants.PHONE_PARAM_NAME, mPhone);
        params.put(ParseConstants.COUNTRY_CODE_PARAM_NAME, mCountryCode);

        ParseCloud.callFunctionInBackground(ParseConstants.SEND_CODE_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {
                // The callback restores the overlay, button and link first, so the screen is
                // usable again whatever the outcome.
                hideProgressBar();
                enableContinueButton();
                mTextViewSendCode.setEnabled(true);
                if (e == null) {
                    int code = (int) result.get(ParseConstants.CODE_RESPONSE_TAG);
                    // Result codes other than these three change nothing and show no message.
                    switch(code) {
                        case ParseConstants.OK_CODE:
                            HashMap<String, Object> response = (HashMap<String, Object>) result
                                    .get(ParseConstants.RESPONSE_TAG);
                            // A successful resend replaces the expected code, so only the newest
                            // code is accepted afterwards.
                            ValidatePhoneActivity.this.mCode = (String) response.get(ParseConstants.CODE_TAG);
                            break;
                        case ParseConstants.INVALID_PHONE:
                            showErrorMessage(R.string.invalid_number);
                            break;
                        case ParseConstants.TWILIO_ERROR_CODE:
                            showErrorMessage(R.string.unknown_error);
                            break;
                    }
                } else {
                    // A failed call reports a lost connection as no internet and any other failure
                    // as an invalid number.
                    int error = R.string.invalid_number;
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        error = R.string.no_internet_connection;
                    }
                    showErrorMessage(error);
                }
            }
        });
    }
}
