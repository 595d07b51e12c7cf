/*
 * Stand-in for Realm 0.8x's io.realm.internal.ColumnType, written for this project from the app's
 * calls (not Realm's code). The names are also the column types written to the Realm file
 * (links as "LINK:<class>" and "LINK_LIST:<class>").
 */
package io.realm.internal;

public enum ColumnType {
    BOOLEAN, INTEGER, STRING, DATE, LINK, LINK_LIST
}
