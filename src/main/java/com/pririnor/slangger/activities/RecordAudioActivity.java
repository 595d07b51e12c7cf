/*
 * Records a voice clip from the microphone into a file under external storage, then lets the user
 * play it back, send it or throw it away. Recording starts in onResume, while a background thread
 * moves the circular progress bar by elapsed time until recording ends or the 5000 ms cap runs
 * out. Clips under a second close the screen. Afterwards, taps toggle playback while
 * AnimationThread replays the bar over the measured length. An upward fling returns the file path
 * with RESULT_OK; a downward fling deletes the file and returns RESULT_CANCELED.
 */
package com.pririnor.slangger.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.activities.base.SlanggerFullScreenActivity;
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.presenters.FilePresenter;

import java.io.File;
import java.io.IOException;

public class RecordAudioActivity extends SlanggerFullScreenActivity {

    /**
     * Full path of the clip, built in onCreate. Because it is static, every instance of this
     * screen shares it.
     */
    private static String mFileName = null;

    /**
     * Minimum vertical travel in pixels, and minimum vertical speed in pixels per second, for a
     * fling to count as send or delete.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Starts as the recording cap in milliseconds. When recording ends it becomes the measured
     * clip length, which AnimationThread uses as its playback length.
     */
    private int recordDuration = 5000;

    /**
     * Vertical translation in pixels for the slide-out: a positive value moves down for delete, a
     * negative value moves up for send.
     */
    private static final int POSITION_BOTTOM = 2000;
    private static final int POSITION_TOP = -2000;

    /**
     * Playback toggle: true means the next tap starts playback.
     */
    private boolean mStartPlaying = true;
    private boolean mIsRecording = false;

    private GestureDetector mGestureDetector;

    private ProgressBar mProgress;
    private ImageButton mImageButtonRecord = null;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    private ImageView mImageViewCircleEffect1;
    private ImageView mImageViewCircleEffect2;
    private ImageView mImageViewArrow1;
    private ImageView mImageViewArrow2;
    private ImageView mImageViewDelete;
    private ImageView mImageViewSend;

    /**
     * Holds whichever progress thread is running: the recording timer, or an AnimationThread
     * during playback.
     */
    private Thread mThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Slangger/Audio folder is created before the file name is appended, so the recorder
        // has a directory to write into.
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFileName += "/Slangger/Audio/";

        File f = new File(mFileName);
        if (!f.exists()) {
            f.mkdirs();
        }

        mFileName += FilePresenter.getAudioFileName();

        mGestureDetector = new GestureDetector(this, simpleOnGestureListener);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_record_audio;
    }

    @Override
    protected void loadUIElements() {
        mProgress = (ProgressBar) findViewById(R.id.circle_progress_bar);
        mImageButtonRecord = (ImageButton) findViewById(R.id.imageButtonRecord);
        mImageViewCircleEffect1 = (ImageView) findViewById(R.id.circle_effect_1);
        mImageViewCircleEffect2 = (ImageView) findViewById(R.id.circle_effect_2);
        mImageViewDelete = (ImageView) findViewById(R.id.imageViewDelete);
        mImageViewSend = (ImageView) findViewById(R.id.imageViewSend);
        mImageViewArrow1 = (ImageView) findViewById(R.id.imageViewArrow1);
        // The arrow drawables are frame animations and run only after start().
        AnimationDrawable frameAnimation = (AnimationDrawable) mImageViewArrow1.getDrawable();
        frameAnimation.start();

        mImageViewArrow2 = (ImageView) findViewById(R.id.imageViewArrow2);
        frameAnimation = (AnimationDrawable) mImageViewArrow2.getDrawable();
        frameAnimation.start();

        // Touches on the button go to the gesture detector. Since onDown returns true, the button
        // keeps receiving the rest of each gesture.
        mImageButtonRecord.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void setEvents() {

    }

    @Override
    protected void setFonts() {

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each time the screen comes to the front, a recording begins at once to mFileName, with
        // the timer thread started beside it.
        startRecording();
        startRecordAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Finishing here keeps the screen from ever resuming, since onResume would start another
        // recording.
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        boolean consumed = false;
        // A lifted finger that reaches the activity ends the recording; any other event feeds the
        // gesture detector.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            stopRecording();
        } else {
            consumed = mGestureDetector.onTouchEvent(event);
        }
        return consumed;
    }

    private void startPlayAnimation() {

        // Tells the previous playback thread to leave its loop, so that two threads do not drive
        // the bar at once.
        if (mThread != null)
            ((AnimationThread) mThread).running = false;

        mThread = new AnimationThread();
        mThread.start();
    }

    private void startRecordAnimation() {

        mThread = new Thread(new Runnable(){
            @Override
            public void run() {

                int progress = 0;
                long timerStart = System.currentTimeMillis();
                long timerEnd = timerStart + recordDuration;

                // Runs until the time limit, or until recording stopped after at least 500 ms
                while( (SlanggerApplication.getIsRecording() || progress < 500) && timerEnd > System.currentTimeMillis()) {
                    // progress is the elapsed time in milliseconds, pushed to the bar on the UI
                    // thread about every 25 ms.
                    progress =  (int) (System.currentTimeMillis() - timerStart);
                    final int finalProgress = progress;
                    runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setProgress(finalProgress);
                        }
                    }));
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                final int finalProgress = progress;
                // The last elapsed time becomes the clip length. If the finger is held for 3200
                // ms, the loop ends near 3200 and the bar's maximum becomes 3200. If it is
                // released after 300 ms, the loop still runs to 500, which is under 1000, so the
                // screen is left.
                recordDuration = progress;

                if (progress < 1000) {
                    runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    }));
                } else {
                    runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setMax(finalProgress);
                            // setProgress here runs only when the time cap, not a lifted finger,
                            // ended the loop.
                            if (SlanggerApplication.getIsRecording())
                                mProgress.setProgress(finalProgress);
                            mImageButtonRecord.setImageResource(R.drawable.play_icon);
                            mImageViewCircleEffect1.setVisibility(View.INVISIBLE);
                            mImageViewCircleEffect2.setVisibility(View.INVISIBLE);
                            mImageViewArrow1.setVisibility(View.VISIBLE);
                            mImageViewArrow2.setVisibility(View.VISIBLE);
                            mImageViewDelete.setVisibility(View.VISIBLE);
                            mImageViewSend.setVisibility(View.VISIBLE);
                            // Stops the recorder if finger-up has not done so already. Clearing
                            // mThread means startPlayAnimation has no timer thread to signal.
                            stopRecording();
                            mThread = null;
                        }
                    }));
                }
            }
        });

        mThread.start();

    }

    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    private void startPlaying() {
        // prepare() is synchronous, so playback begins only once the file is ready. The completion
        // listener releases the player and resets the toggle when the clip ends.
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            startPlayAnimation();
        } catch (IOException e) {
            // Nothing plays: the player is released and the next tap tries again.
            stopPlaying();
        }
    }

    private void stopPlaying() {
        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            // This only runs when a player exists, so a second call does nothing.
            mStartPlaying = true;
        }
    }

    /**
     * MediaRecorder needs this order: source, then format, then output file and encoder, then
     * prepare before start. A recorder that can't be prepared leaves the screen, as a recording
     * too short to keep does.
     */
    private void startRecording() {
        // The flag is set before the recorder exists, so taps and flings are ignored from the
        // first moment.
        mIsRecording = true;

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            onBackPressed();
        }

    }

    private void stopRecording() {
        // Both the finger-up path and the timer thread call this. The flag and the null check make
        // whichever call comes second do nothing.
        if(mIsRecording && mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no audio was captured yet, e.g. when the finger lifts at
                // once. The recorder is released all the same.
            }
            mRecorder.release();
            mRecorder = null;
            // Shows the bar full: ProgressBar caps a value above its maximum at that maximum.
            mProgress.setProgress(5000);
            mIsRecording = false;
        }
    }

    private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
        // Returning true is what lets the detector go on to report the tap or fling of the same
        // gesture.
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // Taps act only once recording is over; each tap switches between play and stop, and
        // stopPlaying resets the toggle when playback ends or stops.
        public boolean onSingleTapUp(MotionEvent ev) {
            if (!mIsRecording) {
                mStartPlaying = !mStartPlaying;
                onPlay(!mStartPlaying);
            }
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!mIsRecording) {
                try {
                    // Upward means send. Pressing at y=900 and releasing at y=700 travels 200 px,
                    // which is over 120, so the fling counts if its vertical speed exceeds 200
                    // px/s. The mirror case below means delete.
                    if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        // Below API 12 there is no slide animation, so flings change nothing
                        // there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                            animateButton(POSITION_TOP, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    mImageButtonRecord.setVisibility(View.INVISIBLE);
                                    Intent resultIntent = new Intent();
                                    // The caller receives the clip path under FILE_URI_PARAM_NAME
                                    // only after the slide up has finished.
                                    resultIntent.putExtra(IntentConstants.FILE_URI_PARAM_NAME, mFileName);
                                    setResult(Activity.RESULT_OK, resultIntent);
                                    finish();
                                }
                            });
                        }
                    } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                            animateButton(POSITION_BOTTOM, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    mImageButtonRecord.setVisibility(View.INVISIBLE);
                                    // The clip file is removed before the screen closes with a
                                    // cancelled result.
                                    File f = new File(mFileName);
                                    f.delete();
                                    Intent resultIntent = new Intent();
                                    setResult(Activity.RESULT_CANCELED, resultIntent);
                                    finish();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }
            }
            return false;
        }
    };

    /**
     * Replays the bar over recordDuration milliseconds during playback. Setting running to false
     * ends the loop early.
     */
    class AnimationThread extends Thread
    {
        public boolean running = true;

        public void run()
        {
            int progress = 0;
            long timerStart = System.currentTimeMillis();
            long timerEnd = timerStart + recordDuration;

            while(running && timerEnd > System.currentTimeMillis()) {
                progress =  (int) (System.currentTimeMillis() - timerStart);
                final int finalProgress = progress;
                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setProgress(finalProgress);
                    }
                }));
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The bar ends full at the clip length, whether the loop timed out or was stopped.
            runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    mProgress.setMax(recordDuration);
                    mProgress.setProgress(recordDuration);
                }
            }));
        }
    }

    private void animateButton(int pPosition, AnimatorListenerAdapter pListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Only the button's animation carries the listener, so its end alone triggers the
            // result. The progress bar slides the same distance alongside.
            mImageButtonRecord.animate().translationY(pPosition).setListener(pListener);
            mProgress.animate().translationY(pPosition);
        }
    }
}
