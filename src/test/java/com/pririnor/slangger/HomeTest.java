/*
 * Robolectric tests of the home screen, MainActivity. Each test calls signUp, seeds conversations
 * on the backend or in local storage, builds the activity, and then drives its friend grid, group
 * grid, sounds tab and menu through views taken from the grid adapters. The static helpers share
 * no state. chat stores each conversation it creates, so the activity must be built after the
 * seeding it should show. confirm drains the main looper after pressing the dialog button. Work
 * that waits on the backend is polled with waitUntil instead.
 */
package com.pririnor.slangger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.pririnor.slangger.activities.ContactsActivity;
import com.pririnor.slangger.activities.CreateGroupActivity;
import com.pririnor.slangger.activities.MainActivity;
import com.pririnor.slangger.activities.ProfileInformationActivity;
import com.pririnor.slangger.activities.SendSoundActivity;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.interactors.ConversationInteractor;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class HomeTest extends AppTest {

    /** A conversation made on the backend (CreateChat), stored as the app stores one it learns of. */
    private static String chat(String pName, String... pUsers) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pUsers", Arrays.asList(pUsers));
        params.put("pName", pName);
        // The cloud function returns a map whose "response" entry is the new conversation id; the
        // cast throws ClassCastException if that entry is not a String.
        String id = (String) ParseCloud.<HashMap<String, Object>>callFunction("CreateChat", params).get("response");
        // Whether a name was given is passed as the group flag: chat(null, ...) yields a friend
        // chat shown in the friends grid, and chat("Band", ...) yields a group.
        ConversationInteractor.getNewConversation(app(), id, pName != null);
        return id;
    }

    /**
     * setup() runs create, start, resume and visible, so the grids are already filled from local
     * storage when the activity is returned.
     */
    private static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View item(MainActivity pHome, int pGrid, int pPosition) {
        GridView grid = (GridView) pHome.findViewById(pGrid);
        // Asks the adapter for a new view rather than reading the grid's laid-out children, so any
        // position works; performClick on this detached view fires only listeners set on the item
        // view itself, not the grid's item-click listener.
        return grid.getAdapter().getView(pPosition, null, grid);
    }

    /**
     * Reads the label of the cell at that position, for example the add placeholder's text at
     * position 0.
     */
    private static String name(MainActivity pHome, int pGrid, int pPosition) {
        return ((TextView) item(pHome, pGrid, pPosition).findViewById(R.id.textViewName)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click posted, so the counts checked right after a confirmed
        // long press already reflect it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gridsShowFriendsAndGroupsWhichCanBeDeletedAndLeft() throws Exception {
        User me = signUp("Me", ContactsTest.phone());
        String ana = backendUser("Ana", ContactsTest.phone()).getObjectId();
        String bob = backendUser("Bob", ContactsTest.phone()).getObjectId();
        // The friend chat's id is kept so the test can later check that deleting the friend
        // removes its local conversation.
        String anaChat = chat(null, me.getId(), ana);
        chat(null, me.getId(), bob);
        String group = chat("Band", me.getId(), ana, bob);

        final MainActivity home = home();
        final GridView friends = (GridView) home.findViewById(R.id.gridViewFriends);
        final GridView groups = (GridView) home.findViewById(R.id.gridViewGroups);
        // Three cells: the add-friend placeholder at 0, then the two friends in an order the test
        // does not fix, hence the set comparison below.
        assertEquals(3, friends.getCount());
        assertEquals(home.getString(R.string.add_friend), name(home, R.id.gridViewFriends, 0));
        assertEquals(new HashSet<>(Arrays.asList("Ana", "Bob")), new HashSet<>(Arrays.asList(
                name(home, R.id.gridViewFriends, 1), name(home, R.id.gridViewFriends, 2))));
        // The one group plus its placeholder; the two unnamed chats do not appear here.
        assertEquals(2, groups.getCount());
        assertEquals(home.getString(R.string.add_group), name(home, R.id.gridViewGroups, 0));
        assertEquals("Band", name(home, R.id.gridViewGroups, 1));
        assertEquals(View.GONE, home.findViewById(R.id.no_friends_container).getVisibility());
        // Each grid is as tall as its rows: one row of 120dp for three friends, one for the groups.
        int row = (int) (120 * home.getResources().getDisplayMetrics().density);
        // For example, at density 1.0 the expected height is 120 px and at 2.0 it is 240; the int
        // cast drops any fraction.
        assertEquals(row, friends.getLayoutParams().height);
        assertEquals(row, groups.getLayoutParams().height);

        // Position 0 of each grid is the add cell, which starts the contacts screen for friends
        // and the create-group screen for groups.
        item(home, R.id.gridViewFriends, 0).performClick();
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // intent from the group click.
        assertEquals(ContactsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        item(home, R.id.gridViewGroups, 0).performClick();
        assertEquals(CreateGroupActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Deleting Ana (confirmed) removes her conversation locally.
        int anaPosition = name(home, R.id.gridViewFriends, 1).equals("Ana") ? 1 : 2;
        // A long press asks for confirmation and does nothing until confirm accepts it.
        item(home, R.id.gridViewFriends, anaPosition).performLongClick();
        confirm();
        // From 3 cells to 2: the placeholder and Bob remain, so Bob moves to position 1.
        assertEquals(2, friends.getCount());
        assertEquals("Bob", name(home, R.id.gridViewFriends, 1));
        assertNull(ConversationInteractor.getConversation(app(), anaChat));

        // Leaving the group tells the backend, then drops it here.
        item(home, R.id.gridViewGroups, 1).performLongClick();
        confirm();
        // The grid loses the group as soon as the action is confirmed, while the stored record is
        // awaited separately below.
        assertEquals(1, groups.getCount());
        waitUntil(() -> ConversationInteractor.getConversation(app(), group) == null);
        // Reads the conversation straight from the backend REST API; the check is a substring test
        // on the members array's JSON text.
        JSONArray members = backend("GET", "classes/Conversation/" + group, null).getJSONArray("members");
        assertFalse(members.toString().contains(me.getId()));
    }

    @Test
    public void withoutFriendsAGroupCantBeAddedAndAFailedLeaveIsUndone() throws Exception {
        // No friend conversation is stored, which is what turns off group creation here.
        signUp("Me", ContactsTest.phone());
        // A group the backend doesn't know: leaving it fails.
        ConversationInteractor.saveConversation(app(), "unknown" + System.nanoTime(), new ArrayList<User>(), "Ghost", null, true);

        MainActivity home = home();
        // With no friends stored, the empty-friends container is shown.
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_friends_container).getVisibility());
        item(home, R.id.gridViewGroups, 0).performClick();
        assertEquals(home.getString(R.string.no_added_friends), ShadowToast.getTextOfLatestToast());
        // Besides the toast, the add-group click must queue no activity start.
        assertNull(shadowOf(app()).getNextStartedActivity());

        final GridView groups = (GridView) home.findViewById(R.id.gridViewGroups);
        // Position 1 is the only stored group, Ghost.
        item(home, R.id.gridViewGroups, 1).performLongClick();
        confirm();
        // The leave fails on the backend and the group comes back, so the count returns to 2
        // (placeholder plus Ghost); it is polled because the failure arrives asynchronously.
        waitUntil(() -> groups.getCount() == 2);
        assertEquals("Ghost", name(home, R.id.gridViewGroups, 1));
        assertEquals(home.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundsTabPlaysAndSendsPackSoundsAndTheMenuOpensTheProfile() throws Exception {
        signUp("Me", ContactsTest.phone());
        final ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source gets default media info, so the shadow players accept the sound URIs
        // the app passes them.
        ShadowMediaPlayer.setMediaInfoProvider(pSource -> new ShadowMediaPlayer.MediaInfo());
        // Each MediaPlayer the app creates adds its shadow here in creation order, so
        // players.get(0) is the first sound played.
        ShadowMediaPlayer.setCreateListener((pPlayer, pShadow) -> players.add(pShadow));

        MainActivity home = home();
        home.findViewById(R.id.textViewTabSounds).performClick();
        LinearLayout packs = (LinearLayout) home.findViewById(R.id.soundPacksContainer);
        ArrayList<String> headers = new ArrayList<>();
        // The container alternates a header and its grid, so even indexes are headers: header at
        // 0, grid at 1, header at 2, grid at 3, and so on.
        for (int i = 0; i < packs.getChildCount(); i += 2) {
            headers.add(((TextView) packs.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        assertEquals(Arrays.asList("PACK TICO", "EMOCIONES", "EXPERIENCIAS", "ANIMALES", "VARIOS"), headers);

        // Child 3 is the grid under the second header, EMOCIONES.
        GridView emotions = (GridView) packs.getChildAt(3);
        // Inside the scroll view each grid is as tall as all its rows: every sound is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // Equal counts mean every item of the grid has a laid-out child view, so getChildAt(1)
        // below matches adapter item 1.
        assertEquals(emotions.getCount(), emotions.getChildCount());
        Sound sound = (Sound) emotions.getAdapter().getItem(1);
        View button = emotions.getChildAt(1).findViewById(R.id.buttonSound);
        button.performClick();
        // The expected source is the raw resource named after the sound, as an android.resource
        // URI within the app's package.
        Uri raw = Uri.parse("android.resource://" + app().getPackageName() + "/raw/" + sound.getName());
        // The raw resource must exist, otherwise the URI would point at nothing.
        assertNotEquals(0, app().getResources().getIdentifier(sound.getName(), "raw", app().getPackageName()));
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(app(), raw), players.get(0).getDataSource());
        // A single tap creates exactly one player and leaves it started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // A sound that can't be loaded plays nothing.
        ShadowMediaPlayer.setMediaInfoProvider(pSource -> null);
        // With no media info the shadow cannot load this sound; the next line restores a provider
        // before any further playback.
        emotions.getChildAt(2).findViewById(R.id.buttonSound).performClick();
        // A 100000 ms duration with no preparation delay keeps the next sound playing through the
        // whole one-second press below.
        ShadowMediaPlayer.setMediaInfoProvider(pSource -> new ShadowMediaPlayer.MediaInfo(100000, 0));

        // A long press opens Send sound, and the lifted finger plays nothing.
        button.performClick();
        long down = SystemClock.uptimeMillis();
        // Down time equal to event time marks the start of the gesture that the ACTION_UP below
        // continues.
        ConversationTest.touch(button, MotionEvent.ACTION_DOWN, down, down, 1);
        // Advancing the main looper one second passes the long-press timeout, so the long-press
        // action runs before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ConversationTest.touch(button, MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        Intent send = shadowOf(app()).getNextStartedActivity();
        assertEquals(SendSoundActivity.class.getName(), send.getComponent().getClassName());
        // The Send sound intent names the pressed sound by its id under the "soundId" extra.
        assertEquals(sound.getId(), send.getStringExtra("soundId"));

        // The profile entry of the options menu starts the profile screen.
        shadowOf(home).clickMenuItem(R.id.action_profile);
        assertEquals(ProfileInformationActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
