/*
 * Stores chat messages in Realm, each keyed by an integer local id and optionally a server id, and
 * links each one to the stored user, conversation and sound found by id. Saving a message or
 * changing its read flag then calls ConversationInteractor.updateConversation, so that
 * conversation sorts as most recent. Reads page through one conversation's messages newest first,
 * with areMoreMessages telling whether another page exists. resetStatusMessages marks sends still
 * in progress as errors.
 */
package com.pririnor.slangger.interactors;

import android.content.Context;

import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.Message;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;

public class MessageInteractor {

    private static final String ID_FIELD_NAME = "id";
    private static final String DATE_FIELD_NAME = "date";
    private static final String CONVERSATION_ID_FIELD_NAME = "conversation.id";
    private static final String LOCAL_ID_FIELD_NAME = "localId";

    /**
     * Every message still at status 0 moves to status 2 in a single transaction. The query runs
     * before the transaction begins. The live results drop each message as its status changes, so
     * they are walked from the end.
     */
    public static void resetStatusMessages(Context pContext) {
        Realm realm = Realm.getInstance(pContext);
        RealmResults<Message> messages = realm.where(Message.class).equalTo("status", Message.STATUS_SENDING).findAll();
        realm.beginTransaction();
        for (int numMessage = messages.size() - 1; numMessage >= 0; numMessage--) {
            Message message = messages.get(numMessage);
            message.setStatus(Message.STATUS_ERROR);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Takes the highest stored localId plus one, so ids 1, 2 and 5 give 6; the long result is cast
     * to int.
     */
    private static int getNextId(Context pContext) {
        Realm realm = Realm.getInstance(pContext);
        int nextId = (int) (realm.where(Message.class).maximumInt(LOCAL_ID_FIELD_NAME) + 1);
        realm.close();
        return nextId;
    }

    public static Message saveMessage(Context pContext, int pLocalId, String pId, String pConversationId, String pUserId, String pSoundId, boolean pRead, int pStatus) {
        Realm realm = Realm.getInstance(pContext);
        // The lookup happens before the transaction opens. When no message has pLocalId, the new
        // row gets a fresh id from getNextId rather than pLocalId itself: with 42 unknown and 7
        // the highest local id, the new message gets 8.
        Message message = realm.where(Message.class).equalTo(LOCAL_ID_FIELD_NAME, pLocalId).findFirst();
        realm.beginTransaction();
        if (message == null) {
            message = realm.createObject(Message.class);
            message.setLocalId(getNextId(pContext));
        }
        message.setId(pId);
        // User, conversation and sound are resolved by id and left null when not found. The date
        // is reset to now on every call, updates included.
        message.setUser(UserInteractor.getUser(pContext, pUserId));
        message.setConversation(ConversationInteractor.getConversation(pContext, pConversationId));
        message.setSound(SoundInteractor.getSound(pContext, pSoundId));
        message.setDate(new Date());
        message.setRead(pRead);
        message.setStatus(pStatus);
        message.setType(ParseConstants.SOUND_MESSAGE_TYPE);
        realm.commitTransaction();
        // Runs after the commit, so the conversation is updated in its own transaction;
        // pConversationId must name a stored conversation.
        ConversationInteractor.updateConversation(pContext, pConversationId);
        return message;
    }

    /**
     * Follows the same flow as saveMessage, but sets the audio type and also stores the file path
     * and the download flag.
     */
    public static Message saveAudioMessage(Context pContext, int pLocalId, String pId, String pConversationId, String pUserId, String pSoundId, String pPath, boolean pRead, boolean pDownload, int pStatus) {
        Realm realm = Realm.getInstance(pContext);
        Message message = realm.where(Message.class).equalTo(LOCAL_ID_FIELD_NAME, pLocalId).findFirst();
        realm.beginTransaction();
        if (message == null) {
            message = realm.createObject(Message.class);
            message.setLocalId(getNextId(pContext));
        }
        message.setId(pId);
        message.setUser(UserInteractor.getUser(pContext, pUserId));
        message.setConversation(ConversationInteractor.getConversation(pContext, pConversationId));
        message.setSound(SoundInteractor.getSound(pContext, pSoundId));
        message.setDate(new Date());
        message.setRead(pRead);
        message.setType(ParseConstants.AUDIO_MESSAGE_TYPE);
        message.setPath(pPath);
        message.setStatus(pStatus);
        message.setDownload(pDownload);
        realm.commitTransaction();
        ConversationInteractor.updateConversation(pContext, pConversationId);
        return message;
    }

    public static Message saveAudioMessage(Context pContext, int pLocalId, String pId, String pConversationId, String pUserId, String pPath, boolean pRead, int pStatus) {
        // Passes a fixed sound id and sets download to true.
        return saveAudioMessage(pContext, pLocalId, pId, pConversationId, pUserId, "JFqkyy7Ds7", pPath, pRead, true, pStatus);
    }

    public static void updateAudioMessagePath(Context pContext, String pMessageId, String pPath) {
        Realm realm = Realm.getInstance(pContext);
        // Finds the message by its server id, not its local id, stores the path and marks it
        // downloaded; the id must match a stored message.
        Message message = realm.where(Message.class).equalTo(ID_FIELD_NAME, pMessageId).findFirst();
        realm.beginTransaction();
        message.setPath(pPath);
        message.setDownload(true);
        realm.commitTransaction();
    }

    public static void setMessageRead(Context pContext, int pLocalId, boolean pRead) {
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        // The query runs inside the transaction and every message with that local id is updated.
        // At least one must exist, because the conversation refresh after the commit reads the
        // first match.
        RealmResults<Message> messages = realm.where(Message.class).equalTo(LOCAL_ID_FIELD_NAME, pLocalId).findAll();
        for (int numMessage = 0; numMessage < messages.size(); numMessage++) {
            Message message = messages.get(numMessage);
            message.setRead(pRead);
        }
        realm.commitTransaction();
        ConversationInteractor.updateConversation(pContext, messages.get(0).getConversation().getId());
    }

    public static Message getMessage(Context pContext, int pLocalId) {
        Realm realm = Realm.getInstance(pContext);
        return realm.where(Message.class).equalTo(LOCAL_ID_FIELD_NAME, pLocalId).findFirst();
    }

    public static ArrayList<Message> getMessagesFromTo(Context pContext, String pConversationId, int pFrom, int pTo) {
        Realm realm = Realm.getInstance(pContext);
        // Sorted by date descending, so index 0 is the newest. pFrom is inclusive and pTo
        // exclusive, clipped to the stored count: with 25 messages, 20 to 40 returns the five at
        // indexes 20 to 24, and a pFrom past the end gives an empty list.
        RealmResults<Message> realmMessages = realm.where(Message.class).equalTo(CONVERSATION_ID_FIELD_NAME, pConversationId).findAllSorted(DATE_FIELD_NAME, false);
        ArrayList<Message> result = new ArrayList<>();
        int numMessages = realmMessages.size();
        for (int numMessage = pFrom; numMessage < pTo && numMessage < numMessages; numMessage++) {
            result.add(realmMessages.get(numMessage));
        }
        return result;
    }

    public static void deleteMessages(Context pContext, String pConversationId) {
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        // Every message linked to this conversation id is removed in one transaction.
        RealmResults<Message> realmMessages = realm.where(Message.class).equalTo(CONVERSATION_ID_FIELD_NAME, pConversationId).findAllSorted(DATE_FIELD_NAME, false);
        realmMessages.clear();
        realm.commitTransaction();
        realm.close();
    }

    public static boolean areMoreMessages(Context pContext, String pConversationId, int pNumber) {
        Realm realm = Realm.getInstance(pContext);
        // pNumber is how many messages are already loaded: 30 stored with 20 loaded gives true,
        // and 30 loaded gives false.
        long numMessages = realm.where(Message.class).equalTo(CONVERSATION_ID_FIELD_NAME, pConversationId).count();
        realm.close();
        return pNumber < numMessages;
    }

    public static boolean isHisMessage(Message mMessage, String userId) {
        // Compares the sender's id with userId; the message must have a stored user.
        return mMessage.getUser().getId().equals(userId);
    }
}
