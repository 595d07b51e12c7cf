/*
 * Stand-in for Realm 0.8x's io.realm.RealmList, written for this project from the app's calls (not
 * Realm's code). A view on a stored list of links: changes go straight to the row that owns it, and
 * only managed objects can be added.
 */
package io.realm;

import io.realm.internal.Table;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E extends RealmObject> extends AbstractList<E> {

    private final Realm mRealm;
    private final Class<E> mClass;
    private final List<Table.Row> mRows;

    RealmList(Realm pRealm, Class<E> pClass, List<Table.Row> pRows) {
        mRealm = pRealm;
        mClass = pClass;
        mRows = pRows;
    }

    @Override
    public E get(int pIndex) {
        synchronized (Realm.class) {
            return mRealm.get(mClass, mRows.get(pIndex));
        }
    }

    @Override
    public int size() {
        synchronized (Realm.class) {
            return mRows.size();
        }
    }

    @Override
    public void add(int pIndex, E pObject) {
        synchronized (Realm.class) {
            mRows.add(pIndex, Realm.rowOf(pObject));
        }
    }

    @Override
    public E remove(int pIndex) {
        synchronized (Realm.class) {
            E removed = get(pIndex);
            mRows.remove(pIndex);
            return removed;
        }
    }

    public E first() {
        return get(0);
    }

    public RealmQuery<E> where() {
        synchronized (Realm.class) {
            return new RealmQuery<>(mRealm, mClass, new ArrayList<>(mRows));
        }
    }
}
