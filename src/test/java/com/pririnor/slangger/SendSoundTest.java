/*
 * Drives SendSoundActivity for one sound id through its three outlets: picking conversations,
 * sharing through the system chooser, and inviting a phone-book contact by SMS. The test first
 * sets up a signed-up user with one friend chat and one group, and registers Contacts as the phone
 * book, so the activity's lists have known rows. nextStarted takes started intents in order, so
 * the share intent is checked before the SMS intent. At the end the backend must hold the sound on
 * the newest message of both picked conversations.
 */
package com.pririnor.slangger;

import static com.pririnor.slangger.GroupTest.clickOk;
import static com.pririnor.slangger.GroupTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.pririnor.slangger.activities.SendSoundActivity;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.interactors.MessageInteractor;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SendSoundTest extends AppTest {

    private static final String SOUND = "IofLNw3yrM";

    /** The phone book: one contact without the app. */
    public static class Contacts extends ContentProvider {
        /**
         * The number is GroupTest.phone() without its first six characters, with "8" put in front.
         * The SMS check below expects exactly this string.
         */
        static final String PHONE = "8" + GroupTest.phone().substring(6);

        @Override
        public Cursor query(Uri pUri, String[] pProjection, String pSelection, String[] pArgs, String pOrder) {
            // Every query gets the same single row, whatever its URI, selection or order. The row
            // fills the requested columns in order, name then number, so the projection must have
            // exactly two columns; MatrixCursor.addRow throws for any other count.
            MatrixCursor cursor = new MatrixCursor(pProjection);
            cursor.addRow(new Object[] {"Nadie", PHONE});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri pUri) { return null; }
        @Override public Uri insert(Uri pUri, ContentValues pValues) { return null; }
        @Override public int delete(Uri pUri, String pSelection, String[] pArgs) { return 0; }
        @Override public int update(Uri pUri, ContentValues pValues, String pSelection, String[] pArgs) { return 0; }
    }

    @Test
    public void longPressedSoundGoesToPickedConversationsAndInvitesOthers() throws Exception {
        String phone = GroupTest.phone();
        User me = signUp("Me", phone);
        Conversation chat = GroupTest.friend(me, "Ana");
        User ana = chat.getUsers().get(0);
        String band = GroupTest.group("Band", ana, me);
        // This is registered under the contacts authority before the activity is built, so the
        // activity's phone-book query reaches Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SendSoundActivity send = Robolectric.buildActivity(SendSoundActivity.class,
                new Intent(app(), SendSoundActivity.class).putExtra("soundId", SOUND)).setup().get();

        ListView friends = send.findViewById(R.id.friendsList);
        TextView[] row = GroupTest.rowTexts(friends);
        assertEquals("Ana", row[0].getText().toString());
        assertEquals(ana.getPhone(), row[1].getText().toString());
        MenuItem ok = ((Toolbar) send.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_continue);
        // Continue stays disabled until something is picked. Two clicks on the same row pick it
        // and then unpick it.
        assertFalse(ok.isEnabled());
        friends.performItemClick(null, 1, 0);
        assertTrue(ok.isEnabled());
        friends.performItemClick(null, 1, 0);
        assertFalse(ok.isEnabled());

        // The shared text and the SMS body must both start with the sender's name, the
        // send_sound_text string and a quote, and end with this invitation. The text between them
        // is not checked.
        String invitation = " - Me (" + phone + ")";
        String text = "Me " + app().getString(R.string.send_sound_text) + "\"";
        send.findViewById(R.id.shareSound).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith(text) && shared.endsWith(invitation));

        ListView others = send.findViewById(R.id.contactsWithoutAppList);
        // The list fills asynchronously, so the test polls until it has two items before it builds
        // the view for position 1.
        waitUntil(() -> others.getAdapter() != null && others.getAdapter().getCount() == 2);
        others.getAdapter().getView(1, null, others).findViewById(R.id.buttonAction).performClick();
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + Contacts.PHONE, sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.startsWith(text) && body.endsWith(invitation));

        // The friend was unpicked above, so this click picks it again before a group is picked and
        // OK is pressed.
        friends.performItemClick(null, 1, 0);
        ((ListView) send.findViewById(R.id.groupsList)).performItemClick(null, 1, 0);
        clickOk(send);
        assertTrue(send.isFinishing());
        for (String conversation : new String[] {chat.getId(), band}) {
            // Sending is asynchronous. The newest local message of each conversation gets a
            // non-empty id only once the backend has stored it, and that id is then used to fetch
            // the backend row.
            waitUntil(() -> !MessageInteractor.getMessagesFromTo(app(), conversation, 0, 1).get(0).getId().isEmpty());
            Message message = MessageInteractor.getMessagesFromTo(app(), conversation, 0, 1).get(0);
            assertEquals(SOUND, backend("GET", "classes/Message/" + message.getId(), null).getString("sound"));
        }
    }
}
