/*
 * Drives ContactsActivity against the backend with a fake phone book. open registers PhoneBook
 * under the contacts authority with the rows a test passes, starts the screen and waits for its
 * progress bar to go. phones, row and mark then read the two lists back. The first test follows
 * the welcome flow through friend taps, the stored one-to-one conversations, the home grid, a chat
 * that arrives before its add and a person removed before the tap; the second checks the invite
 * rows and the SMS they start. PhoneBook.sRows is static and shared, so each open replaces the
 * rows every later query sees.
 */
package com.pririnor.slangger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.parse.ParseObject;
import com.pririnor.slangger.activities.ContactsActivity;
import com.pririnor.slangger.activities.MainActivity;
import com.pririnor.slangger.activities.WelcomeActivity;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.interactors.ConversationInteractor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class ContactsTest extends AppTest {

    /** The phone book: rows of {display name, number}. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Set by open before the provider is registered, and it must be set before any query. Each
         * row holds a name then a number, matching the cursor's two columns.
         */
        static Object[][] sRows;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and order: every query gets all of sRows, in
         * array order, under the display-name and number columns, so the screen sees the same rows
         * whatever it asks for.
         */
        @Override public Cursor query(Uri pUri, String[] pProjection, String pSelection, String[] pArgs, String pOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (Object[] row : sRows) {
                cursor.addRow(row);
            }
            return cursor;
        }
        @Override public String getType(Uri pUri) { return null; }
        @Override public Uri insert(Uri pUri, ContentValues pValues) { return null; }
        @Override public int delete(Uri pUri, String pWhere, String[] pArgs) { return 0; }
        @Override public int update(Uri pUri, ContentValues pValues, String pWhere, String[] pArgs) { return 0; }
    }

    /**
     * Builds '+5068' plus a seven-digit number from 1000000 to 9999999; for example, nextInt
     * returning 234567 gives '+50681234567'. Each call gives a fresh random number, so people made
     * in one run are unlikely to share one.
     */
    static String phone() {
        return "+5068" + (1000000 + new Random().nextInt(9000000));
    }

    private static ContactsActivity open(Intent pIntent, Object[]... pRows) throws Exception {
        PhoneBook.sRows = pRows;
        // Registering under ContactsContract.AUTHORITY routes the screen's contacts query to
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        final ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class, pIntent).setup().get();
        // The lists are read only after loading ends, and the progress bar leaving VISIBLE is the
        // cue the test waits on.
        waitUntil(() -> activity.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        return activity;
    }

    private static List<String> phones(Activity pActivity, int pList) {
        ListView list = (ListView) pActivity.findViewById(pList);
        List<String> phones = new ArrayList<>();
        // Starts at 1 because position 0 is the list's header, which is why row positions
        // elsewhere are an index plus one.
        for (int i = 1; i < list.getCount(); i++) {
            phones.add(((User) list.getItemAtPosition(i)).getPhone());
        }
        return phones;
    }

    private static View row(Activity pActivity, int pList, int pPosition) {
        ListView list = (ListView) pActivity.findViewById(pList);
        // A fresh row from the adapter with no view to recycle, so it reflects the adapter's
        // current state even for rows that aren't laid out.
        return list.getAdapter().getView(pPosition, null, list);
    }

    private static int mark(Activity pActivity, int pPosition) {
        // VISIBLE means the contact shows as added; anything else means unmarked.
        return row(pActivity, R.id.contactsList, pPosition).findViewById(R.id.imageViewAdded).getVisibility();
    }

    @Test
    public void appUsersAreListedApartAndTappedOnesBecomeFriends() throws Exception {
        String mine = phone(), ana = phone(), bob = phone(), zoe = phone();
        User me = signUp("Me", mine);
        ParseObject anaPerson = backendUser("Ana", ana);
        ParseObject bobPerson = backendUser("Bob", bob);

        // Contacts is opened with the intent the welcome screen started, which is what makes back
        // lead home below; the second test opens it directly, and there back only closes it.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.buttonContinue).performClick();
        // Bob is in the phone book by his local number.
        ContactsActivity activity = open(shadowOf(app()).getNextStartedActivity(),
                new Object[] {"Ana", ana}, new Object[] {"Bob", bob.substring(4)},
                new Object[] {"Me", mine}, new Object[] {"Zoe", zoe});

        // Both app users come back under their full numbers, with Bob's found from his local one:
        // substring(4) drops '+506', so '+50681234567' becomes '81234567'. The signed-up user's
        // own number is not listed, and since the order isn't fixed, sets are compared.
        List<String> users = phones(activity, R.id.contactsList);
        assertEquals(new HashSet<>(Arrays.asList(ana, bob)), new HashSet<>(users));
        // Zoe has no account, so she goes to the invite list.
        assertEquals(Arrays.asList(zoe), phones(activity, R.id.contactsWithoutAppList));

        final ListView list = (ListView) activity.findViewById(R.id.contactsList);
        // Positions are list indexes plus one for the header.
        int anaRow = users.indexOf(ana) + 1, bobRow = users.indexOf(bob) + 1;
        // Ana is tapped twice and Bob once; the count of three conversations below shows that the
        // second tap on Ana adds no chat.
        list.performItemClick(null, anaRow, 0);
        list.performItemClick(null, anaRow, 0);
        list.performItemClick(null, bobRow, 0);
        // Checked right after the taps, before waiting on any stored conversation.
        assertEquals(View.VISIBLE, mark(activity, anaRow));
        // Friends are added in tap order: once Bob's conversation is stored, a second one for Ana would be too.
        waitUntil(() -> ConversationInteractor.getConversations(app()).size() >= 3
                && ConversationInteractor.getConversations(app()).get(1).getUsers().get(0).getPhone().equals(bob));

        ArrayList<Conversation> conversations = ConversationInteractor.getConversations(app());
        // Three stored conversations: index 0 is left out of the checks, and entries 1 and 2 are
        // the friend chats, one each for Ana and Bob.
        assertEquals(3, conversations.size());
        HashSet<String> friends = new HashSet<>();
        for (Conversation conversation : conversations.subList(1, 3)) {
            String friend = conversation.getUsers().get(0).getId();
            friends.add(friend);
            // Each friend chat exists on the backend as a non-group with exactly two members, the
            // signed-up user and that friend.
            JSONObject remote = backend("GET", "classes/Conversation/" + conversation.getId(), null);
            assertFalse(remote.getBoolean("group"));
            JSONArray members = remote.getJSONArray("members");
            assertTrue(members.length() == 2 && members.toString().contains(me.getId()) && members.toString().contains(friend));
        }
        assertEquals(new HashSet<>(Arrays.asList(anaPerson.getObjectId(), bobPerson.getObjectId())), friends);

        // Leaving the first time goes home, where the two friends show after the placeholder.
        activity.onBackPressed();
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // The friends grid counts three cells: the leading placeholder plus Ana and Bob.
        assertEquals(3, ((GridView) main.findViewById(R.id.gridViewFriends)).getCount());

        // Opened again, both show as friends.
        ContactsActivity again = open(new Intent(app(), ContactsActivity.class),
                new Object[] {"Ana", ana}, new Object[] {"Bob", bob});
        // Both rows under the header are marked, so friendship is read back from stored state when
        // the screen opens again.
        assertEquals(View.VISIBLE, mark(again, 1));
        assertEquals(View.VISIBLE, mark(again, 2));

        // Cai messages first while the list shows him unmarked: his chat is stored as a push
        // stores it, and adding him keeps that one conversation. Dan, tapped after him, is stored
        // once Cai's add has run.
        String cai = phone(), dan = phone();
        String caiId = backendUser("Cai", cai).getObjectId();
        backendUser("Dan", dan);
        ContactsActivity later = open(new Intent(app(), ContactsActivity.class), new Object[] {"Cai", cai}, new Object[] {"Dan", dan});
        // Stores the chat as an incoming push would, before either tap.
        ConversationInteractor.getNewConversation(app(), GroupTest.createChat(null, me.getId(), caiId), false);
        List<String> listed = phones(later, R.id.contactsList);
        ListView laterList = (ListView) later.findViewById(R.id.contactsList);
        laterList.performItemClick(null, listed.indexOf(cai) + 1, 0);
        laterList.performItemClick(null, listed.indexOf(dan) + 1, 0);
        waitUntil(() -> ConversationInteractor.getConversations(app()).get(1).getUsers().get(0).getPhone().equals(dan));
        // Five is the three from before plus Cai and Dan; a sixth would mean Cai got a second
        // chat.
        assertEquals(5, ConversationInteractor.getConversations(app()).size());

        // Eva leaves the backend before she is tapped: no chat can be made, and she shows unmarked again.
        String eva = phone();
        String evaId = backendUser("Eva", eva).getObjectId();
        ContactsActivity last = open(new Intent(app(), ContactsActivity.class), new Object[] {"Eva", eva});
        // Removed after the list loaded, so the screen still offers her as an app user.
        backend("DELETE", "classes/Person/" + evaId, null);
        ((ListView) last.findViewById(R.id.contactsList)).performItemClick(null, 1, 0);
        // The mark is set on the tap itself, before the failed add clears it.
        assertEquals(View.VISIBLE, mark(last, 1));
        waitUntil(() -> mark(last, 1) != View.VISIBLE);
        GroupTest.assertToast(R.string.unknown_error);
        assertEquals(5, ConversationInteractor.getConversations(app()).size());
    }

    @Test
    public void inviteOpensAnSmsWithTheUsersNameAndBackReturns() throws Exception {
        String zoe = phone(), yan = phone(), kim = phone();
        // The signed-up name is what the invite text starts with below.
        signUp("Lia", phone());
        // Kim has the app but no photo: she is listed with none.
        backendUserWithoutPhoto("Kim", kim);
        // Only Kim has an account; Zoe and Yan go to the invite list in phone-book order, Zoe at 1
        // and Yan at 2.
        ContactsActivity activity = open(new Intent(app(), ContactsActivity.class), new Object[] {"Zoe", zoe}, new Object[] {"Yan", yan}, new Object[] {"Kim", kim});
        assertEquals(Arrays.asList(kim), phones(activity, R.id.contactsList));
        // With no photo on the backend, her image URL is null.
        assertNull(((User) ((ListView) activity.findViewById(R.id.contactsList)).getItemAtPosition(1)).getImageURL());

        // Zoe's row recycled for Yan invites Yan.
        ListView invites = (ListView) activity.findViewById(R.id.contactsWithoutAppList);
        // Builds Zoe's row at position 1, then passes it as the view to recycle for position 2.
        // The action button must act on the item bound last, Yan, not the one the view was built
        // for.
        View recycled = invites.getAdapter().getView(2, invites.getAdapter().getView(1, null, invites), invites);
        recycled.findViewById(R.id.buttonAction).performClick();
        assertEquals(Uri.parse("smsto:" + yan), shadowOf(app()).getNextStartedActivity().getData());

        row(activity, R.id.contactsWithoutAppList, 1).findViewById(R.id.buttonAction).performClick();
        Intent sms = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:" + zoe), sms.getData());
        // The body is the signed-up user's name, a space, then the invite string.
        assertEquals("Lia " + app().getString(R.string.invite_text), sms.getStringExtra("sms_body"));

        // Not opened the first time: back only closes the screen.
        activity.onBackPressed();
        // Opened directly rather than from the welcome screen, so back finishes without starting
        // anything.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
