/*
 * Binds conversation messages to list rows and plays or resends them when a row is tapped. getView
 * draws a row on the device user's side or the other side depending on whether the message's user
 * id matches mUserId, shows the status of the user's own messages, and wires taps: sent rows call
 * playSound and failed rows call resendMessage. Playback state lives in static fields shared by
 * every adapter instance, so starting one sound stops the previous one, and tapping the playing
 * row stops it. Audio that is not yet on the device goes through DownloadService, and
 * DownloadReceiver plays it when the download reports completion. Resends save the message as
 * sending, upload through Parse Cloud functions, and save the outcome as sent or error, calling
 * notifyDataSetChanged after each save.
 */
package com.pririnor.slangger.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.slangger.R;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.SlanggerParseAnalytics;
import com.pririnor.slangger.helpers.UIHelpers;
import com.pririnor.slangger.interactors.MessageInteractor;
import com.pririnor.slangger.interactors.UserInteractor;
import com.pririnor.slangger.presenters.FilePresenter;
import com.pririnor.slangger.presenters.MessagePresenter;
import com.pririnor.slangger.services.DownloadService;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SingleMessagesListItemAdapter extends ArrayAdapter<Message> {

    /**
     * Compared with each message's user id in getView to decide whether the row uses the Me views
     * and the status dimming.
     */
    private final String mUserId;
    /**
     * The same list given to super; getView reads rows from it by position.
     */
    private final ArrayList<Message> mMessages;
    /**
     * When true each row shows the sender's name; otherwise the name and dash are made INVISIBLE.
     */
    private final boolean mIsGroup;
    /**
     * Static because the static playback methods and DownloadReceiver use it; each new adapter
     * replaces it for all of them.
     */
    private static Context mContext;
    /**
     * One player shared by every row and every adapter; each new playback stops and releases the
     * previous one before creating another.
     */
    private static MediaPlayer mMediaPlayer;
    /**
     * Local id of the message that is playing or downloading, or 0 when none; playSound compares
     * it with the tapped message to turn playback off on a second tap.
     */
    private static int mCurrentPlayingId;
    /**
     * True from the start of a playback until it completes or is stopped; playAudio and playSound
     * treat a call made while it is true as a stop request.
     */
    private static boolean mPlaying;
    /**
     * The frame animation that stopSound resets; only playAudio sets it, so sound messages leave
     * it untouched.
     */
    private static AnimationDrawable mAnimationDrawableRunning;
    /**
     * Animation of the audio row that playAudio started; it is returned to its first frame when
     * playback ends or is replaced.
     */
    private static AnimationDrawable mAudioMessageAnimation;

    /**
     * On a 0–255 scale; divided by 255 it gives about 0.39, the dimmed alpha used for sending,
     * failed and not yet downloaded rows.
     */
    private static final int ALPHA_TRANSPARENT = 100;
    /**
     * Joined with SCHEME_ANDROID_RESOURCE, the package name and a sound's name, these build
     * android.resource URIs for the sound's image; playSound uses /raw/ instead of DRAWABLE_FOLDER
     * for its audio.
     */
    private static final String ROOT_FOLDER = "://";
    private static final String DRAWABLE_FOLDER = "/drawable/";

    /**
     * Static so it holds no adapter reference. It fades and plays in the view of the row whose tap
     * started the download.
     */
    private static class DownloadReceiver extends ResultReceiver {
        /**
         * The row image captured when the download was requested; it receives the fade-in and the
         * playing animation.
         */
        private final ImageView mImageView;

        /**
         * The Handler sets the thread onReceiveResult runs on; playSound creates it on the thread
         * that handles the tap.
         */
        public DownloadReceiver(Handler handler, ImageView pImageView) {
            super(handler);
            mImageView = pImageView;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Only UPDATE_PROGRESS is acted on, and within it only progress 101; any other code
            // or progress value is ignored.
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");

                // Finish downloading.
                if (progress == 101) {
                    String path;
                    if (resultData.getBoolean("success")) {
                        // The item downloaded correctly.
                        mImageView.setAlpha(1f);
                        // Fade in from transparent alpha.
                        float startAlpha = (float) ALPHA_TRANSPARENT / 255;
                        // startAlpha is 100/255 ≈ 0.39 and endAlpha is 1.0; with setFillAfter the
                        // icon keeps full opacity after the 1000 ms fade.
                        float endAlpha = (float) 255 / (float) 255;
                        AlphaAnimation animationSound = new AlphaAnimation(startAlpha, endAlpha);
                        animationSound.setDuration(1000);
                        animationSound.setFillAfter(true);
                        mImageView.setAnimation(animationSound);

                        // Run the animations.
                        animationSound.start();

                        // The service reports where it saved the file and echoes back the
                        // messageId that playSound put in the intent, so the path can be stored
                        // against that message.
                        path = resultData.getString("path");
                        String messageId = resultData.getString("messageId");

                        MessageInteractor.updateAudioMessagePath(mContext, messageId, path);

                        // Normally mPlaying is false here, because playSound cleared it before
                        // starting the download, so playAudio starts playback; if something else
                        // started playing meanwhile, playAudio stops that instead.
                        playAudio(mContext, path, mImageView);
                    } else {
                        // There was an issue downloading the item. A later tap downloads it again.
                        mCurrentPlayingId = 0;
                        showErrorMessage();
                    }
                }
            }
        }
    }

    /**
     * Passes R.layout.activity_conversation to ArrayAdapter, but getView inflates
     * single_list_item_conversation itself and never calls the super implementation.
     */
    public SingleMessagesListItemAdapter(Context pContext, ArrayList<Message> pMessages, String pUserId, boolean pIsGroup) {
        super(pContext, R.layout.activity_conversation, pMessages);
        // Overwrites the shared static context that every static helper and receiver uses.
        mContext = pContext;
        mMessages = pMessages;
        mUserId = pUserId;
        mIsGroup = pIsGroup;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        final Message item = mMessages.get(position);

        // A new row inflates the layout once and caches its views in a ViewHolder tag. A recycled
        // row reuses them, so the branches below must reset every visibility, alpha, listener and
        // animation that an earlier message may have left.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.single_list_item_conversation, null);

            viewHolder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            viewHolder.textViewDash = (TextView) convertView.findViewById(R.id.textViewDash);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            viewHolder.imageViewUser = (ImageView) convertView.findViewById(R.id.imageViewUser);
            viewHolder.imageViewSound = (ImageView) convertView.findViewById(R.id.imageViewSound);
            viewHolder.imageViewBorderUser = (ImageView) convertView.findViewById(R.id.imageViewBorderUser);
            viewHolder.imageViewSoundContainer = (ImageView) convertView.findViewById(R.id.imageViewSoundContainer);
            viewHolder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
            viewHolder.imageViewSoundMe = (ImageView) convertView.findViewById(R.id.imageViewSoundMe);
            viewHolder.imageViewStatusMe = (ImageView) convertView.findViewById(R.id.imageViewStatusMe);
            viewHolder.imageViewSoundContainerMe = (ImageView) convertView.findViewById(R.id.imageViewSoundContainerMe);
            viewHolder.textViewDateMe = (TextView) convertView.findViewById(R.id.textViewDateMe);

            // Set custom font.
            viewHolder.textViewDate.setTypeface(Lato.getRegular(mContext));
            viewHolder.textViewDateMe.setTypeface(Lato.getRegular(mContext));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both paths leave the dash invisible; only the name changes between group and one-to-one
        // conversations.
        if (mIsGroup) {
            showUsername(viewHolder, item);
        } else {
            hideUsername(viewHolder);
        }

        // Decides which half of the row is shown further down, and whether the status branches dim
        // the Me views.
        final boolean isMyMessage = item.getUser().getId().equals(mUserId);

        // Audio messages show the animated playing_audio_message drawable, which playAudio later
        // animates. Other messages load the sound's image from a drawable resource URI named after
        // the sound.
        if (item.getType().equals(ParseConstants.AUDIO_MESSAGE_TYPE)) {
            viewHolder.imageViewSoundMe.setImageDrawable(mContext.getResources().getDrawable(R.drawable.playing_audio_message));
            viewHolder.imageViewSound.setImageDrawable(mContext.getResources().getDrawable(R.drawable.playing_audio_message));

            // If it's not downloaded audio, set alpha of image.
            if (!item.getDownload()) {
                // Dimmed to about 0.39 until downloaded; DownloadReceiver restores full alpha once
                // the file arrives.
                viewHolder.imageViewSound.setAlpha((float) ALPHA_TRANSPARENT / 255);
            } else {
                viewHolder.imageViewSound.setAlpha(1f);
            }
        } else {
            viewHolder.imageViewSoundMe.setImageURI(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + ROOT_FOLDER + mContext.getPackageName() + DRAWABLE_FOLDER + item.getSound().getName()));
            viewHolder.imageViewSound.setImageURI(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + ROOT_FOLDER + mContext.getPackageName() + DRAWABLE_FOLDER + item.getSound().getName()));
            viewHolder.imageViewSound.setAlpha(1f);
        }

        // Check status, if it's me
        switch (item.getStatus()) {
            // Only these three statuses are handled; any other value leaves the date, status icon
            // and listeners as the recycled view had them.
            case Message.STATUS_SENDING:
                if (isMyMessage) {
                    // setAlpha runs before this branch sets the date text, so it still sees the
                    // text from the view's previous binding when it chooses how to animate.
                    setAlpha(viewHolder, ALPHA_TRANSPARENT);
                }

                // This text also acts as a marker: the STATUS_SENT branch and setAlpha compare the
                // date text with message_status_sending to detect a message that has just finished
                // sending.
                viewHolder.textViewDateMe.setText(R.string.message_status_sending);
                viewHolder.imageViewStatusMe.setImageResource(R.drawable.status_sending);

                // Don't allow click on not sent messages.
                viewHolder.imageViewSoundMe.setOnClickListener(null);
                viewHolder.textViewDateMe.setOnClickListener(null);
                viewHolder.imageViewStatusMe.setOnClickListener(null);
                break;
            case Message.STATUS_SENT:
                if (isMyMessage) {
                    // When the view still shows the sending text, setAlpha fades the Me views from
                    // 0.39 to 1.0 over one second instead of jumping.
                    setAlpha(viewHolder, 255);
                }

                if (item.getType().equals(ParseConstants.AUDIO_MESSAGE_TYPE)) {
                    viewHolder.imageViewSoundMe.setImageDrawable(mContext.getResources().getDrawable(R.drawable.playing_audio_message));
                }

                // If before there wasn't sent yet, then animate with delay. If not, without delay.
                if (viewHolder.textViewDateMe.getText().toString().equals(mContext.getResources().getString(R.string.message_status_sending))) {

                    // Delays the switch to the sent icon and date by 500 ms, so the sending text
                    // stays visible while the fade started by setAlpha is running.
                    viewHolder.imageViewStatusMe.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.imageViewStatusMe.setImageResource(R.drawable.status_sent);
                            viewHolder.textViewDateMe.setText(MessagePresenter.getPrettyDate(mContext, item));
                        }
                    }, 500);
                } else {
                    viewHolder.imageViewStatusMe.setImageResource(R.drawable.status_sent);
                    viewHolder.textViewDateMe.setText(MessagePresenter.getPrettyDate(mContext, item));
                }
                // textViewDate, shown only on other users' messages, is filled only in this
                // branch.
                viewHolder.textViewDate.setText(MessagePresenter.getPrettyDate(mContext, item));

                // Don't allow click on sent messages.
                viewHolder.textViewDateMe.setOnClickListener(null);
                viewHolder.imageViewStatusMe.setOnClickListener(null);

                // Listen the click.
                viewHolder.imageViewSoundMe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The view passed in is the one whose drawable playAudio animates and
                        // DownloadReceiver fades in.
                        playSound(mContext, item, viewHolder.imageViewSoundMe);
                    }
                });

                // Gets the same handler as imageViewSoundMe; only one of the two views is visible
                // for a given row, so the tap reaches playSound from whichever side is shown.
                viewHolder.imageViewSound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playSound(mContext, item, viewHolder.imageViewSound);
                    }
                });
                break;
            case Message.STATUS_ERROR:
                if (isMyMessage) {
                    setAlpha(viewHolder, ALPHA_TRANSPARENT);
                }

                // Set status and message text.
                viewHolder.imageViewStatusMe.setImageResource(R.drawable.status_error);
                viewHolder.textViewDateMe.setText(R.string.message_status_error);

                // Clicks.
                viewHolder.imageViewSoundMe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resendMessage(item);
                    }
                });
                // Besides the sound view, the date text and status icon also retry, so a failed
                // row has three tap targets.
                viewHolder.textViewDateMe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resendMessage(item);
                    }
                });
                viewHolder.imageViewStatusMe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resendMessage(item);
                    }
                });
                break;
        }

        // Own messages hide the avatar, the other side's sound views, the date, the name and the
        // dash, which overrides the name visibility set above.
        if (isMyMessage) {
            viewHolder.imageViewBorderUser.setVisibility(View.GONE);
            viewHolder.imageViewUser.setVisibility(View.GONE);
            viewHolder.imageViewSound.setVisibility(View.GONE);
            viewHolder.imageViewSoundContainer.setVisibility(View.GONE);
            viewHolder.textViewDate.setVisibility(View.GONE);
            viewHolder.textViewName.setVisibility(View.GONE);
            viewHolder.textViewDash.setVisibility(View.GONE);

            viewHolder.imageViewSoundMe.setVisibility(View.VISIBLE);
            viewHolder.imageViewStatusMe.setVisibility(View.VISIBLE);
            viewHolder.imageViewSoundContainerMe.setVisibility(View.VISIBLE);
            // Clears any fade left on the other side's sound view by an earlier binding of this
            // recycled view.
            viewHolder.imageViewSound.setAnimation(null);
            viewHolder.textViewDateMe.setVisibility(View.VISIBLE);
        } else {
            // Looks up the sender by id to load their avatar, passing user_placeholder as the
            // placeholder resource.
            User user = UserInteractor.getUser(mContext, item.getUser().getId());
            UIHelpers.setImageURL(mContext, viewHolder.imageViewUser, user.getImageURL(), R.drawable.user_placeholder);

            viewHolder.imageViewBorderUser.setVisibility(View.VISIBLE);
            viewHolder.imageViewUser.setVisibility(View.VISIBLE);
            viewHolder.imageViewSound.setVisibility(View.VISIBLE);
            viewHolder.imageViewSoundContainer.setVisibility(View.VISIBLE);
            viewHolder.textViewDate.setVisibility(View.VISIBLE);

            viewHolder.imageViewStatusMe.setVisibility(View.GONE);
            viewHolder.imageViewSoundMe.setVisibility(View.GONE);
            // Animations are removed from the hidden Me views so that a fade from setAlpha does
            // not carry over to this binding.
            viewHolder.imageViewSoundMe.setAnimation(null);
            viewHolder.imageViewSoundContainerMe.setVisibility(View.GONE);
            viewHolder.imageViewSoundContainerMe.setAnimation(null);
            viewHolder.textViewDateMe.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Audio messages (AUDIO_MESSAGE_TYPE) are uploaded again from their local file. Other messages are
     * reset to status 0 with an empty remote id and sent again through SendSound.
     */
    private void resendMessage(Message item) {
        if (item.getType().equals(ParseConstants.AUDIO_MESSAGE_TYPE)) {
            // Reads the local file at getPath again and uploads it; sendRecordAudio saves the
            // sending status itself.
            sendRecordAudio(item.getLocalId(), item.getPath());
        } else {
            // Update that it's not sent.
            MessageInteractor.saveMessage(mContext, item.getLocalId(), "", item.getConversation().getId(), item.getUser().getId(), item.getSound().getId(), true, Message.STATUS_SENDING);
            // Redraws the list right away, while the Cloud call is still in flight.
            notifyDataSetChanged();

            // Send sound to the user.
            callSendSoundParseCloudFunction(item);
        }
    }

    /**
     * Fades both Me sound views to value/255. If the date still shows the sending text, the fade
     * runs from 0.39 to the target over one second; otherwise it starts from imageViewSound's
     * current alpha and lasts 1 ms. Below JELLY_BEAN it does nothing. Example: value 255 with the
     * sending text fades from 0.39 to 1.0; value 100 without it ends at 0.39 after 1 ms.
     */
    private void setAlpha(ViewHolder viewHolder, int value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            float start = viewHolder.imageViewSound.getAlpha();
            float end = (float) value / (float) 255;

            // If is still sending, animate from 100 alpha to the given alpha.
            if (viewHolder.textViewDateMe.getText().toString().equals(mContext.getResources().getString(R.string.message_status_sending))) {
                start = (float) ALPHA_TRANSPARENT / 255;
                end = (float) value / (float) 255;
                AlphaAnimation animationSound = new AlphaAnimation(start, end);
                animationSound.setDuration(1000);
                animationSound.setFillAfter(true);
                AlphaAnimation animationSoundContainerMe = new AlphaAnimation(start, end);
                animationSoundContainerMe.setDuration(1000);
                animationSoundContainerMe.setFillAfter(true);

                viewHolder.imageViewSoundMe.setAnimation(animationSound);
                viewHolder.imageViewSoundContainerMe.setAnimation(animationSoundContainerMe);

                // Run the animations.
                animationSound.start();
                animationSoundContainerMe.start();
            } else {
                // Run animation.
                AlphaAnimation animationSound = new AlphaAnimation(start, end);
                // A 1 ms animation with setFillAfter keeps the end alpha, so the target shows at
                // once.
                animationSound.setDuration(1);
                animationSound.setFillAfter(true);
                AlphaAnimation animationSoundContainerMe = new AlphaAnimation(start, end);
                animationSoundContainerMe.setDuration(1);
                animationSoundContainerMe.setFillAfter(true);

                viewHolder.imageViewSoundMe.setAnimation(animationSound);
                viewHolder.imageViewSoundContainerMe.setAnimation(animationSoundContainerMe);

                // Run the animations.
                animationSound.start();
                animationSoundContainerMe.start();
            }
        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the views' space in the layout.
     */
    private void hideUsername(ViewHolder viewHolder) {
        viewHolder.textViewName.setVisibility(View.INVISIBLE);
        viewHolder.textViewDash.setVisibility(View.INVISIBLE);
    }

    /**
     * Even in groups only the name becomes visible, set in the black weight of the font; the dash
     * stays invisible.
     */
    private void showUsername(ViewHolder viewHolder, Message item) {
        viewHolder.textViewName.setVisibility(View.VISIBLE);
        viewHolder.textViewDash.setVisibility(View.INVISIBLE);

        viewHolder.textViewName.setText(item.getUser().getName());
        viewHolder.textViewName.setTypeface(Lato.getBlack(mContext));
    }

    /**
     * Tapping the message that is playing or downloading stops it. Any other tap stops the current
     * playback, records the tapped message as current, and then either plays a built-in sound for
     * SOUND_MESSAGE_TYPE, plays a downloaded audio file directly, or starts DownloadService so
     * that DownloadReceiver plays the file later. Example: the first tap on local id 7 sets
     * mCurrentPlayingId to 7 and plays; a second tap matches 7 and stops.
     */
    private static void playSound(Context pContext, Message pMessage, ImageView pImageView) {
        if (mCurrentPlayingId == pMessage.getLocalId()) {
            // Stop it because it's already been reproduced.
            stopSound();

            // Cleared here as well because stopSound changes state only when a player already
            // exists.
            mPlaying = false;
        } else {
            if (mPlaying) {
                stopSound();

                mPlaying = false;
            }

            // Set before playback or the download starts, so a second tap on the same row takes
            // the stop branch even while the file is still downloading.
            mCurrentPlayingId = pMessage.getLocalId();

            if (pMessage.getType().equals(ParseConstants.SOUND_MESSAGE_TYPE)) {
                playSound(pContext, pMessage.getSound());
            } else {
                if (pMessage.getDownload()) {
                    // If you have the audio saved, play it.
                    playAudio(pContext, pMessage.getPath(), pImageView);
                } else {
                    // Download the audio.
                    Intent intent = new Intent(pContext, DownloadService.class);
                    // Pass the url of the audio.
                    intent.putExtra("url", pMessage.getPath());
                    // Create a new ResultReceiver to receive results.
                    intent.putExtra("receiver", new DownloadReceiver(new Handler(), pImageView));
                    // The message's remote id goes with the request so the receiver can store the
                    // downloaded path against it.
                    intent.putExtra("messageId", pMessage.getId());
                    // Start the service.
                    pContext.startService(intent);
                }
            }
        }
    }

    /**
     * If nothing is playing, resets any previous player and animation, animates the row's drawable
     * and plays pFileName; when playback completes, the player is released and the drawable
     * returns to its first frame. If something is playing, the call only stops it.
     */
    private static void playAudio(Context pContext, String pFileName, ImageView pImageView) {
        if (!mPlaying) {
            mPlaying = true;

            // Wrapped in a catch because stopSound or a completion listener may already have
            // released the previous player, and mAudioMessageAnimation is null if only sounds have
            // played so far.
            if (mMediaPlayer != null) {
                try {
                    mAudioMessageAnimation.stop();
                    mAudioMessageAnimation.selectDrawable(0);
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                } catch (Exception ignore) {}
            }

            // The cast requires the view to hold an AnimationDrawable. getView gives AUDIO_MESSAGE_TYPE
            // rows the playing_audio_message drawable, and only those rows reach this call.
            mAudioMessageAnimation = (AnimationDrawable) pImageView.getDrawable();
            // Recorded so that stopSound can reset this animation when another tap stops playback.
            mAnimationDrawableRunning = mAudioMessageAnimation;
            mAudioMessageAnimation.start();

            // MediaPlayer.create returns null when it cannot prepare the source, which the check
            // below handles.
            mMediaPlayer = MediaPlayer.create(pContext, Uri.parse(pFileName));
            // An audio that can't be opened plays nothing, and the row stops animating.
            if (mMediaPlayer == null) {
                mAudioMessageAnimation.stop();
                mAudioMessageAnimation.selectDrawable(0);
                mPlaying = false;
                mCurrentPlayingId = 0;
                return;
            }
            try {
                mMediaPlayer.start();
                // Attached after start(); it releases the shared player, clears the current id so
                // the next tap on this row plays again, and resets the animation to frame 0.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        try {
                            mMediaPlayer.stop();
                            mMediaPlayer.release();
                            mPlaying = false;
                            mCurrentPlayingId = 0;
                        } catch (Exception ignore) {}

                        mAudioMessageAnimation.stop();
                        mAudioMessageAnimation.selectDrawable(0);
                    }
                });
            } catch (Exception ignore) {}
        } else {
            // Stop it because it's already been reproduced.
            stopSound();
        }
    }

    /**
     * Does nothing until a player has been created. Otherwise it resets the running audio
     * animation if there is one, releases the player, and clears mPlaying and mCurrentPlayingId.
     * mMediaPlayer still refers to the released instance, so later stop and release calls on it
     * run inside catches.
     */
    private static void stopSound() {
        if (mMediaPlayer != null) {
            // Stop the animation.
            if (mAnimationDrawableRunning != null) {
                mAnimationDrawableRunning.stop();
                mAnimationDrawableRunning.selectDrawable(0);
                mAnimationDrawableRunning = null;
            }

            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            } catch (Exception ignore) {}
            mPlaying = false;
            mCurrentPlayingId = 0;
        }
    }

    /**
     * Plays the sound's raw resource on the shared player after logging a play event. A call made
     * while mPlaying is true stops playback instead. No frame animation is started, so stopping
     * one of these sounds only releases the player.
     */
    private static void playSound(Context pContext, Sound sound) {
        if (!mPlaying) {
            // Set mPlaying to true because we are going to play.
            mPlaying = true;

            // Analytics.
            SlanggerParseAnalytics.trackPlaySound(pContext, sound.getId());

            // Reset player.
            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                } catch (Exception ignore) {}
            }

            mMediaPlayer = MediaPlayer.create(pContext, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + ROOT_FOLDER + pContext.getPackageName() + "/raw/" + sound.getName()));
            // A sound that can't be loaded plays nothing.
            if (mMediaPlayer == null) {
                mPlaying = false;
                mCurrentPlayingId = 0;
                return;
            }
            try {
                mMediaPlayer.start();
            } catch (Exception ignore) {}
            // On completion, releases the player and clears the current id so that the next tap on
            // the row plays the sound again.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try {
                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mPlaying = false;
                        mCurrentPlayingId = 0;
                    } catch (Exception ignore) {}
                }
            });
        } else {
            // Stop it because it's already been reproduced.
            stopSound();
        }
    }

    /**
     * Uses the static mContext, so the toast is shown through the context of the most recently
     * created adapter.
     */
    private static void showErrorMessage() {
        Toast.makeText(mContext, R.string.no_saved_error_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Calls the SEND_SOUND_FUNCTION_NAME Cloud function with the sender, conversation and sound
     * ids. It saves the message as sent with the returned remote id on OK_CODE, and as error with
     * an empty id on any other code or on an exception.
     */
    private void callSendSoundParseCloudFunction(final Message pMessage) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Get user id.
        params.put(ParseConstants.USER_ID_PARAM_NAME, pMessage.getUser().getId());
        // Get Conversation.
        params.put(ParseConstants.CONVERSATION_ID_PARAM_NAME, pMessage.getConversation().getId());
        // Get Sound.
        params.put(ParseConstants.SOUND_ID_PARAM_NAME, pMessage.getSound().getId());

        ParseCloud.callFunctionInBackground(ParseConstants.SEND_SOUND_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {
                if (e == null) {
                    ///////////////// SUCCESS /////////////////
                    int code = result.get(ParseConstants.CODE_RESPONSE_TAG) == null ? 0 : (Integer) result.get(ParseConstants.CODE_RESPONSE_TAG);
                    switch (code) {
                        case ParseConstants.OK_CODE:
                            // Get message id.
                            String messageId = (String) result.get(ParseConstants.RESPONSE_TAG);
                            // Update that is sent.
                            MessageInteractor.saveMessage(mContext, pMessage.getLocalId(), messageId, pMessage.getConversation().getId(), pMessage.getUser().getId(), pMessage.getSound().getId(), true, Message.STATUS_SENT);
                            notifyDataSetChanged();
                            break;
                        default:
                            // Update that there was an error.
                            MessageInteractor.saveMessage(mContext, pMessage.getLocalId(), "", pMessage.getConversation().getId(), pMessage.getUser().getId(), pMessage.getSound().getId(), true, Message.STATUS_ERROR);
                            notifyDataSetChanged();
                            break;
                    }
                } else {
                    // Update that there was an error.
                    MessageInteractor.saveMessage(mContext, pMessage.getLocalId(), "", pMessage.getConversation().getId(), pMessage.getUser().getId(), pMessage.getSound().getId(), true, Message.STATUS_ERROR);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks. If the file cannot be opened, nothing
     * is uploaded and the message stays failed.
     */
    private void sendRecordAudio(final int pLocalId, String pFileName) {
        InputStream is = null;
        try {
            File file = new File(pFileName);
            is = new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int bytesRead = 0;
        try {
            while (is != null && (bytesRead = is.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            // After a read error the bytes read so far stay in bos, and the code below uploads
            // them.
            e.printStackTrace();
        }
        byte[] bytes = bos.toByteArray();

        // The upload name comes from FilePresenter.getAudioFileName, not from the local file's
        // name.
        final ParseFile recordAudio = new ParseFile(FilePresenter.getAudioFileName(), bytes);

        // Loads the stored message by local id so the record can be rebuilt with its conversation,
        // user and local path.
        final Message message = MessageInteractor.getMessage(mContext, pLocalId);

        // The sending state is saved before the upload starts and keeps the local path, so a later
        // retry can read the file again.
        MessageInteractor.saveAudioMessage(mContext, pLocalId, "", message.getConversation().getId(), message.getUser().getId(), message.getPath(), true, Message.STATUS_SENDING);
        notifyDataSetChanged();

        recordAudio.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The Cloud function is called only after the file has been stored, with the
                // device user's id and the saved ParseFile.
                if (e == null) {
                    // Call audio conversation.
                    callSendAudioParseCloudFunction(pLocalId, UserInteractor.getMyUser(mContext).getId(), message.getConversation().getId(), recordAudio);
                } else {
                    // Update that there was an error.
                    MessageInteractor.saveAudioMessage(mContext, pLocalId, "", message.getConversation().getId(), message.getUser().getId(), message.getPath(), true, Message.STATUS_ERROR);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Calls the SEND_AUDIO_FUNCTION_NAME Cloud function with the uploaded file. The callback saves
     * the message as sent with the returned id on OK_CODE and as error with an empty id otherwise,
     * keeping the local path in both cases.
     */
    private void callSendAudioParseCloudFunction(final int pLocalId, String userId, String conversationId, ParseFile recordAudioFile) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Get user id.
        params.put(ParseConstants.USER_ID_PARAM_NAME, userId);
        // Get Conversation.
        params.put(ParseConstants.CONVERSATION_ID_PARAM_NAME, conversationId);
        // Get audio.
        params.put(ParseConstants.AUDIO_FILE_PARAM_NAME, recordAudioFile);

        ParseCloud.callFunctionInBackground(ParseConstants.SEND_AUDIO_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {
                // Reloaded inside the callback so the save uses the values stored now, not those
                // captured before the upload.
                Message message = MessageInteractor.getMessage(mContext, pLocalId);
                if (e == null) {
                    ///////////////// SUCCESS /////////////////
                    int code = (Integer) result.get(ParseConstants.CODE_RESPONSE_TAG);
                    switch (code) {
                        case ParseConstants.OK_CODE:

                            // Get message id.
                            String messageId = (String) result.get(ParseConstants.RESPONSE_TAG);

                            // Update that is sent.
                            MessageInteractor.saveAudioMessage(mContext, pLocalId, messageId, message.getConversation().getId(), message.getUser().getId(), message.getPath(), true, Message.STATUS_SENT);
                            notifyDataSetChanged();
                            break;
                        default:
                            // Update that there was an error.
                            MessageInteractor.saveAudioMessage(mContext, pLocalId, "", message.getConversation().getId(), message.getUser().getId(), message.getPath(), true, Message.STATUS_ERROR);
                            notifyDataSetChanged();
                            break;
                    }
                } else {
                    // Update that there was an error.
                    MessageInteractor.saveAudioMessage(mContext, pLocalId, "", message.getConversation().getId(), message.getUser().getId(), message.getPath(), true, Message.STATUS_ERROR);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Holds one row's views, found once when the row is inflated. The Me fields serve the device
     * user's own messages; the others, apart from progressBar, serve other users' messages, and
     * getView shows one group and hides the other. progressBar is looked up but never changed
     * here.
     */
    private static class ViewHolder {
        TextView textViewName;
        TextView textViewDash;
        TextView textViewDate;
        ImageView imageViewUser;
        ImageView imageViewSound;
        ImageView imageViewBorderUser;
        ImageView imageViewSoundContainer;
        ProgressBar progressBar;

        ImageView imageViewSoundMe;
        ImageView imageViewStatusMe;
        ImageView imageViewSoundContainerMe;
        TextView textViewDateMe;
    }
}
