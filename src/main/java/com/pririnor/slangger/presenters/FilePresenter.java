package com.pririnor.slangger.presenters;

import java.util.UUID;

/**
 * Names the files of recorded and downloaded audio messages.
 */
public class FilePresenter {

    private static final String AUDIO_FILE_PREFIX = "audio_";
    /**
     * RecordAudioActivity records MPEG-4 audio.
     */
    private static final String AUDIO_FILE_EXTENSION = ".m4a";

    /**
     * A new name on every call, used for the local file and for the upload.
     */
    public static String getAudioFileName() {
        return AUDIO_FILE_PREFIX + UUID.randomUUID().toString() + AUDIO_FILE_EXTENSION;
    }
}
