/*
 * Uploads a PNG image for every "Sound" object stored in Parse and shows a running count of
 * uploads on screen. onCreate starts a background task. That task runs the query synchronously and
 * passes the list straight to a FindCallback, which it calls itself. For each sound, the callback
 * reads the matching PNG from the app assets, saves it as a ParseFile, stores it on the sound and
 * saves the sound. After each success it publishes the count, which onProgressUpdate writes to the
 * text view on the main thread.
 */
package com.pririnor.slangger.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.constants.ParseConstants;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.InputStream;
import java.util.List;

public class MyActivity extends Activity {

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        textView = (TextView) findViewById(R.id.textView);

        // A new task starts on every onCreate, so a recreated activity, for example after
        // rotation, runs the whole upload pass again.
        FillSoundImages task = new FillSoundImages();
        task.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my, menu);
        return true;
    }

    private class FillSoundImages extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            ParseQuery<ParseObject> querySound = new ParseQuery<ParseObject>("Sound");
            FindCallback<ParseObject> uploadImages = new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> sounds, ParseException e) {

                    // If the query fails or returns no list, nothing is uploaded and the text view
                    // keeps its layout text.
                    if (e != null || sounds == null) {
                        return;
                    }

                    // Only sounds whose image uploads and saves without an exception are counted;
                    // with three sounds where the second asset is missing, the screen shows 1 and
                    // then 2.
                    int numImage = 0;
                    for (ParseObject sound : sounds) {

                        // The asset name is the sound's name attribute plus ".png", so a sound
                        // named "hello" reads the asset "hello.png".
                        String image = sound.getString(ParseConstants.NAME_ATTRIBUTE) + ".png";

                        try {

                            InputStream ims = getAssets().open(image);

                            int size = ims.available();
                            byte[] buffer = new byte[size];
                            ims.read(buffer);
                            ims.close();


                            final ParseFile file = new ParseFile(image, buffer);
                            file.save();
                            sound.put(ParseConstants.IMAGE_ATTRIBUTE, file);
                            sound.save();

                            // The callback runs on the task's own thread, so the count has to go
                            // through publishProgress to reach the UI.
                            publishProgress(++numImage);
                        }
                        catch(Exception ex) {

                        }

                    }


                }
            };
            // The query runs on this task's thread and hands its answer straight to the
            // callback, so the blocking saves stay off the main thread.
            try {
                uploadImages.done(querySound.find(), null);
            } catch (ParseException e) {
                uploadImages.done(null, e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // The count is turned into a String first, because TextView.setText(int) would treat
            // the number as a resource id.
            textView.setText("" + values[0]);

            super.onProgressUpdate(values);
        }
    }

}
