/*
 * Exercises ConversationActivity as the home grid opens it, backed by the local stores and the
 * backend. friendConversation must run first: it signs up mMe, makes mFriend and stores
 * mConversationId, which receive and open then use. receive fills the message store, open builds
 * the screen and drains the main looper, and list, item, lastRow and page read its views back. The
 * tests cover the first-unread position and full reload, sending a sound from a pack, a failed
 * send and its resend, mute and the title link, a recording sent from RecordAudioActivity,
 * download and playback of a received audio, and sender names in a group.
 */
package com.pririnor.slangger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.pririnor.slangger.activities.ConversationActivity;
import com.pririnor.slangger.activities.ConversationInformationActivity;
import com.pririnor.slangger.activities.RecordAudioActivity;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.MessageInteractor;
import com.pririnor.slangger.interactors.SoundInteractor;
import com.pririnor.slangger.interactors.UserInteractor;
import com.pririnor.slangger.services.DownloadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * The conversation screen and recording, opened as the home grid opens it.
 */
public class ConversationTest extends AppTest {

    /**
     * The message type compared against both an outgoing audio message and its stored backend row.
     */
    private static final String AUDIO = "5EOICnyCVu";
    /**
     * A short byte payload written as the recording's file and compared byte for byte after upload
     * and after download.
     */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A'};

    /**
     * Set by friendConversation, or directly by the group test; receive and open read
     * mConversationId, so it must be set before they run.
     */
    private User mMe;
    private User mFriend;
    private String mConversationId;

    /**
     * '+5068' followed by seven random digits, from 1000000 to 9999999.
     */
    private static String phone() {
        return "+5068" + (1000000 + new Random().nextInt(9000000));
    }

    // A person on the backend, stored locally as ContactsActivity stores a friend.
    private static User friend(String pName) throws Exception {
        // The local user takes the backend person's id, name, phone and photo URL, so the person
        // must have a photo file.
        ParseObject person = backendUser(pName, phone());
        return UserInteractor.saveUser(app(), UserInteractor.createLocalUser(person.getObjectId(), pName, person.getString("phone"), person.getParseFile("photo").getUrl(), true, true), false);
    }

    /**
     * Calls the CreateChat cloud function with the users' ids and the name, and returns its
     * 'response' entry as the conversation id.
     */
    private static String createChat(String pName, User... pUsers) throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        for (User user : pUsers) {
            ids.add(user.getId());
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("pUsers", ids);
        params.put("pName", pName);
        return (String) ParseCloud.<HashMap<String, Object>>callFunction("CreateChat", params).get("response");
    }

    /**
     * Me and a friend; the conversation (made with CreateChat when pId is null) is stored with the
     * friend as its only user, as ContactsActivity stores it.
     */
    private void friendConversation(String pId) throws Exception {
        mMe = signUp("Me", phone());
        mFriend = friend("Friend");
        // When an id is given, CreateChat is skipped, so the stored conversation can be one the
        // backend lacks.
        mConversationId = pId != null ? pId : createChat("", mMe, mFriend);
        ConversationInteractor.saveConversation(app(), mConversationId, new ArrayList<>(Arrays.asList(mFriend)), "", null, false);
    }

    // pCount sound messages from pUser, oldest first, the first pRead of them read.
    private void receive(User pUser, int pCount, int pRead) throws Exception {
        // Ids run m0 to m(pCount-1), and the first pRead are read: with receive(f, 25, 20), m0 to
        // m19 are read and m20 to m24 are unread.
        for (int i = 0; i < pCount; i++) {
            MessageInteractor.saveMessage(app(), 0, "m" + i, mConversationId, pUser.getId(), "IofLNw3yrM", i < pRead, 1);
            // Two milliseconds between saves keep consecutive messages from sharing a millisecond,
            // which keeps them oldest first.
            Thread.sleep(2);
        }
    }

    // The conversation opened with the intent FriendsGridItemAdapter sends.
    private ActivityController<ConversationActivity> open() {
        Intent intent = new Intent(app(), ConversationActivity.class).putExtra("conversation", mConversationId);
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        // Drains the main looper so work posted during setup has run before the test reads any
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ListView list(Activity pActivity) {
        return pActivity.findViewById(R.id.conversation_list);
    }

    private static Message item(ListView pList, int pPosition) {
        // The adapter's items are Message objects.
        return (Message) pList.getAdapter().getItem(pPosition);
    }

    private static View lastRow(ListView pList) {
        // Idles first so the list has laid out. getChildAt counts visible children only, so the
        // last adapter position is shifted by the first visible one: a count of 20 with first
        // visible 15 gives child 4.
        shadowOf(Looper.getMainLooper()).idle();
        return pList.getChildAt(pList.getAdapter().getCount() - 1 - pList.getFirstVisiblePosition());
    }

    private static GridView page(ConversationActivity pActivity, int pPage) {
        // 'android:switcher:<pager id>:<page>' is the tag FragmentPagerAdapter gives each page's
        // fragment, and the GridView is that fragment's first child.
        return (GridView) ((ViewGroup) pActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pPage).getView()).getChildAt(0);
    }

    static void touch(View pView, int pAction, long pDown, long pTime, float pY) {
        // The event is at x 10 and the given y with no meta state; pDown is the gesture's start
        // time and pTime is this event's time.
        pView.dispatchTouchEvent(MotionEvent.obtain(pDown, pTime, pAction, 10, pY, 0));
    }

    @Test
    public void opensAtTheFirstUnreadMarksAllReadAndLoadsTheRest() throws Exception {
        friendConversation(null);
        // 25 messages: m0 to m19 read, m20 to m24 unread.
        receive(mFriend, 25, 20);
        ConversationActivity activity = open().get();
        ListView list = list(activity);

        // Opening shows the newest 20, m5 to m24.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("m5", item(list, 0).getId());
        assertEquals("m24", item(list, 19).getId());
        // Selection lands on m20, the first unread: its index 20 minus the 5 messages not shown
        // gives 15.
        assertEquals(15, list.getSelectedItemPosition());
        // Opening the screen marks everything read.
        assertEquals(0, ConversationInteractor.getUnreadMessages(app()));

        activity.findViewById(R.id.refresh_button).performClick();
        // Refresh loads the older five, so the list now starts at m0.
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("m0", item(list, 0).getId());
    }

    @Test
    public void longPressOnASoundOfAPackSendsIt() throws Exception {
        friendConversation(null);
        receive(mFriend, 3, 3);
        ConversationActivity activity = open().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        LinearLayout indicators = activity.findViewById(R.id.soundPackIndicatorsContainer);
        ArrayList<ArrayList<Sound>> packs = new ArrayList<>(SoundInteractor.getSoundPacks(app()).values());
        // One pager page and one indicator per sound pack.
        assertEquals(packs.size(), pager.getAdapter().getCount());
        assertEquals(packs.size(), indicators.getChildCount());

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < packs.size(); i++) {
            ImageView indicator = indicators.getChildAt(i).findViewById(R.id.imageViewSoundPackIndicator);
            // Only the current page's indicator uses the selected drawable.
            assertEquals(i == 2 ? R.drawable.sound_pack_selected : R.drawable.sound_pack_unselected, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }
        GridView grid = page(activity, 2);
        // Item 1 of page 2 is the sound sent below.
        Sound sound = (Sound) grid.getAdapter().getItem(1);
        // A sound that can't be loaded plays nothing (the first tap may only end an earlier long
        // press).
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        grid.getChildAt(0).findViewById(R.id.buttonSound).performClick();
        grid.getChildAt(0).findViewById(R.id.buttonSound).performClick();
        // The long press sends the sound.
        grid.getChildAt(1).findViewById(R.id.buttonSound).performLongClick();

        ListView list = list(activity);
        // Appended after the three received messages, at index 3, and still sending when first
        // read.
        final Message message = item(list, 3);
        assertEquals(sound.getId(), message.getSound().getId());
        assertEquals(Message.STATUS_SENDING, message.getStatus());
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the list selects the new message.
        assertEquals(3, list.getSelectedItemPosition());
        waitUntil(() -> message.getStatus() == Message.STATUS_SENT);
        // The stored backend message points at the same sound.
        assertEquals(sound.getId(), backend("GET", "classes/Message/" + message.getId(), null).getString("sound"));
    }

    @Test
    public void aFailedSendIsMarkedAndATapResendsIt() throws Exception {
        // A conversation the backend doesn't know yet: SendSound answers 1001.
        String id = "c" + Long.toString(System.nanoTime(), 36);
        // The id is 'c' plus nanoTime in base 36, so no backend conversation has it yet;
        // friendConversation stores it locally without calling CreateChat.
        friendConversation(id);
        ConversationActivity activity = open().get();
        // A long press on the first sound of the first pack sends it; the list was empty, so the
        // message is item 0.
        page(activity, 0).getChildAt(0).findViewById(R.id.buttonSound).performLongClick();
        ListView list = list(activity);
        final Message message = item(list, 0);
        waitUntil(() -> message.getStatus() == Message.STATUS_ERROR);
        // The status text in one's own message row shows the error string.
        TextView status = lastRow(list).findViewById(R.id.textViewDateMe);
        assertEquals(activity.getString(R.string.message_status_error), status.getText().toString());

        JSONArray members = new JSONArray();
        for (User user : new User[] {mMe, mFriend}) {
            members.put(new JSONObject().put("__type", "Pointer").put("className", "Person").put("objectId", user.getId()));
        }
        // Creates the conversation on the backend under the same objectId, with pointers to both
        // Person rows, so the resend can succeed.
        backend("POST", "classes/Conversation", new JSONObject().put("objectId", id).put("members", members).put("group", false));
        // Tapping the error status resends: the status goes back to sending, then to sent.
        status.performClick();
        assertEquals(Message.STATUS_SENDING, message.getStatus());
        waitUntil(() -> message.getStatus() == Message.STATUS_SENT);
        // The stored message points at the conversation created just above.
        assertEquals(id, backend("GET", "classes/Message/" + message.getId(), null).getJSONObject("conversation").get("objectId"));
    }

    @Test
    public void aFailedAudioWhoseRecordingIsGoneStaysFailedOnResend() throws Exception {
        friendConversation(null);
        // An audio message in error whose path points to a file that was never written.
        final Message message = MessageInteractor.saveAudioMessage(app(), 0, "", mConversationId, mMe.getId(), new File(app().getFilesDir(), "gone.m4a").getPath(), true, Message.STATUS_ERROR);
        ListView list = list(open().get());
        // Tapping its status leaves it in error rather than moving it to sending.
        lastRow(list).findViewById(R.id.textViewDateMe).performClick();
        assertEquals(Message.STATUS_ERROR, message.getStatus());
    }

    @Test
    public void muteTogglesTheFlagAndIconAndTheTitleOpensTheInformation() throws Exception {
        friendConversation(null);
        ConversationActivity activity = open().get();
        ActionMenuItemView mute = activity.findViewById(R.id.action_mute);
        // Each tap flips the stored muted flag, and the first one also sets the icon to the muted
        // drawable.
        mute.performClick();
        assertTrue(ConversationInteractor.getConversation(app(), mConversationId).getMuted());
        assertEquals(R.drawable.mute_on, shadowOf(mute.getItemData().getIcon()).getCreatedFromResId());
        mute.performClick();
        assertFalse(ConversationInteractor.getConversation(app(), mConversationId).getMuted());

        // The title in the action bar's custom view opens the information screen for this
        // conversation.
        activity.getSupportActionBar().getCustomView().findViewById(android.R.id.title).performClick();
        Intent info = shadowOf(app()).getNextStartedActivity();
        assertEquals(ConversationInformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(mConversationId, info.getStringExtra("conversation"));
    }

    @Test
    public void aRecordingFlungUpIsUploadedAndSent() throws Exception {
        friendConversation(null);
        ActivityController<ConversationActivity> controller = open();
        ConversationActivity activity = controller.get();
        View button = activity.findViewById(R.id.imageButtonRecord);
        long down = SystemClock.uptimeMillis();
        // Touching down on the record button starts RecordAudioActivity for a result; pause stands
        // for the conversation screen going to the background while it runs.
        touch(button, MotionEvent.ACTION_DOWN, down, down, 10);
        ShadowActivity.IntentForResult recording = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecordAudioActivity.class.getName(), recording.intent.getComponent().getClassName());
        controller.pause();

        final RecordAudioActivity record = Robolectric.buildActivity(RecordAudioActivity.class, recording.intent).setup().get();
        // Lets about 1.2 seconds of wall time pass while recording.
        final long end = System.currentTimeMillis() + 1200;
        waitUntil(() -> System.currentTimeMillis() > end);
        // Lifts the press that began on the conversation's button, reusing its down time.
        touch(button, MotionEvent.ACTION_UP, down, down, 10);
        final View send = record.findViewById(R.id.imageViewSend);
        // Waits for the send view to show before making the gesture.
        waitUntil(() -> send.getVisibility() == View.VISIBLE);
        View recordButton = record.findViewById(R.id.imageButtonRecord);
        down = SystemClock.uptimeMillis();
        // An upward drag on the recorder's button: y goes 500, then 300, then 100 over 100 ms, a
        // move of 400 px.
        touch(recordButton, MotionEvent.ACTION_DOWN, down, down, 500);
        touch(recordButton, MotionEvent.ACTION_MOVE, down, down + 50, 300);
        touch(recordButton, MotionEvent.ACTION_UP, down, down + 100, 100);
        // Idles one second of looper time so delayed work after the gesture runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(record.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
        Intent result = shadowOf(record).getResultIntent();
        // The result carries the recording path under 'fileURI'.
        String path = result.getStringExtra("fileURI");
        // Robolectric's MediaRecorder writes nothing: the clip is put where it records to.
        Files.write(new File(path).toPath(), CLIP);

        // Delivers the result as the recorder would and resumes the screen, which adds the audio
        // message at the end of the list.
        shadowOf(activity).receiveResult(recording.intent, Activity.RESULT_OK, result);
        controller.resume();
        ListView list = list(activity);
        final Message message = item(list, list.getAdapter().getCount() - 1);
        // The message's type and path match the recording.
        assertEquals(AUDIO, message.getType());
        assertEquals(path, message.getPath());
        waitUntil(() -> message.getStatus() == Message.STATUS_SENT);
        JSONObject stored = backend("GET", "classes/Message/" + message.getId(), null);
        assertEquals(AUDIO, stored.getString("type"));
        // The uploaded file, fetched from its URL, holds exactly the written bytes.
        try (InputStream in = new URL(stored.getJSONObject("audio").getString("url")).openStream()) {
            assertTrue(Arrays.equals(CLIP, in.readAllBytes()));
        }
    }

    @Test
    public void aReceivedAudioIsDownloadedAndPlayedOnTap() throws Exception {
        friendConversation(null);
        // Uploads the payload so the received message can carry the file's URL.
        ParseFile file = new ParseFile("received.m4a", CLIP);
        file.save();
        // As SlanggerMessageBroadcastReceiver stores a received audio message.
        MessageInteractor.saveAudioMessage(app(), 0, "a" + System.nanoTime(), mConversationId, mFriend.getId(), "JFqkyy7Ds7", file.getUrl(), true, false, 1);
        // Keeps the sound message later than the audio, so the audio is item 0 and the sound is
        // item 1.
        Thread.sleep(2);
        receive(mFriend, 1, 1);
        ListView list = list(open().get());
        Message message = item(list, 0);
        final ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player reports a 100000 ms clip with no preparation delay, and players records
        // each shadow in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        shadowOf(Looper.getMainLooper()).idle();
        // Tapping an audio that isn't downloaded yet starts DownloadService.
        list.getChildAt(0).findViewById(R.id.imageViewSound).performClick();
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // A sound tapped meanwhile plays to its end before the download is done.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewSound).performClick();
        // players.get(0) is the sound's player, which is ended here.
        players.get(0).invokeCompletionListener();
        // Runs the download synchronously from the queued intent.
        Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The audio is marked downloaded, its file holds the payload, and a second player was made
        // for the downloaded path and started.
        assertTrue(message.getDownload());
        assertTrue(Arrays.equals(CLIP, Files.readAllBytes(new File(message.getPath()).toPath())));
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(message.getPath()), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        // An audio that can't be opened plays nothing, and the next tap plays it again.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // This tap fails to open the audio.
        list.getChildAt(0).findViewById(R.id.imageViewSound).performClick();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        list.getChildAt(0).findViewById(R.id.imageViewSound).performClick();
        // The newest player is started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    @Test
    public void aGroupShowsTheSendersNames() throws Exception {
        mMe = signUp("Me", phone());
        User ana = friend("Ana");
        User bea = friend("Bea");
        mConversationId = createChat("Team", mMe, ana, bea);
        // As CreateGroupActivity stores a group: the members without me.
        ConversationInteractor.saveConversation(app(), mConversationId, new ArrayList<>(Arrays.asList(ana, bea)), "Team", null, true);
        // One message each, with Ana's first.
        receive(ana, 1, 1);
        receive(bea, 1, 1);
        ListView list = list(open().get());
        shadowOf(Looper.getMainLooper()).idle();
        // Each visible child's adapter position is i plus the first visible one; position 0 is
        // Ana's message, the other Bea's, and every row shows its sender's name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textViewName);
            assertEquals(View.VISIBLE, name.getVisibility());
            assertEquals(i + list.getFirstVisiblePosition() == 0 ? "Ana" : "Bea", name.getText().toString());
        }
    }
}
