/*
 * Shows one conversation as a scrolling list of sound and recorded-audio messages, with a
 * swipeable pager of sound packs and a hold-to-record button below it. On resume it loads the
 * newest page of messages from local storage, marks them read and clears the notification. The
 * refresh button pages in older messages, and getNewMessage appends single new ones and may play
 * them. Recorded audio is saved locally as sending, uploaded as a Parse file, then passed to a
 * cloud function whose reply marks the message sent or error. The conversation, list, adapter and
 * message list are static, so the static getNewMessage works on whatever instance last assigned
 * them.
 */
package com.pririnor.slangger.activities;

import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.activities.base.SlanggerActivity;
import com.pririnor.slangger.adapters.SingleMessagesListItemAdapter;
import com.pririnor.slangger.adapters.SoundsGridConversationItemAdapter;
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.customViews.ViewPagerSlangger;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.fragments.SoundPackFragment;
import com.pririnor.slangger.helpers.SlanggerParseAnalytics;
import com.pririnor.slangger.helpers.UIHelpers;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.MessageInteractor;
import com.pririnor.slangger.interactors.SoundInteractor;
import com.pririnor.slangger.interactors.UserInteractor;
import com.pririnor.slangger.presenters.FilePresenter;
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

public class ConversationActivity extends SlanggerActivity implements SoundsGridConversationItemAdapter.ConversationInterface {

    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static final String RAW_FOLDER = "/raw/";
    private static final String ROOT_FOLDER = "://";
    /**
     * Page size for loading messages: the first load takes at least this many, and each refresh
     * adds up to this many older ones.
     */
    private static final int NUMBER_OF_MESSAGES = 20;
    private CircleButton mRefreshButton;
    private ViewPagerSlangger mViewPager;
    private MenuItem mMuteMenuItem;
    /**
     * True while storage holds messages beyond those in the adapter; it gates the refresh button
     * in the scroll listener and is recomputed by checkMoreMessages.
     */
    private boolean mMoreMessages;
    /**
     * These static fields are written by each instance in getIntentData, onCreate, loadUIElements
     * and getMessages, and read by the static getNewMessage, scrollToItem and scrollToBottomList.
     * An instance must have been created and resumed before getNewMessage is called, or mListView,
     * mAdapter and mMessages are unset.
     */
    private static String mConversationId;
    private static Conversation mConversation;
    private static SingleMessagesListItemAdapter mAdapter;
    private static ArrayList<Message> mMessages;
    private static LinearLayout mEmptyConversation;
    private static ListView mListView;
    private NotificationManager mNotificationManager;
    private ImageButton mRecordImageButton;
    /**
     * One indicator image per sound pack, in the same key order the pager adapter uses, so index i
     * matches page i.
     */
    private ArrayList<ImageView> mIndicators;

    public ConversationActivity() {
        mMoreMessages = false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }
        // The conversation is looked up and the message list created before super.onCreate, and
        // modifyActionBar reads mConversation afterwards, so this order must be kept.
        getIntentData();
        mMessages = new ArrayList<>();
        super.onCreate(savedInstanceState);
        modifyActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversation, menu);
        mMuteMenuItem = menu.findItem(R.id.action_mute);
        // The mute item's checked state and icon mirror the stored muted flag each time the menu
        // is built.
        if (mConversation.getMuted()) {
            mMuteMenuItem.setChecked(true);
            mMuteMenuItem.setIcon(R.drawable.mute_on);
        } else {
            mMuteMenuItem.setChecked(false);
            mMuteMenuItem.setIcon(R.drawable.mute_off);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_mute) {
            // The item is flipped by hand; the new state is the opposite of the old one, and it
            // picks both the icon and which analytics event is sent.
            final boolean checked = mMuteMenuItem.isChecked();
            mMuteMenuItem.setChecked(!checked);
            if (!checked) {
                mMuteMenuItem.setIcon(R.drawable.mute_on);
                SlanggerParseAnalytics.trackMuteConversation(this, mConversationId);
            } else {
                mMuteMenuItem.setIcon(R.drawable.mute_off);
                SlanggerParseAnalytics.trackUnMuteConversation(this, mConversationId);
            }
            // The stored muted flag is toggled rather than set, so it stays in step with the menu
            // only if both started equal, which onCreateOptionsMenu ensures.
            ConversationInteractor.toggleMutedConversation(this, mConversation);
        }

        // Every item, including mute, still goes to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private void modifyActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            final View v = View.inflate(this, R.layout.conversation_action_bar, null);
            actionBar.setCustomView(v);
            final Toolbar parent = (Toolbar) v.getParent();
            // Zero content insets let the custom view span the full toolbar width.
            parent.setContentInsetsAbsolute(0, 0);


            final TextView title = (TextView) v.findViewById(android.R.id.title);
            title.setTypeface(Lato.getBold(this));
            title.setText(getTitleString());
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    actionBarCustomViewClickListener();
                }
            });

            final ImageView imageViewPhoto = (ImageView) v.findViewById(R.id.imageView);
            // Groups show their own image; a one-to-one chat shows the first member's photo,
            // looked up again from storage by id.
            if (mConversation.isGroup()) {
                UIHelpers.setImageURL(this, imageViewPhoto, mConversation.getImageURL(), R.drawable.group_placeholder);
            } else {
                //In this case the pic of the group will be the pic of the user.
                final User user = UserInteractor.getUser(this, mConversation.getUsers().get(0).getId());
                UIHelpers.setImageURL(this, imageViewPhoto, user.getImageURL(), R.drawable.user_placeholder);
            }

            // Tapping the photo area acts as the back button, while tapping the title opens
            // conversation info.
            final View view = v.findViewById(R.id.imageContainer);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notification manager must be set before getMessages, which cancels the conversation
        // notification through it.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tells the application which conversation is on screen until onPause clears it.
        SlanggerApplication.conversationResumed(mConversationId);
        getMessages();
        // Runs after getMessages because it uses the adapter's item count as the offset for the
        // more-messages check.
        checkMoreMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SlanggerApplication.conversationPaused();
    }

    @Override
    public Message saveSoundMessage(final int pLocalId, final String pId, final String userId, final String soundId, final String conversationId, final boolean pRead, final int pStatus) {
        // The interface passes user and sound before conversation, but saveMessage takes the
        // conversation first, so the arguments are reordered here.
        return saveMessage(pLocalId, pId, conversationId, userId, soundId, pRead, pStatus);
    }

    @Override
    public void getNewMessage(final int pLocalId) {
        // Messages sent from this device use pMe true, so they are appended and scrolled to but
        // never played or tracked.
        getNewMessage(this, pLocalId, true);
    }

    @Override
    public void refreshConversation() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Returns by restarting MainActivity with CLEAR_TOP and NEW_TASK and finishing this
        // screen, instead of popping the back stack.
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_conversation;
    }


    @Override
    protected String getTitleString() {
        // Group chats use the group name; otherwise the title is the first member's name, matching
        // the photo chosen in modifyActionBar.
        return mConversation.isGroup() ? mConversation.getName() : UserInteractor.getUser(this, mConversation.getUsers().get(0).getId()).getName();
    }

    @Override
    protected void loadUIElements() {
        mListView = (ListView) findViewById(R.id.conversation_list);
        mRefreshButton = (CircleButton) findViewById(R.id.refresh_button);
        final HashMap<String, ArrayList<Sound>> soundPacks = SoundInteractor.getSoundPacks(this);
        final SoundPacksPagerAdapter soundPacksPagerAdapter = new SoundPacksPagerAdapter(getSupportFragmentManager(), soundPacks);
        mViewPager = (ViewPagerSlangger) findViewById(R.id.pager);
        mViewPager.setAdapter(soundPacksPagerAdapter);

        mEmptyConversation = (LinearLayout) findViewById(R.id.emptyConversation);

        final LinearLayout soundPackIndicatorsContainer = (LinearLayout) findViewById(R.id.soundPackIndicatorsContainer);

        mIndicators = new ArrayList<>();
        // One indicator is inflated per pack key; only the first gets the selected image, since
        // the pager starts on page 0.
        for (final String s : soundPacks.keySet()) {
            final LinearLayout indicator = (LinearLayout) View.inflate(this, R.layout.sound_pack_indicator, null);
            final ImageView imageView = (ImageView) indicator.findViewById(R.id.imageViewSoundPackIndicator);
            if (mIndicators.size() == ZERO) {
                imageView.setImageResource(R.drawable.sound_pack_selected);
            }
            soundPackIndicatorsContainer.addView(indicator);

            mIndicators.add(imageView);
        }

        mRecordImageButton = (ImageButton) findViewById(R.id.imageButtonRecord);

        // Pressing the button sets the global recording flag and opens RecordAudioActivity for a
        // result; lifting the finger clears the flag. On Lollipop and later the button is shared
        // into the new screen with the "change_bounds" transition name.
        mRecordImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SlanggerApplication.setIsRecording(true);
                    final Intent intent = new Intent(ConversationActivity.this, RecordAudioActivity.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(ConversationActivity.this, mRecordImageButton, "change_bounds");

                        startActivityForResult(intent, IntentConstants.RECORD_AUDIO_REQUEST_CODE, options.toBundle());
                    } else {
                        startActivityForResult(intent, IntentConstants.RECORD_AUDIO_REQUEST_CODE);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    SlanggerApplication.setIsRecording(false);
                }
                // Returning false leaves the touch unconsumed, so the button's normal press
                // handling still runs.
                return false;
            }
        });

    }

    @Override
    protected void setEvents() {
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Selecting position 20 after prepending a full page keeps the message that was at
                // the top in view: with 20 older messages added, the old first item moves from
                // index 0 to index 20.
                mRefreshButton.setVisibility(View.INVISIBLE);
                getMoreMessages();
                mListView.setSelection(NUMBER_OF_MESSAGES);
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Every indicator is reset to unselected first, so exactly the one at the new page
                // position ends up selected.
                final int numIndicators = mIndicators.size();
                for (int numIndicator = ZERO; numIndicator < numIndicators; numIndicator++) {
                    mIndicators.get(numIndicator).setImageResource(R.drawable.sound_pack_unselected);
                    if (numIndicator == position) {
                        mIndicators.get(numIndicator).setImageResource(R.drawable.sound_pack_selected);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });
    }

    @Override
    protected void setFonts() {
        final TextView textViewSendSoundExplanation = (TextView) findViewById(R.id.send_sound_explanation);
        textViewSendSoundExplanation.setTypeface(Lato.getBold(this));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == IntentConstants.RECORD_AUDIO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                // The saved message starts with local id 0, an empty server id and status sending;
                // the local id stored in the returned message is what later updates use.
                final String audioPath = data.getStringExtra(IntentConstants.FILE_URI_PARAM_NAME);
                // Status 0: the message is being sent
                final Message message = saveAudioMessage(0, "", UserInteractor.getMyUser(this).getId(), mConversationId, audioPath, true, Message.STATUS_SENDING);
                sendRecordAudio(message.getLocalId(), audioPath);
            }
        }
    }

    private void getIntentData() {
        mConversationId = getIntent().getStringExtra(IntentConstants.CONVERSATION_PARAM_NAME);
        mConversation = ConversationInteractor.getConversation(this, mConversationId);
    }

    private void setOnScrollListener() {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // The refresh button shows only when the first row is on screen and older messages
                // remain; on Lollipop and later the list must also report canScrollList(ZERO) as
                // false. Any other scroll position hides it.
                if (firstVisibleItem == ZERO) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (mMoreMessages && !view.canScrollList(ZERO)) {
                            mRefreshButton.setVisibility(View.VISIBLE);
                        } else {
                            mRefreshButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (mMoreMessages) {
                            mRefreshButton.setVisibility(View.VISIBLE);
                        } else {
                            mRefreshButton.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    mRefreshButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private Message saveMessage(final int pLocalId, final String pId, final String pConversationId, final String pUserId, final String pSoundId, final boolean pRead, final int pStatus) {
        return MessageInteractor.saveMessage(this, pLocalId, pId, pConversationId, pUserId, pSoundId, pRead, pStatus);
    }

    private void getMessages() {
        // Rebuilds the list from scratch on each resume, so messages that arrived while paused are
        // included.
        mMessages.clear();
        int unreadMessagesCount = ConversationInteractor.getUnreadMessagesOfConversation(this, mConversationId);
        // Loads the larger of the page size and the unread count, so every unread message is on
        // screen: 25 unread loads 25, 5 unread loads 20.
        int messagesNeeded = NUMBER_OF_MESSAGES;
        if (unreadMessagesCount > NUMBER_OF_MESSAGES) {
            messagesNeeded = unreadMessagesCount;
        }

        // The store returns newest first; iterating from the last index backwards puts the oldest
        // at the top of the list and the newest at the bottom.
        final ArrayList<Message> messages = MessageInteractor.getMessagesFromTo(this, mConversationId, ZERO, messagesNeeded);

        final int lastMessageIndex = messages.size() - ONE;
        if (messages.size() > ZERO) {
            mEmptyConversation.setVisibility(View.INVISIBLE);
        }

        for (int numMessage = lastMessageIndex; numMessage >= ZERO; numMessage--) {
            final Message message = messages.get(numMessage);
            mMessages.add(message);
            if (!message.getRead()) {
                MessageInteractor.setMessageRead(this, message.getLocalId(), true);
                // Each unread message is marked read, and the notification tagged with this user's
                // id and id 0 is cancelled.
                mNotificationManager.cancel(SlanggerApplication.getUserId(this), ZERO);
            }
        }
        SlanggerApplication.updateBadgeCount(this);

        // A new adapter is made on each load; the last argument is true when the conversation has
        // more than one member.
        mAdapter = new SingleMessagesListItemAdapter(this, mMessages, SlanggerApplication.getUserId(this), mConversation.getUsers().size() != ONE);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // Jumps to the first unread message: with 5 unread of 20 loaded, index 20 minus 5 gives
        // 15, the oldest unread one. With none unread the list stays at the bottom through
        // transcript mode.
        if (unreadMessagesCount != ZERO) {
            scrollToItem(messagesNeeded - unreadMessagesCount);
        }
        // Always-scroll transcript mode keeps the list pinned to the newest message as items are
        // added; getMoreMessages switches it off.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        setOnScrollListener();
    }

    private static void scrollToItem(final int pItem) {
        // Posting defers the selection until the list has processed its new data, so the position
        // exists when applied.
        mListView.post(new Runnable() {

            @Override
            public void run() {
                mListView.setSelection(pItem);
            }
        });
    }

    private static void scrollToBottomList() {
        mListView.post(new Runnable() {

            @Override
            public void run() {
                // Selects the last item; this runs after notifyDataSetChanged so the new count is
                // used.
                mListView.setSelection(mAdapter.getCount() - ONE);
            }
        });
    }

    private void checkMoreMessages() {
        // Passes the adapter count as the offset, so it answers whether any message exists beyond
        // those already shown.
        mMoreMessages = MessageInteractor.areMoreMessages(this, mConversationId, mAdapter.getCount());
    }

    private void getMoreMessages() {
        // Transcript mode is turned off so adding older messages at the top does not jump the list
        // to the bottom.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        final int currentMessagesCount = mAdapter.getCount();
        // Asks for the range from the current count to 20 past it, the next older page in the
        // store's newest-first order.
        final ArrayList<Message> messages = MessageInteractor.getMessagesFromTo(this, mConversationId, currentMessagesCount, currentMessagesCount + NUMBER_OF_MESSAGES);

        final int numMessages = messages.size();

        for (int numMessage = ZERO; numMessage < numMessages; numMessage++) {
            final Message message = messages.get(numMessage);
            // Each message is inserted at index 0 in the order returned, so the oldest of the page
            // ends on top: with 20 shown, item 20 goes in first and item 39 ends at the very top.
            mMessages.add(ZERO, message);
            if (!message.getRead()) {
                MessageInteractor.setMessageRead(this, message.getLocalId(), true);
            }
        }
        SlanggerApplication.updateBadgeCount(this);
        mAdapter.notifyDataSetChanged();
        checkMoreMessages();
    }

    public static void getNewMessage(final Context pContext, final int pLocalId, final boolean pMe) {
        // Transcript mode is turned back on in case getMoreMessages disabled it, so the appended
        // message is scrolled into view.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        final Message message = MessageInteractor.getMessage(pContext, pLocalId);
        // The message is marked read at once because it is shown in the open conversation.
        MessageInteractor.setMessageRead(pContext, pLocalId, true);
        mMessages.add(message);
        mAdapter.notifyDataSetChanged();
        scrollToBottomList();
        // Only messages from others may make sound; a muted conversation records an analytics
        // event instead of playing.
        if (!pMe) {
            if (!mConversation.getMuted()) {
                final AudioManager audio = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
                final int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // A music stream volume of zero is taken as a silenced phone and tracked, but the
                // sound is still played.
                if (currentVolume == ZERO) {
                    //phone is on mute
                    SlanggerParseAnalytics.trackMessageReceivedOnMutedPhone(pContext, message.getSound().getId(), message.getConversation().getId());
                }
                playSound(pContext, message);
                SlanggerApplication.updateBadgeCount(pContext);
            } else {
                SlanggerParseAnalytics.trackMessageReceivedOnMutedConversation(pContext, message.getSound().getId(), message.getConversation().getId());
            }
        }
        mEmptyConversation.setVisibility(View.INVISIBLE);
    }


    private static void playSound(final Context pContext, final Message message) {
        final MediaPlayer mediaPlayer = MediaPlayer.create(pContext, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + ROOT_FOLDER + pContext.getPackageName() + RAW_FOLDER + message.getSound().getName()));
        mediaPlayer.start();
        // Each playback creates its own player, which stops and releases itself when the sound
        // finishes.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        });

    }

    private void actionBarCustomViewClickListener() {
        openConversationInfo();
    }

    private void openConversationInfo() {
        final Intent conversationInformationIntent = new Intent(this, ConversationInformationActivity.class);
        conversationInformationIntent.putExtra(IntentConstants.CONVERSATION_PARAM_NAME, mConversationId);
        conversationInformationIntent.putExtra(IntentConstants.FROM_CONVERSATION_PARAM_NAME, true);
        startActivity(conversationInformationIntent);
    }

    private void sendRecordAudio(final int pLocalId, final String pFileName) {
        InputStream is = null;
        try {
            // Reads the whole recording into memory in 1024-byte chunks so it can be wrapped in a
            // ParseFile.
            final File file = new File(pFileName);
            is = new FileInputStream(file);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] b = new byte[1024];
        int bytesRead = ZERO;
        try {
            while (is != null && ((bytesRead = is.read(b)) != -1)) {
                bos.write(b, ZERO, bytesRead);
            }
            if (is != null) {
                is.close();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }

        final byte[] bytes = bos.toByteArray();
        // The upload runs in the background; the callback runs later, when this activity may
        // already be gone.
        final ParseFile recordAudio = new ParseFile(FilePresenter.getAudioFileName(), bytes);

        recordAudio.saveInBackground(new SaveCallback() {
            @Override
            public void done(final ParseException e) {
                if (e == null) {

                    // Only after the file is stored does the cloud function get called with it; a
                    // failed upload marks the local message as error and redraws the list.
                    callSendAudioParseCloudFunction(pLocalId, UserInteractor.getMyUser(ConversationActivity.this).getId(), mConversationId, recordAudio);
                } else {
                    // Status 2: error sending the message
                    saveAudioMessage(pLocalId, "", UserInteractor.getMyUser(ConversationActivity.this).getId(), mConversationId, pFileName, true, Message.STATUS_ERROR);
                    refreshConversation();
                }
            }
        });

    }

    private Message saveAudioMessage(final int pLocalId, final String pId, final String userId, final String conversationId, final String path, final boolean pRead, final int pStatus) {
        // Saving with an existing local id updates that message, which is how the status moves
        // from sending to sent or error.
        return MessageInteractor.saveAudioMessage(this, pLocalId, pId, conversationId, userId, path, pRead, pStatus);
    }

    private void callSendAudioParseCloudFunction(final int pLocalId, final String userId, final String conversationId, final ParseFile recordAudioFile) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put(ParseConstants.USER_ID_PARAM_NAME, userId);
        params.put(ParseConstants.CONVERSATION_ID_PARAM_NAME, conversationId);
        params.put(ParseConstants.AUDIO_FILE_PARAM_NAME, recordAudioFile);

        // The cloud function links the uploaded audio to this user and conversation; its reply
        // holds a code, and on success the new server id.
        ParseCloud.callFunctionInBackground(ParseConstants.SEND_AUDIO_FUNCTION_NAME, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {

                // The send is tracked before the outcome is checked, so failed sends are counted
                // too.
                SlanggerParseAnalytics.trackSendRecordedAudioSound(ConversationActivity.this, recordAudioFile.getUrl(), conversationId);
                // The stored message is reloaded to reuse its file path when saving the new
                // status.
                final Message message = MessageInteractor.getMessage(ConversationActivity.this, pLocalId);
                if (e == null) {
                    // Only the OK code counts as sent and stores the returned server id; any other
                    // code, or an exception, saves status error with an empty id.
                    int code = (Integer) result.get(ParseConstants.CODE_RESPONSE_TAG);
                    switch (code) {
                        case ParseConstants.OK_CODE:
                            final String id = (String) result
                                    .get(ParseConstants.RESPONSE_TAG);
                            // Status 1: the message was sent
                            saveAudioMessage(pLocalId, id, userId, conversationId, message.getPath(), true, Message.STATUS_SENT);
                            refreshConversation();
                            break;
                        default:
                            saveAudioMessage(pLocalId, "", userId, conversationId, message.getPath(), true, Message.STATUS_ERROR);
                            refreshConversation();
                            break;
                    }
                } else {
                    saveAudioMessage(pLocalId, "", userId, conversationId, message.getPath(), true, Message.STATUS_ERROR);
                    refreshConversation();
                }
            }
        });
    }


    /*
     * A {@link FragmentPagerAdapter} that returns the pack with the regarding position.
     */
    public class SoundPacksPagerAdapter extends FragmentPagerAdapter {

        private final HashMap<String, ArrayList<Sound>> mPacks;

        public SoundPacksPagerAdapter(final FragmentManager fm, final HashMap<String, ArrayList<Sound>> pPacks) {
            super(fm);
            mPacks = pPacks;
        }

        @Override
        public Fragment getItem(final int position) {
            // Each page is a SoundPackFragment for the pack key at that position in the map's key
            // order, the same order used to build the indicators.
            return SoundPackFragment.newInstance((String) mPacks.keySet().toArray()[position], ConversationActivity.this);
        }

        @Override
        public int getCount() {
            // One page per sound pack key.
            return mPacks.keySet().size();
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Pages have no titles; the indicator dots show the position.
            return "";
        }
    }

}
