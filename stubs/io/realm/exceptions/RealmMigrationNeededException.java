/*
 * Stand-in for Realm 0.8x's io.realm.exceptions.RealmMigrationNeededException, written for this
 * project from the app's calls (not Realm's code). Thrown by Realm.getInstance when a stored
 * class's columns differ from its model's stored fields.
 */
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String pMessage) {
        super(pMessage);
    }
}
