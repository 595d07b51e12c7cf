/*
 * Persisted sound entry stored by Realm. It holds an id, a display name, the pack it belongs to
 * and whether it is shown in the keyboard.
 */
package com.pririnor.slangger.entities;

import io.realm.RealmObject;

public class Sound extends RealmObject {

    /**
     * No primary-key annotation is declared, so this class does not make ids unique.
     */
    private String id;
    private String name;
    private SoundPack pack;
    private boolean visibleInKeyboard;

    public void setId(String pId) {
        id = pId;
    }
    public String getId() {
        return id;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getName() { return name; }

    public void setPack(SoundPack pPack) {
        pack = pPack;
    }
    public SoundPack getPack() { return pack; }

    public void setVisibleInKeyboard(boolean pVisibleInKeyboard) {
        visibleInKeyboard = pVisibleInKeyboard;
    }
    public boolean getVisibleInKeyboard() {
        return visibleInKeyboard;
    }
}
