/*
 * Keeps screen and recording state in static fields shared by the whole process. Screens flip
 * these fields from their resume and pause callbacks, and other code reads them. onCreate runs
 * before any activity, so Parse is configured and the default data is inserted before any screen
 * reads them. The three user getters each look up the stored "me" user afresh and return null
 * until sign-up has stored one.
 */
package com.pririnor.slangger;

import android.app.Application;
import android.content.Context;

import com.parse.Parse;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.helpers.DefaultData;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.MessageInteractor;
import com.pririnor.slangger.interactors.UserInteractor;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Starts Parse, seeds the local data and keeps the process-wide screen state: whether the app,
 * home or a conversation is showing, and whether audio is being recorded.
 */
public class SlanggerApplication extends Application {

    /**
     * Static fields start as false and null, so until the first resume call every check answers
     * not visible and not recording.
     */
    private static boolean mVisible;
    private static boolean mHomeVisible;
    private static boolean mIsConversationVisible;
    /**
     * Id of the conversation resumed last. conversationPaused leaves it in place, so read it
     * together with isConversationVisible.
     */
    private static String mConversationVisible;
    private static boolean mIsRecording;

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        DefaultData.insertDefaultData(this);
        // Messages still "sending" when the last process ended never got an answer.
        MessageInteractor.resetStatusMessages(this);
    }

    /**
     * The locally stored "me" user, or null before sign-up ends.
     */
    private static User getMe(Context pContext) {
        return UserInteractor.getMyUser(pContext);
    }

    public static String getUserId(Context pContext) {
        User me = getMe(pContext);
        // Each getter returns null, rather than failing, when no user is stored.
        return me == null ? null : me.getId();
    }

    public static String getUserName(Context pContext) {
        User me = getMe(pContext);
        return me == null ? null : me.getName();
    }

    public static String getCountryCode(Context pContext) {
        User me = getMe(pContext);
        return me == null ? null : me.getCountryCode();
    }

    public static void appResumed() {
        mVisible = true;
    }

    public static void appPaused() {
        mVisible = false;
    }

    public static boolean isVisible() {
        return mVisible;
    }

    public static void conversationResumed(String pConversationId) {
        mConversationVisible = pConversationId;
        mIsConversationVisible = true;
    }

    public static void conversationPaused() {
        mIsConversationVisible = false;
    }

    public static boolean isConversationVisible() {
        return mIsConversationVisible;
    }

    public static String getConversationVisible() {
        return mConversationVisible;
    }

    public static void homeResumed() {
        mHomeVisible = true;
    }

    public static void homePaused() {
        mHomeVisible = false;
    }

    public static boolean isHomeVisible() {
        return mHomeVisible;
    }

    public static void setIsRecording(boolean pIsRecording) {
        mIsRecording = pIsRecording;
    }

    public static boolean getIsRecording() {
        return mIsRecording;
    }

    /**
     * Puts the number of unread messages on the launcher icon.
     */
    public static void updateBadgeCount(Context pContext) {
        // The unread count is asked for afresh on each call; nothing here caches it.
        ShortcutBadger.applyCount(pContext, ConversationInteractor.getUnreadMessages(pContext));
    }
}
