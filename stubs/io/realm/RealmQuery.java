/*
 * Stand-in for Realm 0.8x's io.realm.RealmQuery, written for this project from the app's calls (not
 * Realm's code). Starts from the rows of a class (or of a RealmList) and narrows them with each
 * condition. A field may be a link path such as "conversation.id"; a path through a list matches
 * when any element matches.
 */
package io.realm;

import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each condition filters at once the rows copied when the query was made, so rows created or
 * changed after where() are not seen by later conditions or find calls; Realm's RealmQuery runs
 * its conditions only when a find method is called.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm mRealm;
    private final Class<E> mClass;
    private List<Table.Row> mRows;

    RealmQuery(Realm pRealm, Class<E> pClass, List<Table.Row> pRows) {
        mRealm = pRealm;
        mClass = pClass;
        mRows = pRows;
    }

    public RealmQuery<E> equalTo(String pField, String pValue) {
        return filter(pField, pValue, false);
    }

    public RealmQuery<E> equalTo(String pField, boolean pValue) {
        return filter(pField, pValue, false);
    }

    public RealmQuery<E> equalTo(String pField, int pValue) {
        return filter(pField, (long) pValue, false);
    }

    /**
     * Substring match on a String field.
     */
    public RealmQuery<E> contains(String pField, String pValue) {
        return filter(pField, pValue, true);
    }

    public E findFirst() {
        return mRows.isEmpty() ? null : mRealm.get(mClass, mRows.get(0));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(mRealm, mClass, new ArrayList<>(mRows));
    }

    public RealmResults<E> findAllSorted(String pField) {
        return findAllSorted(pField, true);
    }

    /**
     * Nulls sort first in ascending order; rows with equal values keep their insertion order.
     */
    public RealmResults<E> findAllSorted(final String pField, boolean pAscending) {
        List<Table.Row> rows = new ArrayList<>(mRows);
        Comparator<Table.Row> comparator = new Comparator<Table.Row>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(Table.Row pFirst, Table.Row pSecond) {
                Object first = pFirst.values.get(pField);
                Object second = pSecond.values.get(pField);
                if (first == null || second == null) {
                    return first == second ? 0 : first == null ? -1 : 1;
                }
                return ((Comparable<Object>) first).compareTo(second);
            }
        };
        synchronized (Realm.class) {
            Collections.sort(rows, pAscending ? comparator : Collections.reverseOrder(comparator));
        }
        return new RealmResults<>(mRealm, mClass, rows);
    }

    /**
     * 0 when no row matched.
     */
    public long maximumInt(String pField) {
        long maximum = 0;
        synchronized (Realm.class) {
            for (int numRow = 0; numRow < mRows.size(); numRow++) {
                long value = ((Number) mRows.get(numRow).values.get(pField)).longValue();
                maximum = numRow == 0 ? value : Math.max(maximum, value);
            }
        }
        return maximum;
    }

    public long count() {
        return mRows.size();
    }

    private RealmQuery<E> filter(String pField, Object pValue, boolean pContains) {
        List<Table.Row> rows = new ArrayList<>();
        synchronized (Realm.class) {
            for (Table.Row row : mRows) {
                if (matches(row, pField.split("\\."), 0, pValue, pContains)) {
                    rows.add(row);
                }
            }
        }
        mRows = rows;
        return this;
    }

    private static boolean matches(Object pValue, String[] pPath, int pIndex, Object pExpected, boolean pContains) {
        if (pValue instanceof List) {
            for (Object element : (List<?>) pValue) {
                if (matches(element, pPath, pIndex, pExpected, pContains)) {
                    return true;
                }
            }
            return false;
        }
        if (pIndex < pPath.length) {
            return pValue instanceof Table.Row && matches(((Table.Row) pValue).values.get(pPath[pIndex]), pPath, pIndex + 1, pExpected, pContains);
        }
        if (pContains) {
            return pValue != null && ((String) pValue).contains((String) pExpected);
        }
        return pExpected == null ? pValue == null : pExpected.equals(pValue);
    }
}
