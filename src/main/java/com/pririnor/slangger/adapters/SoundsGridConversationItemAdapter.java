/*
 * Shows a grid of sound buttons inside a conversation: a tap plays a bundled raw sound, and a long
 * press sends that sound to the visible conversation. getView binds each button to its Sound. The
 * click and long-click listeners share the static player, the playing flag and the sending flag
 * with playSound. Sending first stores a local message through ConversationInterface. It then
 * calls a Parse Cloud function whose callback saves that same local id again with the sent or
 * error status and refreshes the conversation. A long press must set the sending flag before its
 * trailing click arrives, so that the click plays nothing.
 */
package com.pririnor.slangger.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.helpers.SlanggerParseAnalytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

public class SoundsGridConversationItemAdapter extends ArrayAdapter<Sound> {

    private static final String ROOT_FOLDER = "://";
    private static final String DRAWABLE_FOLDER = "/drawable/";
    private static final String RAW_FOLDER = "/raw/";
    /**
     * These three fields are static, so every instance of this adapter shares the one player and
     * both flags; mSoundId stays per instance.
     */
    private static MediaPlayer mMediaPlayer;
    private static boolean mIsSending = false;
    private static boolean mIsPlaying;
    private final Context mContext;
    private final ArrayList<Sound> mSounds;
    private final ConversationInterface mListener;
    /**
     * Id of the sound last clicked or long-pressed. The next tap compares against it to choose
     * between stop and play, and sendSound reads it.
     */
    private String mSoundId;


    public SoundsGridConversationItemAdapter(Context context, ArrayList<Sound> sounds,
                                             ConversationInterface listener) {
        // The same list goes to ArrayAdapter, and getView reads rows from it by position.
        super(context, R.layout.activity_conversation, sounds);
        mContext = context;
        mSounds = sounds;
        mListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no view to recycle; a recycled row reuses the
        // button cached in its tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.grid_item_sound, null);
            holder = new ViewHolder();
            holder.buttonSound = (CircleButton) convertView.findViewById(R.id.buttonSound);
            convertView.setTag(holder);
        }

        else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Sound item = mSounds.get(position);
        holder.buttonSound.setImageURI(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+ROOT_FOLDER+mContext.getPackageName()+DRAWABLE_FOLDER+item.getName()));

        holder.buttonSound.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mSoundId = item.getId();
                mIsSending = true;
                sendSound();
                // Returning false lets the click listener also run when the finger lifts, and that
                // click finds mIsSending set.
                return false;
            }
        });

        holder.buttonSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the sound that is already playing stops it instead of restarting it. The
                // click that ends a long press never does.
                if (item.getId().equals(mSoundId) && mIsPlaying && !mIsSending) {
                    // user wants to stop the same sound
                    mMediaPlayer.stop();
                    mIsPlaying = false;
                }

                else {
                    mSoundId = item.getId();
                    // The click that follows a long press lands here. Clearing the flag lets the
                    // next real tap play normally.
                    if (mIsSending) {
                        mIsSending = false;
                    }
                    else {
                        playSound(mContext, item);
                    }

                }

            }
        });

        return convertView;
    }

    /**
     * Only one sound plays at a time because the previous player is stopped and released first.
     * After completion has already released it, stop() throws, and that is swallowed here. A sound
     * that can't be loaded plays nothing.
     */
    private static void playSound(Context pContext, Sound sound) {
        SlanggerParseAnalytics.trackPlaySound(pContext, sound.getId());
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            } catch (Exception ignored) {

            }
        }
        // The URI is built the same way as the icon's but points to the raw folder, so a sound's
        // audio and icon share one resource name.
        mMediaPlayer = MediaPlayer.create(pContext,
                Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+ROOT_FOLDER+pContext.getPackageName()+RAW_FOLDER+sound.getName()));
        if (mMediaPlayer == null) {
            mIsPlaying = false;
            return;
        }
        try {
            mMediaPlayer.start();
            mIsPlaying = true;
        } catch (Exception ignored) {
        }

        // On completion mIsPlaying is cleared, so the next tap on the same button plays the sound
        // again instead of trying to stop it.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    mIsPlaying = false;
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void sendSound() {
        String userId = SlanggerApplication.getUserId(mContext);
        // Copied into a local so that the background callback keeps this id even if a later tap
        // changes mSoundId.
        String soundId = mSoundId;
        String conversationId = SlanggerApplication.getConversationVisible();
        // The message is stored and shown in the sending state before the network call, so it is
        // visible while the send is still pending.
        Message message = mListener.saveSoundMessage(0,
                "", userId, soundId, conversationId,
                true, Message.STATUS_SENDING);
        mListener.getNewMessage(message.getLocalId());
        callSendSoundParseCloudFunction(message.getLocalId(), userId, soundId, conversationId);

    }

    // Sends the sound through Parse Cloud and stores the message with the resulting status
    private void callSendSoundParseCloudFunction(final int pLocalId, final String userId,
                                                 final String soundId,
                                                 final String conversationId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(ParseConstants.USER_ID_PARAM_NAME, userId);
        params.put(ParseConstants.CONVERSATION_ID_PARAM_NAME, conversationId);
        params.put(ParseConstants.SOUND_ID_PARAM_NAME, soundId);

        ParseCloud.callFunctionInBackground(ParseConstants.SEND_SOUND_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            public void done(HashMap<String, Object> result, ParseException e) {
                // Analytics is recorded for every reply, whether the send succeeded or failed.
                SlanggerParseAnalytics.trackSendSound(mContext, soundId, conversationId);
                if (e == null) {
                    // Only 1000 under "code" counts as success; a missing code is an error.
                    int code = result.get(ParseConstants.CODE_RESPONSE_TAG) == null ? 0 : (Integer) result.get(ParseConstants.CODE_RESPONSE_TAG);
                    switch (code) {
                        case ParseConstants.OK_CODE:

                            // Send successful
                            String messageId = (String) result.get(ParseConstants.RESPONSE_TAG);
                            // Reusing pLocalId gives the message created in sendSound the server's
                            // message id and the sent status.
                            mListener.saveSoundMessage(pLocalId, messageId,
                                    userId, soundId, conversationId, true,
                                    Message.STATUS_SENT);
                            mListener.refreshConversation();
                            break;
                        default:
                            mListener.saveSoundMessage(pLocalId, "",
                                    userId, soundId, conversationId, true,
                                    Message.STATUS_ERROR);
                            mListener.refreshConversation();
                            showError(R.string.unknown_error);
                            break;
                    }

                } else {

                    int message = R.string.unknown_error;
                    // Only a failed connection gets its own text; every other Parse error shows
                    // the generic message.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        message = R.string.no_internet_connection;
                    }
                    mListener.saveSoundMessage(pLocalId, "",
                            userId, soundId, conversationId, true,
                            Message.STATUS_ERROR);
                    mListener.refreshConversation();
                    showError(message);
                }
            }
        });
    }

    /**
     * Takes a string resource id and shows it as a long toast.
     */
    private void showError(int pString) {
        Toast.makeText(mContext, pString, Toast.LENGTH_LONG).show();
    }

    /**
     * saveSoundMessage is called once with localId 0 and status 0 to create the message. It
     * is called again with the returned local id to set status 1 or 2.
     */
    public interface ConversationInterface {
        public Message saveSoundMessage(int localId,
                                             String messageId, String userIdFrom, String soundId,
                                               String conversationId,
                                               boolean isConversationVisible,
                                               int status);

        public void refreshConversation();

        public void getNewMessage(int localId);
    }

    /**
     * Caches the button so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        CircleButton buttonSound;
    }

}
