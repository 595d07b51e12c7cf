/*
 * Stand-in for Realm 0.8x's io.realm.RealmMigration, written for this project from the app's calls
 * (not Realm's code). Realm.migrateRealmAtPath runs execute with the stored schema version and
 * keeps the version it returns.
 */
package io.realm;

public interface RealmMigration {

    long execute(Realm realm, long version);
}
