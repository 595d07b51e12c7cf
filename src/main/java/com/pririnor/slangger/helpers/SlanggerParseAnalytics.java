/*
 * Sends usage events to Parse Analytics. Each method builds a new map of string dimensions, always
 * including the current user id from SlanggerApplication. It adds whichever of conversation,
 * sound, audio URL or phone the event carries, then passes the map with a fixed event name to
 * trackEventInBackground, which returns without waiting for the upload. No state is kept between
 * calls.
 */
package com.pririnor.slangger.helpers;

import android.content.Context;

import com.pririnor.slangger.SlanggerApplication;
import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class SlanggerParseAnalytics {

    public static void trackMessageReceivedOnMutedPhone(Context pContext, String pSoundId, String pConversationId) {
        // Keys are conversation, sound and user. HashMap accepts a null id argument as a null
        // value.
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("conversation", pConversationId);
        dimensions.put("sound", pSoundId);
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("MessageReceivedOnMutedPhone", dimensions);
    }

    /**
     * Same keys as the muted-phone event, so only the event name tells the two cases apart.
     */
    public static void trackMessageReceivedOnMutedConversation(Context pContext, String pSoundId, String pConversationId) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("conversation", pConversationId);
        dimensions.put("sound", pSoundId);
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("MessageReceivedOnMutedConversation", dimensions);
    }

    /**
     * Mute and unmute events carry the same two keys and differ only in event name.
     */
    public static void trackMuteConversation(Context pContext, String pConversationId) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("conversation", pConversationId);
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("MuteConversation", dimensions);
    }

    public static void trackUnMuteConversation(Context pContext, String pConversationId) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("conversation", pConversationId);
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("UnMuteConversation", dimensions);
    }

    /**
     * SendSound and SendSoundFromSoundsSection build identical maps, so only the event name
     * separates the two counts.
     */
    public static void trackSendSound(Context pContext, String pSoundId, String pConversationId) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("sound", pSoundId);
        dimensions.put("conversation", pConversationId);
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("SendSound", dimensions);
    }

    public static void trackSendSoundFromSoundsSection(Context pContext, String pSoundId, String pConversationId) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("sound", pSoundId);
        dimensions.put("conversation", pConversationId);
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("SendSoundFromSoundsSection", dimensions);
    }

    /**
     * The recorded audio's URL goes under the key audio, and the event is logged as SendAudio, not
     * under the method's name.
     */
    public static void trackSendRecordedAudioSound(Context pContext, String pRecorderAudioUrl, String pConversationId) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("audio", pRecorderAudioUrl);
        dimensions.put("conversation", pConversationId);
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("SendAudio", dimensions);
    }

    /**
     * Play events carry only sound and user. The sounds-section variant below differs only in
     * event name.
     */
    public static void trackPlaySound(Context pContext, String pSoundId) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("sound", pSoundId);
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("PlaySound", dimensions);
    }

    public static void trackPlaySoundFromSoundsSection(Context pContext, String pSoundId) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("sound", pSoundId);
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("PlaySoundFromSoundsSection", dimensions);
    }

    /**
     * Both ShareSound overloads log the same event name. This one adds the phone dimension, so
     * shares with and without a phone land under one event with different keys.
     */
    public static void trackShareSound(Context pContext, String pSoundId, String pPhone) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("sound", pSoundId);
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        dimensions.put("phone", pPhone);
        ParseAnalytics.trackEventInBackground("ShareSound", dimensions);
    }

    public static void trackShareSound(Context pContext, String pSoundId) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("sound", pSoundId);
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("ShareSound", dimensions);
    }

    /**
     * InviteContact carries user and phone, with no sound or conversation.
     */
    public static void trackInviteContact(Context pContext, String pPhone) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        dimensions.put("phone", pPhone);
        ParseAnalytics.trackEventInBackground("InviteContact", dimensions);
    }

    /**
     * This method and the three that follow send only the user id.
     */
    public static void trackAddFriend(Context pContext) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("AddFriend", dimensions);
    }

    public static void trackAddGroup(Context pContext) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("AddGroup", dimensions);
    }

    public static void trackInitialContactsSynchronization(Context pContext) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("InitialContactsSynchronization", dimensions);
    }

    /**
     * Logged as ClickImageViewInWelcomeScreen, a longer name than the method's.
     */
    public static void trackClickImageViewInWelcome(Context pContext) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("user", SlanggerApplication.getUserId(pContext));
        ParseAnalytics.trackEventInBackground("ClickImageViewInWelcomeScreen", dimensions);
    }
}
