/*
 * Shows the grid of sounds outside a conversation: a tap plays a bundled raw sound, and a long
 * press opens SendSoundActivity with that sound's id. getView binds each button to its Sound. The
 * click listener and playSound share the class's static player and playing flag, so only one sound
 * from this grid plays at a time. Sound names are lower-cased before the drawable and raw resource
 * URIs are built.
 */
package com.pririnor.slangger.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import at.markushi.ui.CircleButton;

import com.pririnor.slangger.R;
import com.pririnor.slangger.activities.SendSoundActivity;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.helpers.SlanggerParseAnalytics;

import java.util.ArrayList;

public class SoundsGridItemAdapter extends ArrayAdapter<Sound> {

    private static final String ROOT_FOLDER = "://";
    private static final String DRAWABLE_FOLDER = "/drawable/";
    private static final String RAW_FOLDER = "/raw/";
    private static boolean mIsSending = false;
    /**
     * Static fields are shared by all instances of this adapter but not with the conversation
     * grid, which keeps its own player.
     */
    private static MediaPlayer mMediaPlayer;
    private static boolean mIsPlaying;
    private final Context mContext;
    private final ArrayList<Sound> mSounds;
    private String mSoundId;


    public SoundsGridItemAdapter(Context context, ArrayList<Sound> sounds) {
        super(context, R.layout.activity_conversation, sounds);
        mContext = context;
        mSounds = sounds;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.grid_item_sound_2, null);
            holder = new ViewHolder();
            holder.buttonSound = (CircleButton) convertView.findViewById(R.id.buttonSound);
            convertView.setTag(holder);
        }

        else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Sound item = mSounds.get(position);
        holder.buttonSound.setImageURI(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+ROOT_FOLDER+mContext.getPackageName()+DRAWABLE_FOLDER+item.getName().toLowerCase()));

        holder.buttonSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A second tap on the sound that is still playing stops it. Any other tap switches
                // mSoundId and plays the new sound, and playSound releases the old player first.
                if (item.getId().equals(mSoundId) && mIsPlaying) {
                    // user wants to stop the same sound
                    mMediaPlayer.stop();
                    mIsPlaying = false;
                }

                else {
                    mSoundId = item.getId();
                    if (mIsSending) {
                        mIsSending = false;
                    }
                    else {
                        playSound(mContext, item);
                    }

                }

            }
        });

        holder.buttonSound.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // mSoundId is updated here so that a later tap on the same sound is matched
                // against it.
                mSoundId = item.getId();
                Intent intent = new Intent(mContext, SendSoundActivity.class);
                intent.putExtra("soundId", mSoundId);
                mContext.startActivity(intent);
                // Consumed, so the lifted finger plays nothing.
                return true;
            }
        });
        return convertView;
    }

    /**
     * Stops and releases any previous player before creating a new one. The exception from
     * stopping a player already released on completion is ignored. A sound that can't be loaded
     * plays nothing.
     */
    private static void playSound(Context pContext, Sound sound) {
        SlanggerParseAnalytics.trackPlaySound(pContext, sound.getId());
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            } catch (Exception ignored) {

            }
        }
        // The same lower-cased name is used in the raw folder, so each sound's audio and icon
        // share one resource name.
        mMediaPlayer = MediaPlayer.create(pContext,
                Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+ROOT_FOLDER+pContext.getPackageName()+RAW_FOLDER+sound.getName().toLowerCase()));
        if (mMediaPlayer == null) {
            mIsPlaying = false;
            return;
        }
        try {
            mMediaPlayer.start();
            mIsPlaying = true;
        } catch (Exception ignored) {
        }

        // Completion clears mIsPlaying, so a tap after the sound ends plays it again instead of
        // calling stop.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    mIsPlaying = false;
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Holds the button found once at inflation so that recycled views skip the lookup.
     */
    private static class ViewHolder {
        CircleButton buttonSound;
    }

}
