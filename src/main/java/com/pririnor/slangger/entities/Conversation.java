/*
 * Persisted conversation record, stored by Realm because it extends RealmObject. It holds the
 * members, display name and image, a group flag, a mute flag and the last-update time. Two fields
 * marked @Ignore hold screen-only state that Realm does not store.
 */
package com.pririnor.slangger.entities;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.Date;

public class Conversation extends RealmObject {

    private String id;
    private String name;
    private String imageURL;
    /**
     * ConversationsFragment.deleteFriend takes users.get(0) as the contact of a one-to-one
     * conversation, so that conversation needs at least one user in this list.
     */
    private RealmList<User> users;
    private boolean group;
    @Ignore
    private boolean addFriend; // field to indicate we want to add the user to our contacts
    /**
     * Like addFriend, this is not stored, so it reads false again whenever the object is fetched
     * from Realm.
     */
    @Ignore
    private boolean isSelected;
    /**
     * ConversationsFragment sorts its queries by the field name "updatedAt", so renaming this
     * field breaks that sort.
     */
    private Date updatedAt;
    private boolean muted;

    public void setId(String pId) {
        id = pId;
    }
    public String getId() {
        return id;
    }

    public void setName(String pName) {
        name = pName;
    }
    public String getName() {
        return name;
    }

    public void setImageURL(String pImageURL) {
        imageURL = pImageURL;
    }
    public String getImageURL() {
        return imageURL;
    }

    public RealmList<User> getUsers() {
        return users;
    }
    public void setUsers(RealmList<User> pUsers) {
        users = pUsers;
    }

    public void setAddFriend(boolean pAddFriend) { addFriend = pAddFriend; }
    public boolean getAddFriend() { return addFriend; }

    public void setUpdatedAt(Date pUpdatedAt) {
        updatedAt = pUpdatedAt;
    }
    public Date getUpdatedAt() { return updatedAt; }

    public void setIsSelected(boolean pIsSelected) {
        isSelected = pIsSelected;
    }
    public boolean getIsSelected() { return isSelected; }

    public void setMuted(boolean pMuted) {
        muted = pMuted;
    }
    public boolean getMuted() { return muted; }

    public boolean isGroup() {
        return group;
    }
    public void setGroup(boolean group) {
        this.group = group;
    }
}
