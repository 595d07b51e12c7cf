package com.pririnor.slangger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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
public abstract class AppTest {

    protected static final String BACKEND = "http://127.0.0.1:1337/parse/";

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
     * Signs a user up: a person on the backend, stored locally as "me", as profile fill does.
     */
    protected static User signUp(String pName, String pPhone) throws Exception {
        ParseObject person = backendUser(pName, pPhone);
        User user = UserInteractor.createLocalUser(person.getObjectId(), pName, pPhone, person.getParseFile("photo").getUrl(), false, true);
        UserInteractor.saveUser(app(), user, true, "CR");
        return UserInteractor.getMyUser(app());
    }
}
