/*
 * Stores users in Realm, where the me flag marks the signed-in user and is false for everyone
 * else, and matches phone contacts against app users through a Parse cloud function. getContacts
 * reads the device's phone contacts and sends them with the country code and the stored user's
 * phone. It turns the reply into unstored User objects, split into app users and non-users.
 * isFriend checks an app user against the members of stored one-to-one conversations, and
 * createLocalUser objects live only in memory until saveUser copies them into a new stored row.
 */
package com.pririnor.slangger.interactors;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.User;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

public class UserInteractor {

    private static final String ID_FIELD_NAME = "id";
    private static final String USERS_ID_FIELD_NAME= "users.id";
    private static final String ME_FIELD_NAME = "me";
    private static final String NAME_FIELD_NAME = "name";
    private static final String PHONE_FIELD_NAME = "phone";

    private static final String EMPTY_STRING = "";
    private static final int ONE = 1;

    /**
     * pUser must be a stored object for the change to persist. Name and image are both replaced,
     * even when pImage is null.
     */
    public static void updateUser(Context pContext, User pUser, String pName, String pImage) {
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        pUser.setName(pName);
        pUser.setImageURL(pImage);
        realm.commitTransaction();
    }

    /**
     * Replaces only the name and leaves the image as it is.
     */
    public static void updateUser(Context pContext, User pUser, String pName) {
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        pUser.setName(pName);
        realm.commitTransaction();
    }

    public static User getMyUser(Context pContext) {
        Realm realm = Realm.getInstance(pContext);
        return realm.where(User.class).equalTo(ME_FIELD_NAME, true).findFirst();
    }

    /**
     * Returns an unexecuted query over everyone except the signed-in user, so a caller can add
     * filters before running it.
     */
    private static RealmQuery<User> getAllUsers(Context pContext) {
        Realm realm = Realm.getInstance(pContext);
        return realm.where(User.class).equalTo(ME_FIELD_NAME, false);
    }

    /**
     * Null when no user has this id; getNewConversation relies on that to decide whether to save a
     * member.
     */
    public static User getUser(Context pContext, String pId) {
        Realm realm = Realm.getInstance(pContext);
        return realm.where(User.class).equalTo(ID_FIELD_NAME, pId).findFirst();
    }

    public static HashMap<String, Object> getContacts(Context pContext, String pCountryCode) {
        HashMap<String, Object> result, response, contactsApp = new HashMap<>();
        ArrayList<User> users = new ArrayList<>();
        ArrayList<User> contactsWithoutApp = new ArrayList<>();
        ArrayList<HashMap<String, Object>> localContacts = getContacts(pContext);
        HashMap<String, Object> params = new HashMap<>();
        params.put(ParseConstants.CONTACTS_PARAM_NAME, localContacts);
        params.put(ParseConstants.COUNTRY_CODE_PARAM_NAME, pCountryCode);
        // The user with the application's current user id must be stored, since its phone is read
        // without a check.
        params.put(ParseConstants.PHONE_PARAM_NAME, UserInteractor.getUser(pContext, SlanggerApplication.getUserId(pContext)).getPhone());
        try {
            result = ParseCloud.callFunction(ParseConstants.GET_CONTACTS_FUNCTION_NAME, params);
            // Any code other than the OK code, or a ParseException, leaves both lists empty; the
            // returned map still holds both keys.
            int code = (int)result.get(ParseConstants.CODE_RESPONSE_TAG);
            switch (code) {
                case ParseConstants.OK_CODE:
                    response = (HashMap<String, Object>)result.get(ParseConstants.RESPONSE_TAG);
                    ArrayList<ParseObject> contacts = (ArrayList<ParseObject>)response.get(ParseConstants.APP_USERS_TAG);
                    ArrayList<HashMap<String, Object>> noUsers = (ArrayList<HashMap<String, Object>>)response.get(ParseConstants.NO_USERS_TAG);
                    for (ParseObject contact:contacts) {
                        // A user without a photo gets no image URL, which shows the placeholder.
                        ParseFile photo = contact.getParseFile(ParseConstants.PHOTO_ATTRIBUTE);
                        User localUser = UserInteractor.createLocalUser(contact.getObjectId(), contact.getString(NAME_FIELD_NAME), contact.getString(PHONE_FIELD_NAME), photo == null ? null : photo.getUrl(), false, true);
                        // The added flag comes from isFriend, which checks whether a stored
                        // one-to-one conversation already has this phone.
                        boolean added = UserInteractor.isFriend(pContext, localUser);
                        localUser.setAdded(added);
                        users.add(localUser);
                    }
                    for (HashMap<String, Object> noUser:noUsers) {
                        // Contacts without the app get an empty id and an empty image, withApp
                        // false, and only the name and phone sent by the server.
                        contactsWithoutApp.add(UserInteractor.createLocalUser(EMPTY_STRING, (String)noUser.get(NAME_FIELD_NAME), (String)noUser.get(PHONE_FIELD_NAME), EMPTY_STRING, false, false));
                    }
                    break;
            }
        } catch (ParseException e) {
        }
        contactsApp.put("users", users);
        contactsApp.put("noUsers", contactsWithoutApp);
        return contactsApp;
    }

    private static ArrayList<HashMap<String, Object>> getContacts(Context pContext) {
        ArrayList<HashMap<String, Object>> users = new ArrayList<>();
        // Collects one map per phone row, holding phone and name, ordered by display name, so a
        // contact with two numbers appears twice. A null cursor yields an empty list, and the
        // finally block closes the cursor even if reading fails.
        String[] PROJECTION = new String[] {
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER };
        ContentResolver contentResolver = pContext.getContentResolver();
        Cursor cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null, ContactsContract.Data.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            try {
                final int phoneIndex = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER);
                final int nameIndex = cursor.getColumnIndex(
                        ContactsContract.Data.DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    HashMap<String, Object> user = new HashMap<>();
                    user.put(PHONE_FIELD_NAME, cursor.getString(phoneIndex));
                    user.put(NAME_FIELD_NAME, cursor.getString(nameIndex));
                    users.add(user);
                }

            } finally {
                cursor.close();
            }
        }
        return users;
    }

    public static User createLocalUser(String pId, String pName, String pPhone, String pImageURL, boolean pAdded, boolean pWithApp) {
        // Builds an unstored User; nothing reaches the database until saveUser.
        User user = new User();
        user.setId(pId);
        user.setName(pName);
        user.setPhone(pPhone);
        user.setImageURL(pImageURL);
        user.setAdded(pAdded);
        user.setWithApp(pWithApp);
        return user;
    }

    public static User saveUser(Context pContext, User pUser, Boolean pMe) {
        Realm realm = Realm.getInstance(pContext);
        // Always creates a new row, copying id, name, phone and image and setting me, but not
        // added or withApp. getNewConversation calls getUser first so it makes no second row for
        // the same id. Returns the stored copy.
        realm.beginTransaction();
        User user = realm.createObject(User.class);
        user.setId(pUser.getId());
        user.setName(pUser.getName());
        user.setPhone(pUser.getPhone());
        user.setImageURL(pUser.getImageURL());
        user.setMe(pMe);
        realm.commitTransaction();
        return user;
    }

    public static void saveUser(Context pContext, User pUser, Boolean pMe, String pCountryCode) {
        // Does the same copy as the other saveUser and also stores the country code, but returns
        // nothing.
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        User user = realm.createObject(User.class);
        user.setId(pUser.getId());
        user.setName(pUser.getName());
        user.setPhone(pUser.getPhone());
        user.setImageURL(pUser.getImageURL());
        user.setMe(pMe);
        user.setCountryCode(pCountryCode);
        realm.commitTransaction();
    }

    public static boolean isFriend(Context pContext, User pUser) {
        boolean result = false;
        // Only one-to-one conversations are scanned, since getConversations filters out groups,
        // and the placeholder entry is skipped by its addFriend flag.
        ArrayList<Conversation> conversations = ConversationInteractor.getConversations(pContext);
        for (Conversation conversation:conversations) {
            if (!conversation.getAddFriend()) {
                // contains is a substring match on the stored member's phone: if pUser's phone is
                // 555123, a member stored as +34555123 matches. The loop stops at the first hit.
                if ((conversation.getUsers().where().contains(PHONE_FIELD_NAME, pUser.getPhone()).findFirst()) != null) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static void updateUserAdded(Context pContext, User pUser, boolean pAdded) {
        // pUser must be a stored object for the flag to persist.
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        pUser.setAdded(pAdded);
        realm.commitTransaction();
    }

    public static ArrayList<Conversation> getUserConversations(Context pContext, String pUserId) {
        Realm realm = Realm.getInstance(pContext);
        // Matches conversations with a member of this id, then keeps those with more than one
        // member: [A] alone is dropped and [A, B] is kept.
        RealmResults<Conversation> conversations = realm.where(Conversation.class).equalTo(USERS_ID_FIELD_NAME, pUserId).findAll();
        ArrayList<Conversation> groups = new ArrayList<>();
        for (Conversation conversation:conversations) {
            if (conversation.getUsers().size() > 1) {
                groups.add(conversation);
            }
        }
        return groups;
    }
}
