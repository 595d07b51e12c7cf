/*
 * Robolectric tests that deliver Parse pushes to the app as package-scoped broadcasts, then check
 * stored messages, notifications, launcher badge counts, sound playback, fetching of unknown
 * groups and opening of conversations. setUp marks the app, home and conversation screens as
 * paused and installs a media-info provider that records each played source in mPlayed. receive
 * builds an alert payload. push sends the payload and drains the main looper, so the receiver's
 * work has run when it returns. phone and addFriend are package-visible.
 */
package com.pririnor.slangger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.pririnor.slangger.activities.ConversationActivity;
import com.pririnor.slangger.activities.MainActivity;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.MessageInteractor;
import com.pririnor.slangger.interactors.UserInteractor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Message pushes reach SlanggerMessageBroadcastReceiver as Android delivers Parse's broadcasts.
 */
public class PushTest extends AppTest {

    /**
     * Backend id of the sound that the tests expect to be stored under the name risa.
     */
    private static final String RISA = "IofLNw3yrM";
    /**
     * Broadcast action whose badge_count extra badge() reads.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * JUnit makes a new instance per test, so this list starts empty in each one.
     */
    private final List<DataSource> mPlayed = new ArrayList<>();

    @Before
    public void setUp() {
        // Screens an earlier test left open do not count here.
        SlanggerApplication.appPaused();
        // Each screen is marked paused too, so a push is not treated as arriving on an open
        // screen.
        SlanggerApplication.homePaused();
        SlanggerApplication.conversationPaused();
        // Every source is recorded and given a 100 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(pSource -> {
            mPlayed.add(pSource);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    static String phone() {
        // "+5068" followed by seven digits from 1000000 to 9999999, for example +50681234567, so
        // separate sign-ups are unlikely to share a number.
        return "+5068" + (1000000 + new Random().nextInt(9000000));
    }

    /**
     * A friend added as the contacts screen adds one; returns the conversation id.
     */
    static String addFriend(User pMe, ParseObject pFriend) {
        // The friend is stored from the backend row; pFriend must have a photo, since its URL is
        // read without a null check.
        User friend = UserInteractor.saveUser(app(), UserInteractor.createLocalUser(pFriend.getObjectId(), pFriend.getString("name"), pFriend.getString("phone"), pFriend.getParseFile("photo").getUrl(), false, true), false);
        // The participant ids are the friend and me, but only the friend is stored as a user; the
        // empty name and false flag make it a friend chat.
        ConversationInteractor.saveConversation(app(), new ArrayList<>(Arrays.asList(friend.getId(), pMe.getId())), new ArrayList<>(Arrays.asList(friend)), "", null, false);
        // Index 1 is the first entry after the add-friend placeholder, which the callers take to
        // be the conversation just saved.
        return ConversationInteractor.getConversations(app()).get(1).getId();
    }

    private static void push(String pAction, JSONObject pData) {
        // Restricting to the app's package delivers the broadcast to the app's receivers, with the
        // payload as a JSON string under "com.parse.Data".
        app().sendBroadcast(new Intent(pAction).setPackage(app().getPackageName()).putExtra("com.parse.Data", pData.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void receive(String pUser, String pConversation, String pSound, String pMessage, String pAudio) throws Exception {
        JSONObject alert = new JSONObject().put("sound", pSound).put("user", pUser).put("conversation", pConversation).put("message", pMessage)
                .put("type", pAudio == null ? "IHgSnYJ54r" : "5EOICnyCVu").putOpt("audio", pAudio);
        push("com.parse.push.intent.RECEIVE", new JSONObject().put("alert", alert));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification pNotification) {
        return String.valueOf(pNotification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static List<Message> messages(String pConversation) {
        return MessageInteractor.getMessagesFromTo(app(), pConversation, 0, 100);
    }

    private static int badge() {
        // Returns the badge_count of the last badge broadcast sent, or -1 if there was none.
        int count = -1;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (BADGE.equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void friendMessagesAreStoredNotifiedAndOpenTheConversation() throws Exception {
        // A launcher that takes badge counts.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        // Registers a receiver for the badge action, so there is a launcher to receive badge
        // broadcasts.
        shadowOf(app().getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
        User me = signUp("Me", phone());
        ParseObject ana = backendUser("Ana", phone());
        String chat = addFriend(me, ana);

        // A plain sound message from a friend who is already stored.
        receive(ana.getObjectId(), chat, RISA, "m1", null);
        Message message = messages(chat).get(0);
        assertEquals("m1", message.getId());
        assertEquals("risa", message.getSound().getName());
        // No conversation screen is open, so the message is stored unread.
        assertFalse(message.getRead());
        assertEquals(1, notifications().size());
        // The notification is tagged with my user id and has id 0.
        Notification notification = notifications().getNotification(me.getId(), 0);
        assertEquals("Ana te ha enviado un mensaje", text(notification));
        assertNotNull(notification.largeIcon);
        // The notification sound is the received sound's raw resource.
        assertEquals("android.resource://com.pririnor.slangger/raw/risa", notification.sound.toString());
        assertEquals(1, badge());

        String audio = BACKEND + "files/slangger/clip.3gp";
        // A second message, carrying an audio URL, in the same chat.
        receive(ana.getObjectId(), chat, "JFqkyy7Ds7", "m2", audio);
        message = messages(chat).get(0);
        assertEquals(audio, message.getPath());
        // An audio message is stored with its URL as the path and download false.
        assertFalse(message.getDownload());
        assertEquals("5EOICnyCVu", message.getType());
        assertEquals(1, notifications().size());
        notification = notifications().getNotification(me.getId(), 0);
        // The same tag and id replace the first notification, now counting 2 messages.
        assertEquals("Tienes 2 mensajes nuevos", text(notification));
        assertEquals(2, badge());

        // Tapping the notification sends its OPEN broadcast, which opens the conversation.
        notification.contentIntent.send();
        // The content intent sends the OPEN broadcast; idling delivers it and the activity start
        // that follows.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(chat, next.getStringExtra("conversation"));
    }

    @Test
    public void unknownGroupIsFetchedAndHomeRefreshed() throws Exception {
        User me = signUp("Me", phone());
        ParseObject ana = backendUser("Ana", phone());
        // Bob has no photo: he is stored without an image URL.
        String bob = backendUserWithoutPhoto("Bob", phone());
        HashMap<String, Object> params = new HashMap<>();
        params.put("pUsers", Arrays.asList(me.getId(), ana.getObjectId(), bob));
        params.put("pName", "Banda");
        // Created only on the backend, so the app does not yet know this group.
        String group = (String) ParseCloud.<HashMap<String, Object>>callFunction("CreateChat", params).get("response");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ListAdapter groups = ((AbsListView) home.get().findViewById(R.id.gridViewGroups)).getAdapter();
        // The group count before the push, taken from the home screen that stays open.
        int shown = groups.getCount();

        // A message in the unknown group makes the app fetch the group and its members.
        receive(ana.getObjectId(), group, RISA, "m1", null);
        Conversation conversation = ConversationInteractor.getConversation(app(), group);
        assertTrue(conversation.isGroup());
        assertEquals("Banda", conversation.getName());
        // The backend group has three members, but two users are stored with it.
        assertEquals(2, conversation.getUsers().size());
        assertEquals("Bob", UserInteractor.getUser(app(), bob).getName());
        assertNull(UserInteractor.getUser(app(), bob).getImageURL());
        assertEquals(1, messages(group).size());
        assertEquals("Ana @Banda: te ha enviado un mensaje", text(notifications().getAllNotifications().get(0)));
        // The open home screen lists the fetched group without being rebuilt.
        assertEquals(shown + 1, groups.getCount());

        // A conversation the backend can't give is not stored, nor is its message.
        receive(ana.getObjectId(), "gone" + System.nanoTime(), RISA, "m2", null);
        // Still one notification: the unavailable conversation added none, and the group grid is
        // unchanged.
        assertEquals(1, notifications().size());
        assertEquals(shown + 1, groups.getCount());
    }

    @Test
    public void openConversationGetsTheMessageLiveAndMutedOneStaysSilent() throws Exception {
        User me = signUp("Me", phone());
        ParseObject ana = backendUser("Ana", phone());
        String chat = addFriend(me, ana);
        // The conversation screen is open and resumed on this chat.
        ActivityController<ConversationActivity> screen = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(app(), ConversationActivity.class).putExtra("conversation", chat)).setup();

        receive(ana.getObjectId(), chat, RISA, "m1", null);
        Message message = messages(chat).get(0);
        // A message for the conversation on screen is stored as read.
        assertTrue(message.getRead());
        ListAdapter list = ((AbsListView) screen.get().findViewById(R.id.conversation_list)).getAdapter();
        // The new message is the last item in the screen's list.
        assertEquals(message.getLocalId(), ((Message) list.getItem(list.getCount() - 1)).getLocalId());
        assertTrue(mPlayed.contains(DataSource.toDataSource("android.resource://com.pririnor.slangger/raw/risa")));
        // The message played its sound and raised no notification.
        assertEquals(0, notifications().size());

        // Tapping an older notification of the conversation on screen does not open it again.
        JSONObject alert = new JSONObject().put("conversation", chat);
        // An OPEN push whose alertData names the chat that is already on screen.
        push("com.parse.push.intent.OPEN", new JSONObject().put("alert", "Ana").put("alertData", alert));
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertTrue(next == null || !ConversationActivity.class.getName().equals(next.getComponent().getClassName()));

        // Once paused and stopped, the screen no longer counts as open.
        screen.pause().stop();
        ConversationInteractor.toggleMutedConversation(app(), ConversationInteractor.getConversation(app(), chat));
        receive(ana.getObjectId(), chat, RISA, "m2", null);
        assertEquals(2, messages(chat).size());
        // The newest message is stored unread, since the screen is closed.
        assertFalse(messages(chat).get(0).getRead());
        // Muting suppresses the notification for a message that would otherwise raise one.
        assertEquals(0, notifications().size());
    }
}
