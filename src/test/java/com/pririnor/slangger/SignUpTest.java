/*
 * Walks the sign-up screens in Robolectric: tutorial, phone number, code check, profile and
 * welcome. Each step checks the extras one screen hands to the next, and the full run also checks
 * the Person record stored on the backend. The next and start helpers pop the app's queue of
 * started activities in order, so every screen a step starts has to be consumed before the
 * following check. sendCode and pressOk poll until the screen's background request has ended, and
 * each returns the screen it started, or null. The shorter tests cover the refusal paths: a short
 * or invalid number, a wrong or replaced code, and a missing name.
 */
package com.pririnor.slangger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririnor.slangger.activities.ContactsActivity;
import com.pririnor.slangger.activities.FillPhoneInformationActivity;
import com.pririnor.slangger.activities.FillProfileInformationActivity;
import com.pririnor.slangger.activities.MainActivity;
import com.pririnor.slangger.activities.TutorialActivity;
import com.pririnor.slangger.activities.ValidatePhoneActivity;
import com.pririnor.slangger.activities.WelcomeActivity;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.interactors.UserInteractor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest extends AppTest {

    /**
     * Kept in pager order: entry i must be the only selected indicator while page i is shown.
     */
    private static final int[] INDICATORS = {R.id.imageViewSectionIndicator1, R.id.imageViewSectionIndicator2,
            R.id.imageViewSectionIndicator3, R.id.imageViewSectionIndicator4};

    @Test
    public void newUserSignsUpFromTheStart() throws Exception {
        // The SIM country set here is what the phone screen later uses to preselect Costa Rica and
        // +506.
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("cr");
        Robolectric.buildActivity(MainActivity.class).setup();
        TutorialActivity tutorial = start(TutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        View ok = tutorial.findViewById(R.id.buttonOK);
        // The steps visit each page and then go back from 3 to 2 and forward again, so the
        // indicators and OK are checked in both directions.
        for (int step : new int[] {0, 1, 2, 3, 2, 3}) {
            pager.setCurrentItem(step);
            for (int i = 0; i < INDICATORS.length; i++) {
                ImageView indicator = tutorial.findViewById(INDICATORS[i]);
                assertEquals(i == step ? R.drawable.step_selected : R.drawable.step_unselected,
                        shadowOf(indicator.getDrawable()).getCreatedFromResId());
            }
            // OK is visible only on the last page, index 3.
            assertEquals(step == 3, ok.getVisibility() == View.VISIBLE);
        }
        ok.performClick();

        FillPhoneInformationActivity phone = start(FillPhoneInformationActivity.class);
        Spinner countries = phone.findViewById(R.id.spinnerCountry);
        // The spinner has one entry for each entry in countries.json.
        assertEquals(countries().length(), countries.getCount());
        assertEquals("Costa Rica", countries.getSelectedItem());
        assertEquals("+506", ((EditText) phone.findViewById(R.id.editTextAreaCode)).getText().toString());
        // The local number is "8" followed by seven digits from 1000000 to 9999999. A nextInt
        // result of 234 gives "81000234". Being random, the number signs up a fresh phone on each
        // run.
        String local = "8" + (1000000 + new Random().nextInt(9000000));
        Intent codeScreen = sendCode(phone, local);
        assertEquals(ValidatePhoneActivity.class.getName(), codeScreen.getComponent().getClassName());
        // formatPhone joins the area code and the local number, and countryCode carries the
        // upper-case ISO code.
        assertEquals("+506" + local, codeScreen.getStringExtra("formatPhone"));
        assertEquals("CR", codeScreen.getStringExtra("countryCode"));

        ValidatePhoneActivity validate = Robolectric.buildActivity(ValidatePhoneActivity.class, codeScreen).setup().get();
        // The code travels as an extra of the intent, which lets the test type the right one.
        enterCode(validate, codeScreen.getStringExtra("code"));
        FillProfileInformationActivity profile = start(FillProfileInformationActivity.class);

        pickPhoto(profile, R.id.imageButtonPickPhoto);

        String name = "Ana " + local;
        ((EditText) profile.findViewById(R.id.editTextName)).setText(name);
        Intent welcome = pressOk(profile);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // This looks up the Person whose phone matches by sending a URL-encoded where filter, then
        // takes the first result.
        JSONObject person = backend("GET", "classes/Person?where="
                + URLEncoder.encode("{\"phone\":\"+506" + local + "\"}", "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0);
        assertEquals(name, person.getString("name"));
        assertEquals("CR", person.getString("countryCode"));
        // The stored photo's file name ends with the phone digits without "+", followed by ".png".
        assertTrue(person.getJSONObject("photo").getString("name").endsWith("506" + local + ".png"));
        assertPickedPhotoStored(person.getJSONObject("photo").getString("url"));
        User me = UserInteractor.getMyUser(app());
        assertEquals(person.getString("objectId"), me.getId());
        assertEquals("+506" + local, me.getPhone());
        assertEquals("CR", SlanggerApplication.getCountryCode(app()));

        WelcomeActivity welcomeScreen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Both the Continue button and the welcome image must open ContactsActivity with firstTime
        // set.
        for (int view : new int[] {R.id.buttonContinue, R.id.imageViewWelcome}) {
            welcomeScreen.findViewById(view).performClick();
            Intent contacts = next();
            assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
            assertTrue(contacts.getBooleanExtra("firstTime", false));
        }
        welcomeScreen.findViewById(R.id.textViewSkip).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void phoneScreenShowsContinueFromFiveDigitsAndRefusesAnInvalidNumber() throws Exception {
        FillPhoneInformationActivity phone = Robolectric.buildActivity(FillPhoneInformationActivity.class,
                new Intent(app(), FillPhoneInformationActivity.class)).setup().get();
        // The last country of the list fills its own area code.
        JSONArray entries = countries();
        JSONObject last = entries.getJSONObject(entries.length() - 1);
        Spinner countries = phone.findViewById(R.id.spinnerCountry);
        // Picks the country list's last entry, the one read from the asset file above.
        countries.setSelection(countries.getCount() - 1);
        EditText areaCode = phone.findViewById(R.id.editTextAreaCode);
        // The area code is filled after the selection is handled, so the test polls until it
        // shows.
        waitUntil(() -> areaCode.getText().toString().equals(last.getString("countryCode")));
        assertEquals(last.getString("name"), countries.getSelectedItem());
        EditText number = phone.findViewById(R.id.editTextPhone);
        number.setText("8888");
        // Four digits keep Continue hidden.
        assertEquals(View.INVISIBLE, phone.findViewById(R.id.buttonContinue).getVisibility());
        // The keyboard's Done sends no code for a number too short for Continue.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The progress bar staying hidden shows that no request started.
        assertEquals(View.INVISIBLE, phone.findViewById(R.id.progress_bar).getVisibility());
        // "888*88" is long enough to show Continue, but its '*' makes the screen refuse it with a
        // toast, and no screen starts.
        assertNull(sendCode(phone, "888*88"));
        assertEquals(phone.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongCodeIsRefusedAndResendGetsANewCode() throws Exception {
        FillPhoneInformationActivity phone = Robolectric.buildActivity(FillPhoneInformationActivity.class,
                new Intent(app(), FillPhoneInformationActivity.class)).setup().get();
        Intent codeScreen = sendCode(phone, "88887777");
        String first = codeScreen.getStringExtra("code");
        ValidatePhoneActivity validate = Robolectric.buildActivity(ValidatePhoneActivity.class, codeScreen).setup().get();
        // The wrong code is the first one plus one, wrapped at 10000 and padded to four digits, so
        // it always differs: "0042" gives "0043", and "9999" gives "0000".
        enterCode(validate, String.format("%04d", (Integer.parseInt(first) + 1) % 10000));
        assertEquals(validate.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        assertNull(next());

        // A new code is random: it may equal the first one, so resend up to three times.
        View progress = validate.findViewById(R.id.progress_bar);
        String second = first;
        // The loop stops as soon as the code changes, or after three resends.
        for (int i = 0; i < 3 && second.equals(first); i++) {
            validate.findViewById(R.id.textViewSendCode).performClick();
            waitUntil(() -> progress.getVisibility() != View.VISIBLE);
            // The screen's current code is read from its private mCode field.
            second = ReflectionHelpers.getField(validate, "mCode");
        }
        assertTrue(second.matches("\\d{4}") && !second.equals(first));
        // Cleared so that the check below sees only the toast from the next entry.
        ShadowToast.reset();
        // The first code no longer works once it has been replaced.
        enterCode(validate, first);
        assertEquals(validate.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        assertNull(next());
        enterCode(validate, second);
        Intent profile = next();
        assertEquals(FillProfileInformationActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(codeScreen.getStringExtra("formatPhone"), profile.getStringExtra("phone"));
    }

    @Test
    public void profileWithoutANameIsRefused() throws Exception {
        // The phone is +506, an 8, and seven random digits, so the profile belongs to a number
        // nobody has used.
        Intent intent = new Intent(app(), FillProfileInformationActivity.class)
                .putExtra("phone", "+5068" + (1000000 + new Random().nextInt(9000000))).putExtra("countryCode", "CR");
        FillProfileInformationActivity profile = Robolectric.buildActivity(FillProfileInformationActivity.class, intent).setup().get();
        assertNull(pressOk(profile));
        assertEquals(profile.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast());
        // Only spaces pass the screen; SaveUser refuses it (1004).
        ((EditText) profile.findViewById(R.id.editTextName)).setText("   ");
        assertNull(pressOk(profile));
        assertEquals(profile.getString(R.string.no_saved_error_message), ShadowToast.getTextOfLatestToast());
        // Neither refusal stores a local user.
        assertNull(UserInteractor.getMyUser(app()));
    }

    private static JSONArray countries() throws Exception {
        return new JSONArray(new String(app().getAssets().open("countries.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Pops the next started intent, or returns null when none is queued.
     */
    private static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Pops the next started intent, checks that it targets pType, and builds that activity from it
     * up to resumed.
     */
    private static <T extends Activity> T start(Class<T> pType) {
        Intent intent = next();
        assertEquals(pType.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(pType, intent).setup().get();
    }

    /** Types the number, presses Continue and waits for SendCode's answer: the started screen, if any. */
    private static Intent sendCode(FillPhoneInformationActivity pScreen, String pNumber) throws Exception {
        ((EditText) pScreen.findViewById(R.id.editTextPhone)).setText(pNumber);
        View button = pScreen.findViewById(R.id.buttonContinue);
        // Continue must already be visible, which means the number is long enough for the screen
        // to accept.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The wait ends when Continue is enabled again; the test takes that as the end of the
        // request.
        waitUntil(() -> button.isEnabled());
        return next();
    }

    /** Types the code digit by digit as the soft keyboard sends it, then presses Continue. */
    private static void enterCode(ValidatePhoneActivity pScreen, String pCode) {
        int[] fields = {R.id.editTextCode1, R.id.editTextCode2, R.id.editTextCode3, R.id.editTextCode4};
        for (int i = 0; i < fields.length; i++) {
            TextView field = pScreen.findViewById(fields[i]);
            // Each key reaches the field through its input connection as a single ACTION_UP. Digit
            // key codes are consecutive, so KEYCODE_0 + 7 is KEYCODE_7. pCode must have at least
            // four characters, all of them digits.
            field.onCreateInputConnection(new EditorInfo()).sendKeyEvent(
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + pCode.charAt(i) - '0'));
        }
        View button = pScreen.findViewById(R.id.buttonContinue);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    /** Presses the action bar's OK and waits until the screen is done: the started screen, if any. */
    private static Intent pressOk(FillProfileInformationActivity pScreen) throws Exception {
        // A toast left over from an earlier press would end the wait below too early.
        ShadowToast.reset();
        // The OK button sits in the action bar, so it is looked up from the window's decor view.
        pScreen.getWindow().getDecorView().findViewById(R.id.buttonMenuOk).performClick();
        View progress = pScreen.findViewById(R.id.progress_bar);
        // peekNextStartedActivity leaves the intent in the queue, so next() can still return it.
        waitUntil(() -> progress.getVisibility() != View.VISIBLE
                && (ShadowToast.getLatestToast() != null || shadowOf(app()).peekNextStartedActivity() != null));
        return next();
    }
}
