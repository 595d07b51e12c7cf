/*
 * Binds contacts to rows whose action button is relabelled as send. Tapping it calls the Parse
 * cloud function for inviting a contact, passing the current user id and the sound id given at
 * construction. The owner's SendSharedSoundListener shows loading before the call and hides it in
 * the callback. When the function answers with code 1000, the returned text is appended to an SMS
 * message addressed to the contact's phone; a Parse error shows a toast instead.
 */
package com.pririnor.slangger.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.SlanggerParseAnalytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsSendListItemAdapter extends ArrayAdapter<User> {

    private final Context mContext;
    private final ArrayList<User> mContacts;
    /**
     * Sound id sent with every invite made from this adapter.
     */
    private final String mSoundId;
    /**
     * Told to show loading before each cloud call and to hide it once the call returns, on success
     * or error alike.
     */
    private final SendSharedSoundListener mListener;

    public ContactsSendListItemAdapter(Context pContext, ArrayList<User> pContacts, String pSoundId, SendSharedSoundListener pListener) {
        super(pContext, R.layout.activity_conversation, pContacts);
        this.mContext = pContext;
        this.mContacts = pContacts;
        this.mSoundId = pSoundId;
        this.mListener = pListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final User item = mContacts.get(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_contact_without_app, null);
            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            holder.textViewPhone = (TextView) convertView.findViewById(R.id.textViewPhone);

            holder.textViewName.setTypeface(Lato.getRegular(mContext));
            holder.textViewPhone.setTypeface(Lato.getRegular(mContext));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewName.setText(item.getName());
        holder.textViewPhone.setText(item.getPhone());

        // Unlike the text fields, the button is looked up and relabelled on every bind rather than
        // only when the row is inflated.
        holder.buttonSend = (Button) convertView.findViewById(R.id.buttonAction);
        holder.buttonSend.setText(R.string.send_action);
        holder.buttonSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String userId = SlanggerApplication.getUserId(mContext);
                // The item is captured per bind, so a tap always uses the contact currently shown
                // in that row.
                callInviteParseCloudFunction(userId,mSoundId,item.getPhone());
            }

        });

        return convertView;
    }

    private static class ViewHolder {
        Button buttonSend;
        TextView textViewName;
        TextView textViewPhone;
    }

    private void callInviteParseCloudFunction (String pSenderId, final String soundId, final String pNumber) {

        mListener.showLoading();

        // The parameters carry only the sender and sound ids. The phone number is used locally for
        // analytics and the SMS URI.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(ParseConstants.SENDER_ID_PARAM_NAME, pSenderId);
        params.put(ParseConstants.SOUND_ID_PARAM_NAME, soundId);
        ParseCloud.callFunctionInBackground(ParseConstants.INVITE_CONTACT_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            public void done(HashMap<String, Object> result, ParseException e) {

                // Tracked before the result is checked, so the share is logged for both success
                // and error.
                SlanggerParseAnalytics.trackShareSound(mContext,soundId,pNumber);

                mListener.hideLoading();

                if (e == null) {
                    // Only SUCCESS opens the messaging app; any other code ends silently after
                    // loading has been hidden.
                    int responseCode = (int) result.get(ParseConstants.CODE_RESPONSE_TAG);
                    switch (responseCode) {
                        case SUCCESS:
                            String response = (String) result.get(ParseConstants.RESPONSE_TAG);
                            Uri uri = Uri.parse(URI_SEND_MESSAGE + pNumber);
                            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                            // The body is the user name, a space, the send_sound_text string, then
                            // the server response appended with no separator.
                            intent.putExtra(SMS_BODY_TAG, SlanggerApplication.getUserName(mContext) + " " + mContext.getString(R.string.send_sound_text) + response);
                            mContext.startActivity(intent);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Example: a CONNECTION_FAILED code shows no_internet_connection, while any
                    // other Parse error code shows unknown_error.
                    int message = R.string.unknown_error;
                    int code = e.getCode();

                    if (code == ParseException.CONNECTION_FAILED) {
                        message = R.string.no_internet_connection;
                    }

                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Implemented by the screen holding the list, so it can show progress while a share call is
     * pending.
     */
    public interface SendSharedSoundListener {

        void showLoading();

        void hideLoading();
    }

    private static final int SUCCESS = 1000;
    private static final String URI_SEND_MESSAGE = "smsto:";
    private static final String SMS_BODY_TAG = "sms_body";
}
