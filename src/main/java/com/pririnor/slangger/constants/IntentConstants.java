/*
 * String keys for Intent extras passed between screens and the push receiver, plus request codes
 * for activity results.
 */
package com.pririnor.slangger.constants;

public class IntentConstants {
    /**
     * General
     */
    public static final String CODE_PARAM_NAME = "code";
    public static final String PHONE_PARAM_NAME = "phone";
    public static final String FILE_URI_PARAM_NAME = "fileURI";
    /**
     * The push receiver's openConversation passes the conversation id to ConversationActivity
     * under this key.
     */
    public static final String CONVERSATION_PARAM_NAME = "conversation";
    public static final String FROM_CONVERSATION_PARAM_NAME = "fromConversation";
    public static final String USER_PARAM_NAME = "user";
    public static final String SOUND_ID_PARAM_NAME = "sound";
    public static final String TYPE_PARAM_NAME = "type";
    public static final String FORMAT_PHONE_PARAM_NAME = "formatPhone";
    public static final String COUNTRY_CODE_PARAM_NAME = "countryCode";
    public static final String FIRST_TIME_PARAM_NAME = "firstTime";
    /**
     * The same string Parse uses for the push JSON extra, matching the receiver's PARSE_DATA_TAG.
     */
    public static final String PARSE_DATA_PARAM_NAME = "com.parse.Data";
    public static final String AUDIO_PARAM_NAME = "audio";
    public static final String MESSAGE_PARAM_NAME = "message";

    /**
     * Request codes
     */
    public final static int CROP_IMAGE_REQUEST_CODE = 5;
    public final static int RECORD_AUDIO_REQUEST_CODE = 6;
}
