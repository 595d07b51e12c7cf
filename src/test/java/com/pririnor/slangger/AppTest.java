package com.pririnor.slangger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseTestReset;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.interactors.UserInteractor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: Robolectric starts the manifest's SlanggerApplication before each test,
 * against the backend that .ci/run starts on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.DecodingImagesMedia.class)
public abstract class AppTest {

    /**
     * Robolectric's MediaStore answers any image Uri with a blank 100x100 bitmap; this one decodes
     * the Uri's stream, as Android does.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingImagesMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver pResolver, Uri pUri) throws IOException {
            try (InputStream in = pResolver.openInputStream(pUri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    protected static final String BACKEND = "http://127.0.0.1:1337/parse/";

    /** Size of the photo that pickPhoto's crop answers with. */
    private static final int PHOTO_WIDTH = 48;
    private static final int PHOTO_HEIGHT = 32;

    @After
    public void resetParse() {
        ParseTestReset.reset();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds: cloud calls and AsyncTasks answer from other
     * threads through it.
     */
    protected static void waitUntil(Callable<Boolean> pCondition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pCondition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /**
     * A call to the backend's REST API with the master key, for seeding and reading back data.
     */
    protected static JSONObject backend(String pMethod, String pPath, JSONObject pBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND + pPath).openConnection();
        connection.setRequestMethod(pMethod);
        connection.setRequestProperty("X-Parse-Application-Id", "slangger");
        connection.setRequestProperty("X-Parse-Master-Key", "slangger-master-key");
        connection.setRequestProperty("Content-Type", "application/json");
        if (pBody != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(pBody.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * A person on the backend, made through SaveUser as sign-up makes it.
     */
    protected static ParseObject backendUser(String pName, String pPhone) throws Exception {
        HashMap<String, Object> user = new HashMap<>();
        user.put("name", pName);
        user.put("phone", pPhone);
        HashMap<String, Object> params = new HashMap<>();
        params.put("pUser", user);
        params.put("pCountryCode", "CR");
        HashMap<String, Object> result = ParseCloud.callFunction("SaveUser", params);
        return (ParseObject) result.get("response");
    }

    /**
     * A person on the backend with no photo, as SaveUser never leaves one; returns its id.
     */
    protected static String backendUserWithoutPhoto(String pName, String pPhone) throws Exception {
        return backend("POST", "classes/Person", new JSONObject().put("name", pName).put("phone", pPhone).put("countryCode", "CR")).getString("objectId");
    }

    /**
     * Signs a user up: a person on the backend, stored locally as "me", as profile fill does.
     */
    protected static User signUp(String pName, String pPhone) throws Exception {
        ParseObject person = backendUser(pName, pPhone);
        User user = UserInteractor.createLocalUser(person.getObjectId(), pName, pPhone, person.getParseFile("photo").getUrl(), false, true);
        UserInteractor.saveUser(app(), user, true, "CR");
        return UserInteractor.getMyUser(app());
    }

    /** Taps edit-photo and picks an image: the crop request the screen then starts. */
    protected static IntentForResult requestCrop(Activity pScreen) {
        pScreen.findViewById(R.id.imageButtonEditPhoto).performClick();
        IntentForResult pick = shadowOf(pScreen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(pScreen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(pScreen).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        assertFalse(crop.intent.getBooleanExtra("return-data", true));
        return crop;
    }

    /**
     * Taps the screen's edit-photo button, picks an image in the gallery and answers the crop
     * request as the crop app does: with the Uri of the cropped image, here a real PNG. The shown
     * view then holds that image. Needs GraphicsMode NATIVE, so that images are really encoded
     * and decoded.
     */
    protected static void pickPhoto(Activity pScreen, int pShownView) {
        IntentForResult crop = requestCrop(pScreen);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(PHOTO_WIDTH, PHOTO_HEIGHT, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri cropped = Uri.parse("content://com.android.gallery3d/cropped/" + System.nanoTime());
        shadowOf(pScreen.getContentResolver()).registerInputStreamSupplier(cropped,
                () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(pScreen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(cropped));
        assertPhoto(((BitmapDrawable) ((ImageView) pScreen.findViewById(pShownView)).getDrawable()).getBitmap());
    }

    /** The backend stores pickPhoto's image at this URL. */
    protected static void assertPickedPhotoStored(String pUrl) throws Exception {
        try (InputStream in = new URL(pUrl).openStream()) {
            assertPhoto(BitmapFactory.decodeStream(in));
        }
    }

    private static void assertPhoto(Bitmap pBitmap) {
        assertEquals(PHOTO_WIDTH + "x" + PHOTO_HEIGHT, pBitmap.getWidth() + "x" + pBitmap.getHeight());
    }
}
