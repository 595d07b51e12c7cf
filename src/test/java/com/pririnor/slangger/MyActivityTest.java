package com.pririnor.slangger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pririnor.slangger.activities.MyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * MyActivity gives each backend Sound named like an asset that asset as its image.
 */
public class MyActivityTest extends AppTest {

    private static final String[][] SOUNDS = {{"IofLNw3yrM", "risa"}, {"KI8AYdgWs9", "no"}, {"cSG3O8X8Rc", "aplausos"}};

    private static String imageUrl(String pId) throws Exception {
        JSONObject image = backend("GET", "classes/Sound/" + pId, null).optJSONObject("image");
        return image == null ? null : image.getString("url");
    }

    /**
     * Sound rows on the backend (shared by every test) that have an asset to upload.
     */
    private static int withAsset() throws Exception {
        List<String> assets = Arrays.asList(app().getAssets().list(""));
        JSONArray sounds = backend("GET", "classes/Sound?limit=10000&keys=name", null).getJSONArray("results");
        int count = 0;
        for (int i = 0; i < sounds.length(); i++) {
            count += assets.contains(sounds.getJSONObject(i).optString("name") + ".png") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void soundsGetTheirAssetImagesAndOthersAreSkipped() throws Exception {
        String[] before = new String[SOUNDS.length];
        for (int i = 0; i < SOUNDS.length; i++) {
            JSONObject name = new JSONObject().put("name", SOUNDS[i][1]);
            if (backend("PUT", "classes/Sound/" + SOUNDS[i][0], name).has("error")) {
                backend("POST", "classes/Sound", name.put("objectId", SOUNDS[i][0]));
            }
            before[i] = imageUrl(SOUNDS[i][0]);
        }
        String unmatched = backend("POST", "classes/Sound", new JSONObject().put("name", "none-" + UUID.randomUUID())).getString("objectId");
        int least = withAsset();

        TextView text = Robolectric.buildActivity(MyActivity.class).create().get().findViewById(R.id.textView);
        // The uploads run on the task's thread: they end while the main thread runs nothing.
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; i < SOUNDS.length; i++) {
            String url;
            while ((url = imageUrl(SOUNDS[i][0])) == null || url.equals(before[i])) {
                assertTrue("images not uploaded in time", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
        // Sounds are counted in the order the query gives them: wait for every one with an asset.
        waitUntil(() -> text.getText().length() > 0 && Integer.parseInt(text.getText().toString()) >= least);

        for (String[] sound : SOUNDS) {
            try (InputStream served = new URL(imageUrl(sound[0])).openStream(); InputStream asset = app().getAssets().open(sound[1] + ".png")) {
                assertArrayEquals(asset.readAllBytes(), served.readAllBytes());
            }
        }
        assertFalse(backend("GET", "classes/Sound/" + unmatched, null).has("image"));
        // Other tests may add Sound rows meanwhile: the count lies between before and after.
        int shown = Integer.parseInt(text.getText().toString());
        assertTrue(least + " <= " + shown, least >= SOUNDS.length && least <= shown && shown <= withAsset());
        backend("DELETE", "classes/Sound/" + unmatched, null);
    }
}
