/*
 * Stand-in for Realm 0.8x's io.realm.RealmResults, written for this project from the app's calls
 * (not Realm's code). The rows a query found when it ran; each get hands out a fresh managed
 * object, and clear() deletes the rows from the Realm.
 */
package io.realm;

import io.realm.internal.Table;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm mRealm;
    private final Class<E> mClass;
    private final List<Table.Row> mRows;

    RealmResults(Realm pRealm, Class<E> pClass, List<Table.Row> pRows) {
        mRealm = pRealm;
        mClass = pClass;
        mRows = pRows;
    }

    @Override
    public E get(int pIndex) {
        return mRealm.get(mClass, mRows.get(pIndex));
    }

    @Override
    public int size() {
        return mRows.size();
    }

    @Override
    public void clear() {
        synchronized (Realm.class) {
            for (Table.Row row : mRows) {
                mRealm.remove(row);
            }
            mRows.clear();
        }
    }
}
