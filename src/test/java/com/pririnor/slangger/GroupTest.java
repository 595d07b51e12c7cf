/*
 * Covers group creation from the home grid and the information screen for friends and groups,
 * checked against the backend and the local stores. friend and group set up people and chats the
 * way contacts and group creation store them, and createChat calls the CreateChat cloud function.
 * nextStarted waits for and takes the next started activity, rowTexts reads a list's first row
 * under its header, and assertToast checks the latest toast; ContactsTest uses createChat and
 * assertToast too. The tests check the validation toasts, the intents each screen starts, and that
 * the local and backend copies agree on names, member counts and images.
 */
package com.pririnor.slangger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseTestReset;
import com.pririnor.slangger.activities.ConversationActivity;
import com.pririnor.slangger.activities.ConversationInformationActivity;
import com.pririnor.slangger.activities.CreateGroupActivity;
import com.pririnor.slangger.activities.MainActivity;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.UserInteractor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * Every test in this class runs with Robolectric's native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupTest extends AppTest {

    static String phone() {
        return "+5068" + (1000000 + new Random().nextInt(9000000));
    }

    /** A friend as contacts adds one: a person, the CreateChat friend chat, both stored locally. */
    static Conversation friend(User pMe, String pName) throws Exception {
        ParseObject person = backendUser(pName, phone());
        // The friend chat is made by CreateChat with a null name and stored with the friend as its
        // one user.
        String id = createChat(null, pMe.getId(), person.getObjectId());
        User user = UserInteractor.saveUser(app(), UserInteractor.createLocalUser(person.getObjectId(), pName,
                person.getString("phone"), person.getParseFile("photo").getUrl(), false, true), false);
        ConversationInteractor.saveConversation(app(), id, new ArrayList<>(Arrays.asList(user)), "", null, false);
        // Read back from the local store, so callers get what was saved.
        return ConversationInteractor.getConversation(app(), id);
    }

    /** A group of these users on the backend and locally. */
    static String group(String pName, User... pUsers) throws Exception {
        // The ids follow pUsers' order. Locally, every user in pUsers is stored as a member, so
        // passing oneself stores oneself too.
        String[] ids = new String[pUsers.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = pUsers[i].getId();
        }
        String id = createChat(pName, ids);
        ConversationInteractor.saveConversation(app(), id, new ArrayList<>(Arrays.asList(pUsers)), pName, null, true);
        return id;
    }

    static String createChat(String pName, String... pIds) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pUsers", Arrays.asList(pIds));
        params.put("pName", pName);
        HashMap<String, Object> result = ParseCloud.callFunction("CreateChat", params);
        // The function returns a map whose 'response' entry is the new conversation's id.
        return (String) result.get("response");
    }

    static void clickOk(Activity pActivity) {
        pActivity.findViewById(R.id.buttonMenuOk).performClick();
    }

    static Intent nextStarted() throws Exception {
        // The one-slot array lets the lambda keep the intent it took. getNextStartedActivity
        // removes it from the queue, so each call returns a different intent.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Name and sub-detail of a list's first row under its header. */
    static TextView[] rowTexts(ListView pList) {
        // Position 0 is the header, so 1 is the first data row, built fresh with nothing to
        // recycle.
        View row = pList.getAdapter().getView(1, null, pList);
        return new TextView[] {row.findViewById(R.id.textViewName), row.findViewById(R.id.textViewSubDetail)};
    }

    static void assertToast(int pString) {
        assertEquals(app().getString(pString), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createGroupFromHomeNeedsNameAndTwoFriendsThenOpensIt() throws Exception {
        User me = signUp("Me", phone());
        friend(me, "Ana");
        friend(me, "Bea");
        GridView groups = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.gridViewGroups);
        // The first cell of the groups grid starts group creation.
        groups.getAdapter().getView(0, null, groups).performClick();
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, nextStarted()).setup().get();
        ListView friends = create.findViewById(R.id.contactsList);
        EditText name = create.findViewById(R.id.editTextName);

        friends.performItemClick(null, 1, 0);
        friends.performItemClick(null, 2, 0);
        // Two friends are picked, but a name of only spaces counts as missing.
        name.setText("  ");
        clickOk(create);
        assertToast(R.string.missing_group_data);
        String groupName = "Band " + phone();
        name.setText(groupName);
        // Tapping the second friend again unpicks them; one friend is too few, and the screen
        // stays open.
        friends.performItemClick(null, 2, 0);
        clickOk(create);
        assertToast(R.string.min_group_data);
        assertFalse(create.isFinishing());

        // Picks the second friend again and sets a photo.
        friends.performItemClick(null, 2, 0);
        pickPhoto(create, R.id.imageButtonPickPhoto);
        clickOk(create);
        waitUntil(create::isFinishing);
        Intent open = nextStarted();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        String id = open.getStringExtra("conversation");
        Conversation local = ConversationInteractor.getConversation(app(), id);
        assertTrue(local.isGroup());
        assertEquals(groupName, local.getName());
        // The local group lists the two friends, while the backend counts three members, oneself
        // included.
        assertEquals(2, local.getUsers().size());
        JSONObject remote = backend("GET", "classes/Conversation/" + id, null);
        assertTrue(remote.getBoolean("group"));
        assertEquals(groupName, remote.getString("name"));
        assertEquals(3, remote.getJSONArray("members").length());
        // Both copies hold the same image URL, and that image holds the picked photo.
        assertEquals(remote.getJSONObject("image").getString("url"), local.getImageURL());
        assertPickedPhotoStored(local.getImageURL());
        // The started intent opens the new group.
        Robolectric.buildActivity(ConversationActivity.class, open).setup();
    }

    @Test
    public void aGroupPhotoThatCantBeUploadedIsReportedAndTheScreenStays() throws Exception {
        User me = signUp("Me", phone());
        String band = group("Band", friend(me, "Ana").getUsers().get(0), me);
        ConversationInformationActivity info = Robolectric.buildActivity(ConversationInformationActivity.class,
                new Intent(app(), ConversationInformationActivity.class).putExtra("conversation", band)
                        .putExtra("fromConversation", true)).setup().get();
        // A cropped image that can't be read is reported.
        shadowOf(info).receiveResult(requestCrop(info).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "gone.png"))));
        // A crop result pointing at a file that doesn't exist is reported as an unknown error.
        assertToast(R.string.unknown_error);
        pickPhoto(info, R.id.imageButtonPhoto);
        // From here on, file uploads fail.
        ParseTestReset.failFileUploads(app());
        clickOk(info);
        // Once loading ends, the failure shows as no connection and the screen stays open for
        // another try.
        waitUntil(() -> info.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertToast(R.string.no_internet_connection);
        assertFalse(info.isFinishing());
    }

    @Test
    public void friendInfoShowsGroupsInCommonAndCallsThePhone() throws Exception {
        User me = signUp("Me", phone());
        Conversation chat = friend(me, "Ana");
        User ana = chat.getUsers().get(0);
        // Oneself among the members: the group's sub-detail and participants leave oneself out.
        String band = group("Band", ana, friend(me, "Bea").getUsers().get(0), me);
        ConversationInformationActivity info = Robolectric.buildActivity(ConversationInformationActivity.class,
                new Intent(app(), ConversationInformationActivity.class).putExtra("conversation", chat.getId())
                        .putExtra("fromConversation", true)).setup().get();
        // A one-to-one chat's information shows the friend's name.
        assertEquals("Ana", ((TextView) info.findViewById(R.id.editTextName)).getText().toString());

        ListView groups = info.findViewById(R.id.listViewGroupsInformation);
        // The header plus the one group both share.
        assertEquals(2, groups.getAdapter().getCount());
        TextView[] row = rowTexts(groups);
        assertEquals("Band", row[0].getText().toString());
        // The sub-detail lists the other members, leaving oneself out.
        assertEquals("Ana, Bea", row[1].getText().toString());
        // Tapping the group opens it.
        groups.performItemClick(null, 1, 0);
        assertEquals(band, nextStarted().getStringExtra("conversation"));

        ListView phone = info.findViewById(R.id.listViewPhoneInformation);
        // The phone row starts a direct call to the friend's number.
        phone.getAdapter().getView(1, null, phone).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ana.getPhone(), call.getDataString());
    }

    @Test
    public void groupInfoAddsFriendsRenamesAndSetsAPhotoThroughUpdateGroupInfo() throws Exception {
        User me = signUp("Me", phone());
        User ana = friend(me, "Ana").getUsers().get(0);
        User bea = friend(me, "Bea").getUsers().get(0);
        String band = group("Band", ana, me);
        ConversationInformationActivity info = Robolectric.buildActivity(ConversationInformationActivity.class,
                new Intent(app(), ConversationInformationActivity.class).putExtra("conversation", band)
                        .putExtra("fromConversation", true)).setup().get();

        ListView participants = info.findViewById(R.id.listViewGroupsInformation);
        // The header plus Ana, since oneself is left out of the participants.
        assertEquals(2, participants.getAdapter().getCount());
        participants.performItemClick(null, 1, 0);
        // A participant's row opens with that user's id under 'user'.
        assertEquals(ana.getId(), nextStarted().getStringExtra("user"));
        ListView friends = info.findViewById(R.id.listViewPhoneInformation);
        // The header plus one friend not yet in the group; tapping that row adds Bea.
        assertEquals(2, friends.getAdapter().getCount());
        friends.performItemClick(null, 1, 0);

        EditText name = info.findViewById(R.id.editTextName);
        // A blank name is refused and the screen stays open.
        name.setText(" ");
        clickOk(info);
        assertToast(R.string.missing_group_data);
        assertFalse(info.isFinishing());
        name.setText("Band 2");
        pickPhoto(info, R.id.imageButtonPhoto);
        clickOk(info);
        waitUntil(info::isFinishing);
        // Saving finishes the screen and reopens the group.
        assertEquals(band, nextStarted().getStringExtra("conversation"));
        Conversation local = ConversationInteractor.getConversation(app(), band);
        assertEquals("Band 2", local.getName());
        assertTrue(local.getUsers().contains(bea));
        JSONObject remote = backend("GET", "classes/Conversation/" + band, null);
        assertEquals("Band 2", remote.getString("name"));
        // Three members now: Ana, oneself and Bea.
        assertEquals(3, remote.getJSONArray("members").length());
        assertEquals(remote.getJSONObject("image").getString("url"), local.getImageURL());
        assertPickedPhotoStored(local.getImageURL());
    }
}
