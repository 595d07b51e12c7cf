/*
 * Collects the phone number for verification. Countries are read from a bundled JSON asset into
 * two parallel lists, and the spinner's adapter is built over the names list. The initial
 * selection comes from the SIM country, or from the device locale if the SIM gives none. Choosing
 * a country fills the area-code field and mCountryCode. The Continue button appears once the
 * number reaches the minimum length. Continue or the keyboard's Done sends area code plus number
 * to the send-code cloud function; on success the returned code and formatted phone go to
 * ValidatePhoneActivity.
 */
package com.pririnor.slangger.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.slangger.R;
import com.pririnor.slangger.activities.base.SlanggerKeyboardVisibleActivity;
import com.pririnor.slangger.adapters.CountryListItemAdapter;
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.Country;
import com.pririnor.slangger.fonts.Lato;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillPhoneInformationActivity extends SlanggerKeyboardVisibleActivity {

    private static final int ZERO = 0;
    /**
     * Numbers shorter than this keep the Continue button hidden and make the Done key do nothing.
     */
    private static final int MINIMUM_PHONE_LENGTH = 5;
    private static final String COUNTRIES_JSON_FILE_NAME = "countries.json";
    private static final String ENCODING_UTF8 = "UTF-8";

    /**
     * Parallel to mCountries: index i of both lists describes the same country, and the spinner
     * position indexes both. Both are final and cleared in place, since the adapter was
     * constructed with this list.
     */
    private final ArrayList<String> mCountryNames = new ArrayList<>();
    private final ArrayList<Country> mCountries = new ArrayList<>();

    private Spinner mSpinnerCountries;
    private CountryListItemAdapter mAdapterCountries;
    private EditText mEditTextAreaCode;
    private EditText mEditTextPhone;
    private Button mButtonContinue;
    private RelativeLayout mProgressBar;

    /**
     * ISO-style country code of the current selection, sent to the cloud function and to
     * ValidatePhoneActivity. It stays null until the spinner reports a selection.
     */
    private String mCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_phone_verification, menu);

        // Returning true shows the inflated menu without delegating to the superclass.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setFonts() {
        ((TextView) findViewById(R.id.textViewExplanation)).setTypeface(Lato.getLight(this));
        mEditTextAreaCode.setTypeface(Lato.getLight(this));
        mEditTextPhone.setTypeface(Lato.getBold(this));
        mButtonContinue.setTypeface(Lato.getBold(this));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_fill_phone_information;
    }

    @Override
    protected void loadUIElements() {
        mProgressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        mSpinnerCountries = (Spinner) findViewById(R.id.spinnerCountry);
        mAdapterCountries = new CountryListItemAdapter(this, mCountryNames);
        mSpinnerCountries.setAdapter(mAdapterCountries);

        mEditTextAreaCode = (EditText) findViewById(R.id.editTextAreaCode);
        mEditTextPhone = (EditText) findViewById(R.id.editTextPhone);
        mButtonContinue = (Button) findViewById(R.id.buttonContinue);

        // The countries must be loaded before getLocaleCountry, which searches mCountries for the
        // default selection.
        loadSpinner(loadCountriesJson());
        getLocaleCountry();
    }

    @Override
    protected void setEvents() {
        mSpinnerCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pNumItem, long id) {
                // The spinner position is used directly as the index into mCountries, which relies
                // on both lists staying aligned.
                mEditTextAreaCode.setText(mCountries.get(pNumItem).areaCode);
                mCountryCode = mCountries.get(pNumItem).code;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mEditTextPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, so the button visibility always matches the current length.
                validateInformation();
            }
        });

        mButtonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled before the request starts, so repeated taps cannot send
                // several codes while one request is pending; the callback turns it back on.
                showProgressBar();
                disableContinueButton();
                callSendCodeParseCloud();
            }
        });

        mEditTextAreaCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The area-code field acts as a shortcut that opens the country picker, because
                // its value comes from the selected country.
                mSpinnerCountries.performClick();
            }
        });

        mEditTextPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean status = false;

                // The same length rule as validateInformation applies here, because Done is
                // available even while the button is hidden.
                if (actionId == EditorInfo.IME_ACTION_DONE && mEditTextPhone.getText().length() >= MINIMUM_PHONE_LENGTH) {
                    showProgressBar();
                    disableContinueButton();
                    callSendCodeParseCloud();

                    status = true;
                }

                return status;
            }
        });
    }

    private void callSendCodeParseCloud() {
        // The two fields are joined with no separator; an area code of "+1" and a number of
        // "5550100" send "+15550100".
        String phone = mEditTextAreaCode.getText().toString() + mEditTextPhone.getText().toString();
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put(ParseConstants.PHONE_PARAM_NAME, phone);
        params.put(ParseConstants.COUNTRY_CODE_PARAM_NAME, mCountryCode);

        ParseCloud.callFunctionInBackground(ParseConstants.SEND_CODE_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> object, ParseException e) {
                // Progress and the button are restored before the result is examined, so the form
                // is usable again after every outcome.
                hideProgressBar();
                enableContinueButton();

                if (e == null) {
                    int code = (Integer) object.get(ParseConstants.CODE_RESPONSE_TAG);

                    // Status codes other than the three listed cases fall through silently with no
                    // message.
                    switch (code) {
                        case ParseConstants.OK_CODE:
                            // On success the response is a nested map holding the verification
                            // code and the phone formatted by the server.
                            HashMap<String, Object> response = (HashMap<String, Object>) object.get(ParseConstants.RESPONSE_TAG);
                            String twilioCode = (String) response.get(ParseConstants.CODE_TAG);
                            String formatPhone = (String) response.get("phone");

                            launchValidatePhoneActivity(twilioCode, formatPhone);

                            break;
                        case ParseConstants.INVALID_PHONE:
                            showErrorMessage(R.string.invalid_number);

                            break;
                        case ParseConstants.TWILIO_ERROR_CODE:
                            showErrorMessage(R.string.unknown_error);

                            break;
                    }
                } else {
                    // A failed call reports an invalid number unless the failure was a lost
                    // connection.
                    int error = R.string.invalid_number;

                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        error = R.string.no_internet_connection;
                    }

                    Toast.makeText(FillPhoneInformationActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void launchValidatePhoneActivity(String pTwilioCode, String pFormatPhone) {
        Intent intent = new Intent(this, ValidatePhoneActivity.class);

        intent.putExtra(IntentConstants.CODE_PARAM_NAME, pTwilioCode);
        intent.putExtra(IntentConstants.FORMAT_PHONE_PARAM_NAME, pFormatPhone);
        intent.putExtra(IntentConstants.COUNTRY_CODE_PARAM_NAME, mCountryCode);

        // This activity is not finished, so Back from the validation screen returns here with the
        // fields still filled.
        startActivity(intent);
    }

    private void showErrorMessage(int pStringId) {
        Toast.makeText(this, pStringId, Toast.LENGTH_LONG).show();
    }

    private JSONArray loadCountriesJson() {
        JSONArray json;

        try {
            InputStream is = getAssets().open(COUNTRIES_JSON_FILE_NAME);
            // The whole asset is read with one read call into a buffer sized from available(). A
            // read of zero bytes, a read error or malformed JSON each make this return null.
            int size = is.available();
            byte[] buffer = new byte[size];

            int numBytes = is.read(buffer);
            is.close();

            String stringJson = new String(buffer, ENCODING_UTF8);

            json = numBytes > 0 ? new JSONArray(stringJson) : null;
        } catch (IOException ex) {
            ex.printStackTrace();
            json = null;
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        return json;
    }

    private void loadSpinner(JSONArray pJson) {
        mCountries.clear();
        mCountryNames.clear();
        for (int numCountry = ZERO; numCountry < pJson.length(); numCountry++) {
            try {
                JSONObject countryJson = pJson.getJSONObject(numCountry);
                // An entry missing any key throws before either add, so it is skipped in both
                // lists and they stay aligned.
                mCountries.add(new Country(countryJson.getString("name"), countryJson.getString("countryName"),
                        countryJson.getString("countryCode")));
                mCountryNames.add(countryJson.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mAdapterCountries.notifyDataSetChanged();
    }

    private void validateInformation() {
        // For example "1234" keeps the button hidden and "12345" shows it.
        if (mEditTextPhone.getText().toString().length() >= MINIMUM_PHONE_LENGTH) {
            mButtonContinue.setVisibility(View.VISIBLE);
        } else {
            mButtonContinue.setVisibility(View.INVISIBLE);
        }
    }

    private void getLocaleCountry() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country is uppercased so it can match the stored codes; a SIM value of "es"
        // becomes "ES".
        String locale = tm.getSimCountryIso().toUpperCase();

        // An empty SIM country falls back to the country of the configured locale.
        if (locale.equals("")) {
            locale = this.getResources().getConfiguration().locale.getCountry();
        }

        int numCountries = mCountries.size();

        for (int numCountry = 0; numCountry < numCountries; numCountry++) {
            Country country = mCountries.get(numCountry);

            // The first matching country is selected, and setting the selection also updates the
            // area code through the selection listener. With no match the spinner keeps its
            // default entry.
            if (country.code.equals(locale)) {
                mSpinnerCountries.setSelection(numCountry);
                break;
            }
        }
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        ImageView imageview = (ImageView) mProgressBar.findViewById(R.id.imageView);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageview.getDrawable();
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
}
