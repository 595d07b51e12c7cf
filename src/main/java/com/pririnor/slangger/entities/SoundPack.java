/*
 * Holds one sound pack's id, name and sort position as private Realm-persisted fields, reached
 * only through plain getters and setters.
 */
package com.pririnor.slangger.entities;

import io.realm.RealmObject;

/**
 * Sound pack stored in Realm. Packs are listed by order, ascending.
 */
public class SoundPack extends RealmObject {

    private String id;
    private String name;
    /**
     * An int, so a pack whose order is never set keeps 0 and sorts among the lowest.
     */
    private int order;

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

    public void setOrder(int pOrder) {
        order = pOrder;
    }
    public int getOrder() {
        return order;
    }
}
