/*
 * Handles incoming Parse pushes for new chat messages. getNotification reads the ids under the
 * "alert" object of the com.parse.Data extra and makes sure the conversation exists locally. It
 * then stores the message and either hands it to the open conversation screen or posts its own
 * notification with the sound's icon and tone. buildNotification moves the original alert object
 * to "alertData" and turns "alert" into display text, and onPushOpen reads "alertData" to pick the
 * conversation to open. Visibility flags in SlanggerApplication choose every branch, and
 * getNotification returns null on every path, so Parse never posts its own notification.
 */
package com.pririnor.slangger.broadcatsReceivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.activities.ConversationActivity;
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fragments.ConversationsFragment;
import com.pririnor.slangger.helpers.SlanggerParseAnalytics;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.MessageInteractor;
import com.pririnor.slangger.interactors.SoundInteractor;
import com.pririnor.slangger.interactors.UserInteractor;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class SlanggerMessageBroadcastReceiver extends ParsePushBroadcastReceiver {

    //Private constants
    private static final String COLON = ": ";
    private static final String AT = " @";
    /**
     * Extra key under which Parse delivers the push JSON; IntentConstants.PARSE_DATA_PARAM_NAME
     * holds the same string.
     */
    private static final String PARSE_DATA_TAG = "com.parse.Data";
    /**
     * "alert" holds the ids sent with the push until buildNotification copies that object to
     * "alertData" and overwrites "alert" with display text.
     */
    private static final String ALERT_PARSE_TAG = "alert";
    private static final String ALERT_DATA_PARSE_TAG = "alertData";
    private static final String RAW_FOLDER = "/raw/";
    private static final String ROOT_FOLDER = "://";
    /**
     * Used as the fixed notification id and as the first argument of MessageInteractor's save
     * calls.
     */
    private static final int ZERO = 0;

    /**
     * Only when the app is showing this same conversation does the default Parse open handling
     * run; otherwise the conversation screen is started directly. A payload without alertData or
     * conversation throws JSONException and also falls back to the default handling.
     */
    @Override
    protected void onPushOpen(Context pContext, Intent pIntent) {
        try {
            Intent intent = new Intent(pContext, ConversationActivity.class);
            JSONObject data = new JSONObject(pIntent.getExtras().getString(PARSE_DATA_TAG));
            JSONObject alertData = data.getJSONObject(ALERT_DATA_PARSE_TAG);
            String conversation = alertData.getString("conversation");
            if (SlanggerApplication.isVisible()) {
                // Being visible is not enough: the app may be on another screen, so the shown
                // conversation id is compared with the push's id.
                if (SlanggerApplication.isConversationVisible() && SlanggerApplication.getConversationVisible().equals(conversation)) {
                    super.onPushOpen(pContext, pIntent);
                } else {
                    openConversation(pContext, intent, conversation);
                }
            } else {
                openConversation(pContext, intent, conversation);
            }

        } catch (JSONException e) {
            super.onPushOpen(pContext, pIntent);
        }
    }

    /**
     * Runs the whole receive flow for one push: read the ids, ensure the conversation, store the
     * message, deliver it in place or notify, then refresh the list and badge.
     */
    @Override
    protected Notification getNotification(Context pContext, Intent pIntent) {
        Notification notification = null;
        try {
            JSONObject data = new JSONObject(pIntent.getExtras().getString(PARSE_DATA_TAG));
            JSONObject alert = data.getJSONObject(ALERT_PARSE_TAG);
            String soundId = alert.getString("sound");
            String userId = alert.getString("user");
            String conversationId = alert.getString("conversation");
            String messageId = alert.getString("message");
            String messageType = alert.getString("type");
            // An empty audioUrl tells saveMessage to store a sound message; only pushes of the
            // audio type carry an "audio" field.
            String audioUrl = "";

            if (messageType.equals(ParseConstants.AUDIO_MESSAGE_TYPE)){
                audioUrl = alert.getString("audio");
            }

            Conversation conversation = ConversationInteractor.getConversation(pContext, conversationId);

            // A conversation not stored yet is fetched through getNewConversation and then read
            // again before use.
            if(ConversationInteractor.getConversation(pContext, conversationId) == null){
                ConversationInteractor.getNewConversation(pContext, conversationId, false);
                conversation = ConversationInteractor.getConversation(pContext, conversationId);
                // A conversation that can't be fetched can't hold the message: nothing is stored.
                if (conversation == null) {
                    return null;
                }
            }

            // When the user is looking at this conversation, the message is saved as read and
            // pushed into the open screen, and no notification is posted.
            if (SlanggerApplication.isConversationVisible() && SlanggerApplication.getConversationVisible().equals(conversationId)) {
                Message message = saveMessage(pContext, messageId, conversationId, userId, soundId, audioUrl, true);
                ConversationActivity.getNewMessage(pContext, message.getLocalId(), false);
            } else {
                saveMessage(pContext, messageId, conversationId, userId, soundId, audioUrl, false);
                // A muted conversation still stores the message but posts nothing; only analytics
                // record it.
                if (!conversation.getMuted()) {
                    notification = buildNotification(pContext, pIntent, userId, soundId, conversationId);
                    NotificationManager notificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The user id as tag and the fixed id 0 make each new notification replace the
                    // previous one, so one notification stands for all unread messages.
                    notificationManager.notify(SlanggerApplication.getUserId(pContext), ZERO, notification);

                    AudioManager audioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
                    // Silent and vibrate ringer modes both count as a muted phone for analytics,
                    // but the notification is still posted.
                    if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL){
                        SlanggerParseAnalytics.trackMessageReceivedOnMutedPhone(pContext, soundId, conversationId);
                    }

                } else {
                    SlanggerParseAnalytics.trackMessageReceivedOnMutedConversation(pContext, soundId, conversationId);
                }
            }

            if (SlanggerApplication.isHomeVisible()) {
                ConversationsFragment.refreshConversations(pContext);
            }

            // The badge is updated after every stored message, visible or not; it is skipped only
            // when the push JSON fails to parse.
            SlanggerApplication.updateBadgeCount(pContext);
        } catch (JSONException e) {
            //TODO handle error
        }

        // The notification is posted above, so the default one is suppressed
        return null;
    }

    /**
     * pId receives the message id. An empty pPath stores a sound message; anything else stores
     * an audio message with that path.
     */
    private Message saveMessage(Context pContext, String pId, String pConversation, String pUser, String pSound, String pPath, boolean pRead) {
        // pRead is true only when the conversation is on screen.
        Message message;
        if (pPath.equals("")) {
            message = MessageInteractor.saveMessage(pContext, ZERO, pId, pConversation, pUser, pSound, pRead, Message.STATUS_SENT);
        } else {
            message = MessageInteractor.saveAudioMessage(pContext, ZERO, pId, pConversation, pUser, pSound, pPath, pRead, false, Message.STATUS_SENT);
        }
        return message;
    }

    /**
     * Rewrites the push JSON inside pIntent before delegating to createNotification, which builds
     * on the superclass notification for that intent. Returns null if the JSON can't be parsed.
     */
    private Notification buildNotification(Context pContext, Intent pIntent, String pUser, String pSound, String pConversation) {
        Notification notification = null;
        String data = pIntent.getStringExtra(PARSE_DATA_TAG);
        Sound sound = SoundInteractor.getSound(pContext, pSound);
        User user = UserInteractor.getUser(pContext, pUser);
        JSONObject pushData;

        try {
            pushData = new JSONObject(data);
            JSONObject alert = pushData.getJSONObject(ALERT_PARSE_TAG);
            // The copy keeps the original ids reachable under alertData, because "alert" is
            // replaced by a plain string below.
            pushData.put(ALERT_DATA_PARSE_TAG, alert);
            Conversation conversation = ConversationInteractor.getConversation(pContext, pConversation);
            // The count covers all conversations, not just this one.
            int unreadMessages = ConversationInteractor.getUnreadMessages(pContext);

            // With 1 unread group message the text is sender @group: plus the sent string; with 3
            // unread it is multiple_messages_1 + " 3 " + multiple_messages_2. A count of 0 also
            // takes the multiple-messages branch.
            if (unreadMessages == 1) {
                if (conversation.isGroup()) { //One group message
                    pushData.put(ALERT_PARSE_TAG, user.getName() + AT + conversation.getName() + COLON + pContext.getString(R.string.has_sent_you_a_message));
                } else { //One private message
                    pushData.put(ALERT_PARSE_TAG, user.getName() + " " + pContext.getString(R.string.has_sent_you_a_message));
                }
            } else { //More than one group or private message
                pushData.put(ALERT_PARSE_TAG, pContext.getString(R.string.multiple_messages_1) + " " + unreadMessages + " " + pContext.getString(R.string.multiple_messages_2));
            }

            // Writing the rewritten JSON back into pIntent is what puts the new text into
            // super.getNotification's result.
            pIntent.putExtra(PARSE_DATA_TAG, pushData.toString());
            notification = createNotification(pContext, pIntent, sound, user);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notification;
    }

    private Notification createNotification(Context pContext, Intent pIntent, Sound pSound, User pUser) {
        // Starts from Parse's default notification and overrides icons, ticker, defaults and
        // sound.
        Notification notification = super.getNotification(pContext, pIntent);
        notification.icon = R.drawable.icon_notification;
        notification.largeIcon = BitmapFactory.decodeResource(pContext.getResources(), pContext.getResources().getIdentifier(pSound.getName(), "drawable", pContext.getPackageName()));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Notification.extras exists only from KitKat (API 19), so the small icon extra is set
            // only there.
            notification.extras.putInt(Notification.EXTRA_SMALL_ICON, R.drawable.icon_notification);
        }

        notification.tickerText = pUser.getName() + " " + pContext.getString(R.string.has_sent_you_a_message);
        // DEFAULT_SOUND is left out because the sound field below sets the tone explicitly.
        notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + ROOT_FOLDER + pContext.getPackageName() + RAW_FOLDER + pSound.getName());

        return notification;
    }

    private void openConversation(Context pContext, Intent pIntent, String pConversation) {
        pIntent.putExtra(IntentConstants.CONVERSATION_PARAM_NAME, pConversation);
        // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP reuses an
        // existing conversation screen by closing the activities above it.
        pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pContext.startActivity(pIntent);
    }
}
