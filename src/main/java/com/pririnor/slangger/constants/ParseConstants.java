/*
 * Names and values used when talking to the Parse backend: cloud function names and their
 * parameter keys, numeric response codes, response fields, object attributes, and the ids that
 * mark a message's type in push payloads. They are sent or compared as plain strings and numbers,
 * so each must match the server side exactly.
 */
package com.pririnor.slangger.constants;

public class ParseConstants {

    /**
     * Conversation types
     */
    public static final boolean GROUP_CONVERSATION_TYPE = true;

    /**
     * Response codes
     */
    public static final int OK_CODE = 1000;
    public static final int INVALID_CODE = 1001;
    /**
     * INVALID_PHONE shares the value 1001 with INVALID_CODE, so a response code of 1001 matches
     * both names.
     */
    public static final int INVALID_PHONE = 1001;
    public static final int TWILIO_ERROR_CODE = 1002;
    public static final int SERVERERROR_CODE = 1003;
    public static final int NO_SAVED_CODE = 1004;

    /**
     * Cloud code functions
     */
    public static final String SEND_CODE_FUNCTION_NAME = "SendCode";
    public static final String SEND_SOUND_FUNCTION_NAME = "SendSound";
    public static final String SEND_AUDIO_FUNCTION_NAME = "SendAudio";
    public static final String SAVE_USER_FUNCTION_NAME = "SaveUser";
    public static final String GET_CONVERSATION_FUNCTION_NAME = "GetConversation";
    public static final String GET_UPDATES_GROUP_AND_USERS_INFORMATION_FUNCTION_NAME = "GetUpdatedConversations";
    public static final String UPDATE_GROUP_INFORMATION_FUNCTION_NAME = "UpdateGroupInfo";
    public static final String GET_CONTACTS_FUNCTION_NAME = "GetContacts";
    public static final String CREATE_CHAT_FUNCTION_NAME = "CreateChat";
    public static final String LEAVE_GROUP_FUNCTION_NAME = "LeaveGroup";
    public static final String GET_USER_ACCOUNT_INFORMATION_FUNCTION_NAME = "GetUserByPhone";
    public static final String GET_USERS_BY_ID_FUNCTION_NAME = "GetUsers";
    public static final String INVITE_CONTACT_FUNCTION_NAME = "InviteContact";


    /**
     * Function params
     */
    public static final String PHONE_PARAM_NAME = "pPhone";
    public static final String USER_PARAM_NAME = "pUser";
    public static final String NAME_PARAM_NAME = "pName";
    public static final String USERS_PARAM_NAME = "pUsers";
    public static final String SENDER_ID_PARAM_NAME = "pSenderId";
    public static final String SOUND_ID_PARAM_NAME = "pSoundId";
    public static final String AUDIO_FILE_PARAM_NAME = "pAudio";
    public static final String GROUP_ID_PARAM_NAME = "pGroupId";
    public static final String USER_ID_PARAM_NAME = "pUserId";
    public static final String CONVERSATION_PARAM_NAME = "pConversation";
    public static final String IMAGE_PARAM_NAME = "pImage";
    public static final String LAST_UPDATE_DATE_PARAM_NAME = "pLastUpdateDate";
    public static final String CONVERSATION_ID_PARAM_NAME = "pConversationId";
    public static final String CONTACTS_PARAM_NAME = "pContacts";
    public static final String COUNTRY_CODE_PARAM_NAME = "pCountryCode";

    /**
     * Function response parameters
     */
    public static final String RESPONSE_TAG = "response";
    public static final String CODE_RESPONSE_TAG = "code";
    public static final String PHONE_RESPONSE_TAG = "phone";
    public static final String IMAGE_RESPONSE_TAG = "image";
    public static final String NAME_RESPONSE_TAG = "name";
    public static final String MEMBERS_RESPONSE_TAG = "members";


    /**
     * Parse tags
     */
    public static final String CODE_TAG = "code";

    /**
     * Parse attributes
     */
    public static final String USER_ATTRIBUTE = "user";
    public static final String IMAGE_ATTRIBUTE = "image";
    public static final String PHOTO_ATTRIBUTE = "photo";
    public static final String PHONE_ATTRIBUTE = "phone";
    public static final String NAME_ATTRIBUTE = "name";

    /**
     * Parse tags
     */
    public static final String NO_USERS_TAG = "noUsers";
    public static final String APP_USERS_TAG = "appUsers";
    public static final String UPDATED_GROUPS_TAG = "updatedGroups";
    public static final String UPDATED_USERS_TAG = "updatedUsers";

    /**
     * Message types
     */
    public static final String SOUND_MESSAGE_TYPE = "IHgSnYJ54r";
    public static final String AUDIO_MESSAGE_TYPE = "5EOICnyCVu";
}
