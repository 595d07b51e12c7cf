/*
 * Keeps chat conversations in the local Realm database and creates or fetches them through Parse
 * cloud functions. The remote create and fetch calls store their result with the local
 * saveConversation, which skips ids already present. List methods split conversations by the group
 * flag and put an unstored placeholder item first, and unread counts match messages by their
 * conversation id. Writes open a Realm instance, change rows inside a transaction and commit.
 * updatedAt is set when a conversation is created, updated or loses a member, so lists sorted by
 * it put active conversations first.
 */
package com.pririnor.slangger.interactors;

import android.content.Context;

import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.User;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.exceptions.RealmException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ConversationInteractor {

    private static final String ID_FIELD_NAME = "id";
    private static final String UPDATED_AT_FIELD_NAME = "updatedAt";
    private static final String CONVERSATION_ID_FIELD_NAME = "conversation.id";
    private static final String READ_FIELD_NAME = "read";
    private static final String NAME_FIELD_NAME = "name";
    private static final String GROUP_FIELD_NAME = "group";
    private static final String EMPTY_STRING = "";

    /**
     * Flips the stored muted flag. The change persists only if pConversation is a stored Realm
     * object, because its setter runs inside the write transaction as Realm requires for such
     * objects.
     */
    public static void toggleMutedConversation(Context pContext, Conversation pConversation) {
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        boolean muted = pConversation.getMuted();
        pConversation.setMuted(!muted);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Returns the first stored conversation with this id as a live Realm object, or null when none
     * matches.
     */
    public static Conversation getConversation(Context pContext, String pId) {
        Realm realm = Realm.getInstance(pContext);
        return realm.where(Conversation.class).equalTo(ID_FIELD_NAME, pId).findFirst();
    }

    public static int getUnreadMessagesOfConversation(Context pContext, String pId) {
        Realm realm = Realm.getInstance(pContext);
        // The conversation must exist, because its id is read back to filter messages; an unknown
        // pId gives null here and getId() throws. The count covers messages linked to that
        // conversation whose read flag is false.
        Conversation conversation = realm.where(Conversation.class).equalTo(ID_FIELD_NAME, pId).findFirst();
        return realm.where(Message.class).equalTo(CONVERSATION_ID_FIELD_NAME, conversation.getId()).equalTo(READ_FIELD_NAME, false).findAll().size();
    }

    public static int getUnreadMessages(Context pContext) {
        Realm realm = Realm.getInstance(pContext);
        // Counts unread messages across every conversation: 3 unread in one chat and 2 in another
        // give 5.
        return realm.where(Message.class).equalTo(READ_FIELD_NAME, false).findAll().size();
    }

    public static void deleteConversation(Context pContext, String pId) {
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        // Only the conversation row is removed here, and its messages stay;
        // MessageInteractor.deleteMessages removes those by conversation id. pId must be stored,
        // or removeFromRealm runs on null.
        Conversation conversation = realm.where(Conversation.class).equalTo(ID_FIELD_NAME, pId).findFirst();
        conversation.removeFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * A conversation whose id is already stored is kept as it is, and no second row is made for
     * it. Users are linked in list order. A null pImage leaves the image URL unset.
     */
    public static void saveConversation(Context pContext, String pId, ArrayList<User> pUsers, String pName, String pImage, boolean pGroup) throws RealmException {
        Realm realm = Realm.getInstance(pContext);
        // The duplicate check runs before any transaction opens, and the instance is closed on
        // this early return just as on the normal path.
        if (realm.where(Conversation.class).equalTo(ID_FIELD_NAME, pId).findFirst() != null) {
            realm.close();
            return;
        }
        realm.beginTransaction();
        Conversation conversation = realm.createObject(Conversation.class);
        conversation.setUpdatedAt(new Date());
        // A RealmException thrown by setId is caught here, so the other fields are still written
        // and the row is committed.
        try {
            conversation.setId(pId);
        } catch (RealmException e) {

        }
        conversation.setName(pName);
        conversation.setGroup(pGroup);
        if (pImage != null) {
            conversation.setImageURL(pImage);
        }
        for (User user:pUsers) {
            conversation.getUsers().add(user);
        }
        realm.commitTransaction();
        realm.close();
    }

    public static ArrayList<Conversation> getConversations(Context pContext) {
        // Sorts by the updatedAt field. The order is newest first because findAllSorted is called
        // with false, which means descending.
        return getConversationsOrderedBy(pContext, UPDATED_AT_FIELD_NAME);
    }

    /**
     * Group conversations come back sorted by name in descending order, after the placeholder
     * item.
     */
    public static ArrayList<Conversation> getGroupConversations(Context pContext) {
        return getGroupConversationsOrderBy(pContext, NAME_FIELD_NAME);
    }

    /**
     * Public entry for non-group conversations only, sorted descending on whatever column name the
     * caller gives.
     */
    public static ArrayList<Conversation> getConversationsOrderedBy(Context pContext, String pColumn) {
        return getConversationsOrderedBy(pContext, pColumn, false);
    }

    private static ArrayList<Conversation> getConversationsOrderedBy(Context pContext, String pColumn, boolean pGroupConversations) {
        Realm realm = Realm.getInstance(pContext);
        // The group flag must equal the requested kind, so group and one-to-one conversations
        // never mix in one list. With three stored one-to-one chats the result has four entries:
        // the placeholder at index 0 and the chats from index 1.
        RealmResults<Conversation> realmConversations = realm.where(Conversation.class).equalTo(GROUP_FIELD_NAME, pGroupConversations).findAllSorted(pColumn, false);
        ArrayList<Conversation> conversations = new ArrayList<>();

        // The first entry is always the placeholder item for adding a conversation
        conversations.add(getAddConversationItem());

        for (Conversation conversation: realmConversations) {
            conversations.add(conversation);
        }
        return conversations;
    }

    public static ArrayList<Conversation> getGroupConversationsOrderBy(Context pContext, String pColumn) {
        return getConversationsOrderedBy(pContext, pColumn, true);
    }

    /**
     * Calls the "CreateChat" cloud function with the user ids. Only code 1000 stores the returned
     * id locally and returns true; with any other code, or a failed call, nothing is saved.
     */
    public static boolean saveConversation(Context pContext, ArrayList<String> pUsers, ArrayList<User> userObjects, String pName, String pImage, boolean pGroup) {
        HashMap<String, Object> params = new HashMap<>();
        // Only the user ids go to the server; the User objects are used afterwards to link members
        // in the local row.
        params.put(ParseConstants.USERS_PARAM_NAME, pUsers);
        try {
            HashMap<String, Object> result = ParseCloud.callFunction(ParseConstants.CREATE_CHAT_FUNCTION_NAME, params);
            int code = (int)result.get(ParseConstants.CODE_RESPONSE_TAG);
            switch (code) {
                case ParseConstants.OK_CODE:
                    String conversationId = (String)result.get(ParseConstants.RESPONSE_TAG);
                    ConversationInteractor.saveConversation(pContext, conversationId, userObjects, pName, pImage, pGroup);
                    return true;
            }
        } catch (ParseException e) {
        } catch (RealmException re) {
        }
        // Reached on any code other than the OK code and after either caught exception. A
        // RealmException from the local save also ends here, returning false after the server call
        // has already succeeded.
        return false;
    }

    /**
     * Builds an unstored Conversation with addFriend set, which UserInteractor.isFriend recognises
     * and skips.
     */
    private static Conversation getAddConversationItem() {
        Conversation conversation = new Conversation();
        conversation.setAddFriend(true);
        return conversation;
    }

    /**
     * Setting updatedAt to now moves the conversation to the top of getConversations;
     * MessageInteractor calls this after each save. The id must be stored, or the setter runs on
     * null.
     */
    public static void updateConversation(Context pContext, String pId) {
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        Conversation conversation = realm.where(Conversation.class).equalTo(ID_FIELD_NAME, pId).findFirst();
        conversation.setUpdatedAt(new Date());
        realm.commitTransaction();
        realm.close();
    }

    public static void getNewConversation(Context pContext, String pId, boolean pGroup) {
        // The current user's id is sent with the conversation id, and the server returns the
        // members, image and optional name.
        HashMap<String, Object> params = new HashMap<>();
        params.put(ParseConstants.CONVERSATION_PARAM_NAME, pId);
        params.put(ParseConstants.USER_PARAM_NAME, SlanggerApplication.getUserId(pContext));
        try {
            HashMap<String, Object> result = ParseCloud.callFunction(ParseConstants.GET_CONVERSATION_FUNCTION_NAME, params);
            int code = (int)result.get(ParseConstants.CODE_RESPONSE_TAG);
            // Any code other than the OK code leaves the database unchanged.
            switch (code) {
                case ParseConstants.OK_CODE:
                    HashMap<String, Object> response = (HashMap<String, Object>)result.get(ParseConstants.RESPONSE_TAG);
                    ArrayList<ParseObject> users = (ArrayList<ParseObject>) response.get(ParseConstants.MEMBERS_RESPONSE_TAG);
                    String image = (String)response.get(ParseConstants.IMAGE_RESPONSE_TAG);
                    String name = EMPTY_STRING;
                    // A name in the response marks the conversation as a group and overrides
                    // pGroup; without one the name stays empty and pGroup is kept.
                    if (response.get(ParseConstants.NAME_RESPONSE_TAG) != null) {
                        name = (String)response.get(ParseConstants.NAME_RESPONSE_TAG);
                        pGroup = true;
                    }
                    ArrayList<User> localUsers = new ArrayList<>();
                    for (ParseObject user:users) {
                        // Members already stored are reused. Others are saved with me set to
                        // false, so each member has a stored row before being linked.
                        User localUser = UserInteractor.getUser(pContext, user.getObjectId());
                        if (localUser == null) {
                            ParseFile photo = user.getParseFile(ParseConstants.PHOTO_ATTRIBUTE);
                            localUser = UserInteractor.saveUser(pContext, UserInteractor.createLocalUser(user.getObjectId(), user.getString(ParseConstants.NAME_ATTRIBUTE), user.getString(ParseConstants.PHONE_ATTRIBUTE), photo == null ? null : photo.getUrl(), true, true), false);
                        }
                        localUsers.add(localUser);
                    }
                    // The local save ignores ids that are already stored, so fetching a known
                    // conversation again changes nothing.
                    ConversationInteractor.saveConversation(pContext, pId, localUsers, name, image, pGroup);
                    break;
            }
        } catch (ParseException e) {
            // Failures are only printed: nothing is stored and no error reaches the caller.
            e.printStackTrace();
        } catch (RealmException re) {
            re.printStackTrace();
        }
    }

    /**
     * Merges members: each user not already linked is appended, and none are removed, so members
     * [A, B] updated with [B, C] become [A, B, C]. The name is always replaced, while a null
     * pImage keeps the current image.
     */
    public static void updateConversation(Context pContext, Conversation pConversation, ArrayList<User> pUsers, String pName, String pImage) {
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        pConversation.setUpdatedAt(new Date());
        pConversation.setName(pName);
        for (User user:pUsers) {
            if (!pConversation.getUsers().contains(user)) {
                pConversation.getUsers().add(user);
            }
        }
        if (pImage != null) {
            pConversation.setImageURL(pImage);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Unlinks pUser from the member list and bumps updatedAt; the User row itself stays stored.
     */
    public static void removeConversationUser(Context pContext, Conversation pConversation, User pUser) {
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        pConversation.setUpdatedAt(new Date());
        pConversation.getUsers().remove(pUser);
        realm.commitTransaction();
    }
}
