/*
 * Persisted contact or account record stored by Realm. It holds the id, name, phone, image and
 * country code. The me flag is stored, while added and withApp are screen-only flags that Realm
 * skips.
 */
package com.pririnor.slangger.entities;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

public class User extends RealmObject {

    private String id;
    private String name;
    private String phone;
    private String imageURL;
    /**
     * Not stored: after a reload from Realm this reads false until it is set again.
     */
    @Ignore
    private boolean added;
    /**
     * This flag is stored, so it survives a reload, unlike added and withApp.
     */
    private boolean me;
    /**
     * Also not stored; it has to be set again after each fetch.
     */
    @Ignore
    private boolean withApp;
    /**
     * This is kept as a String, separate from the phone field, so the code does not combine them.
     */
    private String countryCode;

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

    public void setPhone(String pPhone) {
        phone = pPhone;
    }
    public String getPhone() {
        return phone;
    }

    public void setImageURL(String pImageURL) {
        imageURL = pImageURL;
    }
    public String getImageURL() {
        return imageURL;
    }

    public void setAdded(boolean pAdded) {
        added = pAdded;
    }
    public boolean getAdded() { return added; }

    public void setMe(boolean pMe) {
        me = pMe;
    }
    public boolean getMe() { return me; }

    public void setWithApp(boolean pWithApp) {
        withApp = pWithApp;
    }
    public boolean getWithApp() { return withApp; }

    public void setCountryCode(String pCountryCode) {
        countryCode = pCountryCode;
    }
    public String getCountryCode() { return countryCode; }
}
