/*
 * Checks MainActivity's routing and the static screen flags kept by SlanggerApplication. Without a
 * saved user the home screen finishes and opens the tutorial; with one it stays open. The flags
 * are followed as screens resume and pause, and as the record button is pressed and released.
 */
package com.pririnor.slangger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.pririnor.slangger.activities.ConversationActivity;
import com.pririnor.slangger.activities.MainActivity;
import com.pririnor.slangger.activities.RecordAudioActivity;
import com.pririnor.slangger.activities.TutorialActivity;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.UserInteractor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

public class StartTest extends AppTest {

    @Test
    public void newUserIsSentToTheTutorial() {
        // No user is saved, so MainActivity finishes right away and starts the tutorial.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(TutorialActivity.class, next).setup();
    }

    @Test
    public void signedUpUserStaysHomeAndTheFlagsFollowTheScreens() {
        // The own user is saved with an area code, which StorageTest reads back as the country
        // code. The friend is then saved and put into conversation c-ana.
        UserInteractor.saveUser(app(), UserInteractor.createLocalUser("me", "Me", "+50680000000", "", false, true), true, "+506");
        User ana = UserInteractor.saveUser(app(), UserInteractor.createLocalUser("ana", "Ana", "+50681111111", "", false, true), false);
        ConversationInteractor.saveConversation(app(), "c-ana", new ArrayList<>(Arrays.asList(ana)), "", null, false);

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(home.get().isFinishing());
        // After setup, both the app-visible flag and the home-visible flag are set.
        assertTrue(SlanggerApplication.isVisible() && SlanggerApplication.isHomeVisible());
        ((GridView) home.get().findViewById(R.id.gridViewFriends)).getChildAt(1).performClick();
        // Pausing the home screen clears both flags.
        home.pause();
        assertFalse(SlanggerApplication.isVisible() || SlanggerApplication.isHomeVisible());

        Intent open = shadowOf(app()).getNextStartedActivity();
        ActivityController<ConversationActivity> conversation = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        // The opened conversation sets its flag and records its id.
        assertTrue(SlanggerApplication.isConversationVisible());
        assertEquals("c-ana", SlanggerApplication.getConversationVisible());
        View record = conversation.get().findViewById(R.id.imageButtonRecord);
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state. A press
        // on the record button sets the recording flag and starts RecordAudioActivity, and the
        // release clears the flag.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(SlanggerApplication.getIsRecording());
        assertEquals(RecordAudioActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(SlanggerApplication.getIsRecording());
        conversation.pause();
        assertFalse(SlanggerApplication.isConversationVisible());
    }
}
