/*
 * Runs on the IntentService worker thread: it reads the url, receiver and messageId extras, makes
 * the audio folder if it is absent, and streams the URL's body into a newly named file there. It
 * then reports through the receiver whether the copy finished.
 */
package com.pririnor.slangger.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import com.pririnor.slangger.presenters.FilePresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a received audio message into the audio folder and answers the "receiver" extra once,
 * when finished, with UPDATE_PROGRESS and a Bundle holding "progress" (PROGRESS_FINISHED),
 * "success", "path" (the local file) and "messageId".
 */
public class DownloadService extends IntentService {

    /**
     * Result code passed to ResultReceiver.send; the receiver uses it to tell this answer apart.
     */
    public static final int UPDATE_PROGRESS = 8344;
    private static final int PROGRESS_FINISHED = 101;
    /**
     * The same folder RecordAudioActivity records into, under the external storage directory.
     */
    private static final String AUDIO_FOLDER = "/Slangger/Audio/";
    private static final int BUFFER_SIZE = 1024;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        final String urlToDownload = pIntent.getStringExtra("url");
        final ResultReceiver receiver = pIntent.getParcelableExtra("receiver");
        final String messageId = pIntent.getStringExtra("messageId");

        final String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + AUDIO_FOLDER;
        final File f = new File(folder);
        // mkdirs also creates missing parents; if it fails, the FileOutputStream below throws and
        // the answer carries success false.
        if (!f.exists()) {
            f.mkdirs();
        }
        // A fresh random name on each call, so two downloads never overwrite each other; this path
        // is reported even when the download fails.
        final String path = folder + FilePresenter.getAudioFileName();

        // Stays false unless every step through disconnect completes.
        boolean success = false;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(urlToDownload).openConnection();
            final InputStream input = connection.getInputStream();
            final OutputStream output = new FileOutputStream(path);
            final byte[] data = new byte[BUFFER_SIZE];
            int count;
            // read returns -1 at end of stream; only count bytes are written, so a 2500-byte body
            // gives writes of 1024, 1024 and 452.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.close();
            input.close();
            connection.disconnect();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Bundle resultData = new Bundle();
        resultData.putInt("progress", PROGRESS_FINISHED);
        resultData.putBoolean("success", success);
        resultData.putString("path", path);
        resultData.putString("messageId", messageId);
        // Sent once per intent, on success and on failure alike.
        receiver.send(UPDATE_PROGRESS, resultData);
    }
}
