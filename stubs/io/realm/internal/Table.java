/*
 * Stand-in for Realm 0.8x's io.realm.internal.Table, written for this project from the app's calls
 * (not Realm's code). One Table holds one model class: its columns (name to type), its primary key
 * (only recorded) and its rows in insertion order.
 */
package io.realm.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Table {

    public final LinkedHashMap<String, String> columns = new LinkedHashMap<>();
    public final ArrayList<Row> rows = new ArrayList<>();
    public String primaryKey;

    /**
     * Existing rows get false, 0 or "" in the new column.
     */
    public long addColumn(ColumnType pType, String pName) {
        columns.put(pName, pType.name());
        for (Row row : rows) {
            row.values.put(pName, pType == ColumnType.STRING ? "" : defaultValue(pType.name()));
        }
        return columns.size() - 1;
    }

    public void setPrimaryKey(String pColumnName) {
        primaryKey = pColumnName;
    }

    /**
     * The value a new row starts with: false, 0, an empty list of rows, or null.
     */
    public static Object defaultValue(String pType) {
        if (pType.equals(ColumnType.BOOLEAN.name())) {
            return false;
        }
        if (pType.equals(ColumnType.INTEGER.name())) {
            return 0L;
        }
        if (pType.startsWith(ColumnType.LINK_LIST.name())) {
            return new ArrayList<Row>();
        }
        return null;
    }

    /**
     * One stored object. Values are String, Boolean, Long, Date, Row (link) or a List of Rows; a
     * row is one object in memory for every holder, so rows compare by identity.
     */
    public static class Row {
        public final Table table;
        public final HashMap<String, Object> values = new HashMap<>();

        public Row(Table pTable) {
            table = pTable;
        }
    }
}
