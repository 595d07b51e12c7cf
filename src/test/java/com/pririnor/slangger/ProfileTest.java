/*
 * Robolectric test, run in native graphics mode, that goes from the home menu to the profile
 * screen, where an empty name is rejected and a new name and picked photo are then saved and
 * checked both locally and in the backend's Person row.
 */
package com.pririnor.slangger;

import static com.pririnor.slangger.GroupTest.assertToast;
import static com.pririnor.slangger.GroupTest.clickOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.pririnor.slangger.activities.MainActivity;
import com.pririnor.slangger.activities.ProfileInformationActivity;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.interactors.UserInteractor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    @Test
    public void homeMenuOpensProfileWhereTheNameChangesThroughSaveUser() throws Exception {
        User me = signUp("Me", GroupTest.phone());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        // Builds the profile screen from the intent the menu click queued, so it starts exactly as
        // the app asked.
        ProfileInformationActivity profile = Robolectric.buildActivity(ProfileInformationActivity.class,
                GroupTest.nextStarted()).setup().get();
        EditText name = profile.findViewById(R.id.editTextName);
        assertEquals("Me", name.getText().toString());

        name.setText("");
        clickOk(profile);
        // An empty name shows the invalid-name toast, and the screen stays open.
        assertToast(R.string.invalid_name);
        assertFalse(profile.isFinishing());
        name.setText("Renamed");
        // Picks a photo through the screen's pick button using the AppTest helper.
        pickPhoto(profile, R.id.imageButtonPickPhoto);
        clickOk(profile);
        // Saving finishes the screen only after the backend work, so the test polls until it is
        // finishing.
        waitUntil(profile::isFinishing);
        assertEquals("Renamed", UserInteractor.getMyUser(app()).getName());
        JSONObject person = backend("GET", "classes/Person/" + me.getId(), null);
        assertEquals("Renamed", person.getString("name"));
        // The photo stored on the Person row must be the picked one.
        assertPickedPhotoStored(person.getJSONObject("photo").getString("url"));
    }
}
