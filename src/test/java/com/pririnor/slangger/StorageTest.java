/*
 * Exercises the Realm file default.realm in the app's files directory. restart() stands for a new
 * process: it moves the file's modification time one minute back, resets Parse and runs the
 * Application's onCreate again on the same instance. The tests check what the start seeds, what
 * survives a restart, and that a version-0 JSON store is migrated to version 1.
 */
package com.pririnor.slangger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.parse.ParseTestReset;
import com.pririnor.slangger.activities.MainActivity;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.entities.SoundPack;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.helpers.DefaultData;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.MessageInteractor;
import com.pririnor.slangger.interactors.SoundInteractor;
import com.pririnor.slangger.interactors.UserInteractor;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Local storage across starts: seeding, what a new process reads back, and the v0 → v1 migration.
 */
public class StorageTest extends AppTest {

    /**
     * A sound id used for the test messages.
     */
    private static final String SI = "DjGFL2esT4";

    private static File realmFile() {
        return new File(app().getFilesDir(), "default.realm");
    }

    /**
     * A new process: default.realm is read afresh and the Application's start runs again.
     */
    private static void restart() throws Exception {
        // The file's modification time is moved 60000 ms back before the reload.
        Files.setLastModifiedTime(realmFile().toPath(), FileTime.fromMillis(realmFile().lastModified() - 60000));
        // Parse is reset through the test helper before onCreate runs the start again.
        ParseTestReset.reset();
        app().onCreate();
    }

    @Test
    public void startSeedsTheSoundPacksOnce() {
        // The start has seeded five packs in this order, with 12 sounds in each.
        assertEquals(Arrays.asList("PACK TICO", "EMOCIONES", "EXPERIENCIAS", "ANIMALES", "VARIOS"), new ArrayList<>(SoundInteractor.getSoundPacks(app()).keySet()));
        for (ArrayList<Sound> pack : SoundInteractor.getSoundPacks(app()).values()) {
            assertEquals(12, pack.size());
        }
        // This sound has no pack and is hidden from the keyboard.
        Sound audio = SoundInteractor.getSound(app(), "JFqkyy7Ds7");
        assertEquals("audio_message", audio.getName());
        assertNull(audio.getPack());
        assertFalse(audio.getVisibleInKeyboard());

        // A second insertDefaultData leaves the counts unchanged, so seeding adds no duplicates.
        DefaultData.insertDefaultData(app());
        assertEquals(61, Realm.getInstance(app()).where(Sound.class).count());
        assertEquals(5, Realm.getInstance(app()).where(SoundPack.class).count());
    }

    @Test
    public void restartKeepsTheUserAndTurnsSendingMessagesIntoErrors() throws Exception {
        UserInteractor.saveUser(app(), UserInteractor.createLocalUser("me", "Me", "+50680000000", "", false, true), true, "+506");
        User ana = UserInteractor.saveUser(app(), UserInteractor.createLocalUser("ana", "Ana", "+50681111111", "", false, true), false);
        ConversationInteractor.saveConversation(app(), "c-ana", new ArrayList<>(Arrays.asList(ana)), "", null, false);
        // One message is still sending and has no server id; the other has id m2 and is sent.
        int sending = MessageInteractor.saveMessage(app(), 0, null, "c-ana", "me", SI, true, Message.STATUS_SENDING).getLocalId();
        int sent = MessageInteractor.saveMessage(app(), 0, "m2", "c-ana", "me", SI, true, Message.STATUS_SENT).getLocalId();

        restart();

        assertEquals("+506", SlanggerApplication.getCountryCode(app()));
        assertEquals("Ana", ConversationInteractor.getConversation(app(), "c-ana").getUsers().get(0).getName());
        // After the restart, the message that was sending becomes an error, while the sent one
        // keeps its status.
        assertEquals(Message.STATUS_ERROR, MessageInteractor.getMessage(app(), sending).getStatus());
        assertEquals(Message.STATUS_SENT, MessageInteractor.getMessage(app(), sent).getStatus());
        // MainActivity staying open shows the own user was read back.
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void versionZeroDatabaseIsMigratedAtStart() throws Exception {
        String e = "com.pririnor.slangger.entities.";
        // The version-0 store has five classes with column types, no primary keys, and rows. A
        // link holds the row index in the target class, so users [1] points to the second User
        // row. Single quotes are turned into double quotes to give valid JSON.
        String v0 = ("{'version':0,'classes':{"
                + "'" + e + "SoundPack':{'columns':{'id':'STRING','name':'STRING','order':'INTEGER'},'primaryKey':null,"
                + "'rows':[{'id':'1CohqvURki','name':'PACK TICO','order':1}]},"
                + "'" + e + "Sound':{'columns':{'id':'STRING','name':'STRING','pack':'LINK:" + e + "SoundPack'},'primaryKey':null,"
                + "'rows':[{'id':'E97RX2KOZP','name':'mae','pack':0}]},"
                + "'" + e + "User':{'columns':{'id':'STRING','name':'STRING','phone':'STRING','imageURL':'STRING','me':'BOOLEAN','countryCode':'STRING'},'primaryKey':null,"
                + "'rows':[{'id':'me0','name':'Old Me','phone':'+50680000000','imageURL':'','me':true,'countryCode':'+506'},"
                + "{'id':'f0','name':'Old Friend','phone':'+50680000001','imageURL':'','me':false,'countryCode':null}]},"
                + "'" + e + "Conversation':{'columns':{'id':'STRING','name':'STRING','imageURL':'STRING','users':'LINK_LIST:" + e + "User','updatedAt':'DATE'},'primaryKey':null,"
                + "'rows':[{'id':'c0','name':'','imageURL':null,'users':[1],'updatedAt':1420070400000}]},"
                + "'" + e + "Message':{'columns':{'user':'LINK:" + e + "User','sound':'LINK:" + e + "Sound','conversation':'LINK:" + e + "Conversation','date':'DATE','read':'BOOLEAN','id':'STRING'},'primaryKey':null,"
                + "'rows':[{'user':1,'sound':0,'conversation':0,'date':1420070400000,'read':false,'id':'m0'}]}"
                + "}}").replace('\'', '"');
        Files.write(realmFile().toPath(), v0.getBytes(StandardCharsets.UTF_8));

        restart();

        // The migration rewrites the file with version 1.
        assertEquals(1, new JSONObject(new String(Files.readAllBytes(realmFile().toPath()), StandardCharsets.UTF_8)).getInt("version"));
        // The own user, the friend, the message and the sound all survive the migration.
        assertEquals("Old Me", SlanggerApplication.getUserName(app()));
        assertEquals("Old Friend", ConversationInteractor.getConversation(app(), "c0").getUsers().get(0).getName());
        assertEquals("m0", MessageInteractor.getMessagesFromTo(app(), "c0", 0, 20).get(0).getId());
        assertEquals("mae", SoundInteractor.getSound(app(), "E97RX2KOZP").getName());
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
