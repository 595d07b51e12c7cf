/*
 * Drives the conversation screen against the local backend: it signs a user up, makes a friend
 * chat, then plays, sends and mutes. It polls the backend's AnalyticsEvent class until each event
 * appears and checks the sound and conversation dimensions they carry. InstalledApp grants the
 * network-state permission before the application starts, and event reads back one event's
 * dimensions.
 */
package com.pririnor.slangger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.pririnor.slangger.activities.ConversationActivity;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.entities.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URLEncoder;

/**
 * The events the screens send reach the backend with their dimensions.
 */
@Config(application = AnalyticsTest.InstalledApp.class)
public class AnalyticsTest extends AppTest {

    /**
     * Android grants the manifest's ACCESS_NETWORK_STATE at install, before the app starts;
     * Robolectric does not, and without it Parse.initialize leaves its event queue stopped.
     */
    public static class InstalledApp extends SlanggerApplication {
        @Override
        public void onCreate() {
            // Granted before super.onCreate, since the application's start is where the permission
            // is checked.
            shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
            super.onCreate();
        }
    }

    /**
     * Returns the dimensions of the first stored event with this name whose dimensions.user
     * matches, or null while none has arrived; the where clause is JSON, URL-encoded into the
     * query string.
     */
    private static JSONObject event(String pName, String pUser) throws Exception {
        String where = new JSONObject().put("name", pName).put("dimensions.user", pUser).toString();
        JSONArray results = backend("GET", "classes/AnalyticsEvent?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
        return results.length() == 0 ? null : results.getJSONObject(0).getJSONObject("dimensions");
    }

    @Test
    public void conversationScreenEventsReachTheBackend() throws Exception {
        // Every media source reports a 100 ms duration and no preparation delay, so playback can
        // run under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(pSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        User me = signUp("Me", PushTest.phone());
        // chat is the conversation id, given to the screen as its "conversation" extra and
        // expected back as the conversation dimension.
        String chat = PushTest.addFriend(me, backendUser("Ana", PushTest.phone()));
        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(app(), ConversationActivity.class).putExtra("conversation", chat)).setup().get();
        View button = screen.findViewById(R.id.buttonSound);
        // Climbs parents from the sound button to the first AdapterView holding it, so the
        // expected sound id comes from the grid's own item.
        View grid = button;
        while (!(grid instanceof AdapterView)) {
            grid = (View) grid.getParent();
        }
        String sound = ((Sound) ((AdapterView<?>) grid).getItemAtPosition(((AdapterView<?>) grid).getPositionForView(button))).getId();

        // The click, the long click and the mute menu item are expected to produce the PlaySound,
        // SendSound and MuteConversation events checked below.
        button.performClick();
        button.performLongClick();
        shadowOf(screen).clickMenuItem(R.id.action_mute);
        String user = me.getId();
        // Events reach the backend asynchronously, so all three are polled for before any
        // dimension is read; each event call is a separate backend query.
        waitUntil(() -> event("PlaySound", user) != null && event("SendSound", user) != null && event("MuteConversation", user) != null);
        assertEquals(sound, event("PlaySound", user).getString("sound"));
        JSONObject sent = event("SendSound", user);
        assertEquals(sound, sent.getString("sound"));
        assertEquals(chat, sent.getString("conversation"));
        assertEquals(chat, event("MuteConversation", user).getString("conversation"));
    }
}
