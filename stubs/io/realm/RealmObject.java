/*
 * Stand-in for Realm 0.8x's io.realm.RealmObject, written for this project from the app's calls
 * (not Realm's code). A model created with new is a plain Java object; a managed one is a run-time
 * subclass made by Realm whose stored-field accessors read and write its row, so two managed
 * objects of one row are equal.
 */
package io.realm;

import io.realm.internal.Table;

public abstract class RealmObject {

    Realm mRealm;
    Table.Row mRow;

    public void removeFromRealm() {
        synchronized (Realm.class) {
            mRealm.remove(mRow);
        }
    }

    @Override
    public boolean equals(Object pObject) {
        if (mRow == null) {
            return super.equals(pObject);
        }
        return pObject instanceof RealmObject && ((RealmObject) pObject).mRow == mRow;
    }

    @Override
    public int hashCode() {
        return mRow == null ? super.hashCode() : mRow.hashCode();
    }
}
