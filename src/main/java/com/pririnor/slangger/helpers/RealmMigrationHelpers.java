/*
 * Brings the default Realm file up to the schema this code's entities expect.
 * verifyMigrationNeeded opens and closes the default instance. If that throws
 * RealmMigrationNeededException, it migrates default.realm in the app's files directory, applying
 * each version step from the stored version plus one up to version 1. It then opens the instance
 * once more. The version 1 step adds columns to the Conversation, Message and Sound tables and
 * sets primary keys on the first two.
 */
package com.pririnor.slangger.helpers;

import android.content.Context;

import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.Sound;

import io.realm.Realm;
import io.realm.RealmMigration;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import java.io.File;

class RealmMigrationHelpers {

    public static void verifyMigrationNeeded(final Context pContext) {
        try {
            // Opening is used purely as a probe. The instance is closed at once when no migration
            // is needed.
            Realm.getInstance(pContext).close();
        } catch (RealmMigrationNeededException e) {
            Realm.migrateRealmAtPath(new File(pContext.getFilesDir(), "default.realm").getAbsolutePath(), new RealmMigration() {

                private static final int CURRENT_MIGRATION_VERSION = 1;

                @Override
                public long execute(Realm realm, long version) {

                    // Example: a file at version 0 runs step 1 and reports version 1. A file
                    // already at 1 or higher is returned unchanged and no step runs.
                    if (version < CURRENT_MIGRATION_VERSION) {
                        for (long targetVersion = version + 1; targetVersion <= CURRENT_MIGRATION_VERSION; targetVersion++) {
                            realizeMigrationByVersion(pContext, targetVersion);
                        }
                        version = CURRENT_MIGRATION_VERSION;
                    }

                    return version;
                }
            });

            // Reopening after migrateRealmAtPath surfaces any remaining schema mismatch as an
            // exception here, during startup seeding.
            Realm.getInstance(pContext).close();
        }
    }

    private static void realizeMigrationByVersion(Context pContext, long version) {
        // The version is narrowed to int for the switch. Versions with no case match nothing and
        // change no tables.
        switch ((int) version) {
            case 1:
                versionOneMigration(pContext);
                break;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private static void versionOneMigration(Context pContext) {

        // Opens its own instance for the schema edits and closes it after the last column is
        // added.
        Realm realm = Realm.getInstance(pContext);

        Table conversationTable = realm.getTable(Conversation.class);
        conversationTable.addColumn(ColumnType.BOOLEAN, "muted");
        conversationTable.addColumn(ColumnType.BOOLEAN, "group");
        conversationTable.setPrimaryKey("id");

        Table messageTable = realm.getTable(Message.class);
        messageTable.addColumn(ColumnType.INTEGER, "localId");
        messageTable.addColumn(ColumnType.STRING, "type");
        messageTable.addColumn(ColumnType.STRING, "path");
        messageTable.addColumn(ColumnType.BOOLEAN, "download");
        messageTable.addColumn(ColumnType.INTEGER, "status");
        // localId is added just above and then made the Message primary key. Conversations key on
        // their id column.
        messageTable.setPrimaryKey("localId");

        Table soundTable = realm.getTable(Sound.class);
        soundTable.addColumn(ColumnType.BOOLEAN, "visibleInKeyboard");
        realm.close();
    }
}
