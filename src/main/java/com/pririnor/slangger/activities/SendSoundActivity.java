/*
 * Lets the user send one sound, named by the "soundId" intent extra, to friend and group
 * conversations, or share it with phone contacts who do not have the app. loadUIElements fills the
 * friend and group lists from local conversations and starts GetContacts, which fills a third list
 * in the background. Tapping a row flips that conversation's selected flag, and the flags in
 * mFriends and mGroups are the state shared by the click handlers, areConversationsSelected and
 * onOptionsItemSelected. The finish action saves one message per selected conversation locally,
 * then calls the send-sound cloud function for it. The share row calls the invite cloud function
 * and opens a share chooser with the returned text. Tapping the image starts or stops playback
 * through mMediaPlayer and mPlaying.
 */
package com.pririnor.slangger.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.activities.base.SlanggerActivity;
import com.pririnor.slangger.adapters.ContactsSendListItemAdapter;
import com.pririnor.slangger.adapters.ConversationListItemAdapter;
import com.pririnor.slangger.constants.ParseConstants;
import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.DynamicSize;
import com.pririnor.slangger.helpers.SlanggerParseAnalytics;
import com.pririnor.slangger.helpers.UIHelpers;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.MessageInteractor;
import com.pririnor.slangger.interactors.SoundInteractor;
import com.pririnor.slangger.interactors.UserInteractor;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

public class SendSoundActivity extends SlanggerActivity implements
		ContactsSendListItemAdapter.SendSharedSoundListener
{
	/** String used to contain all the path of the application's resources */
	private static final String		ROOT_FOLDER					= "://";
	/** String used to contain all the path of the application's drawables */
	private static final String		DRAWABLE_FOLDER				= "/drawable/";

	/** ID of the sound desired to send */
	private String					mSoundId;
	/** Image view to display the sound */
	private ImageView				mImageViewSound;
	/** List view to display the friends */
	private ListView				mListViewFriends, mListViewGroups;
	/** List view to display the contacts without the app */
	private ListView				mListViewContactsWithoutApp;
	/** Conversations adapter for friends */
	private ConversationListItemAdapter	mAdapterFriends, mAdapterGroups;
	/** Lists of conversations */
	private ArrayList<Conversation>	mFriends, mGroups;
	/** Item to display the share the sound */
	private RelativeLayout			mShareSound;
	/** Progress bar when loading */
	private RelativeLayout			mProgressBar;


	@Override
	protected void onCreate(final Bundle pSavedInstanceState)
	{
		// Read before super.onCreate so that mSoundId is already set if the superclass runs the
		// hooks below, which use it. A missing extra leaves it null.
		this.mSoundId = this.getIntent().getStringExtra("soundId");

		super.onCreate(pSavedInstanceState);
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.activity_send_sound;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void loadUIElements()
	{
		// The views must be looked up first, because loadConversations and setEvents work on these
		// fields.
		this.mProgressBar = (RelativeLayout) this
				.findViewById(R.id.progress_bar);

		// Get the list view
		this.mListViewFriends = (ListView) this.findViewById(R.id.friendsList);
		this.mListViewGroups = (ListView) this.findViewById(R.id.groupsList);
		this.mListViewContactsWithoutApp = (ListView) this
				.findViewById(R.id.contactsWithoutAppList);
		this.mShareSound = (RelativeLayout) this.findViewById(R.id.shareSound);
		this.mImageViewSound = (ImageView) this
				.findViewById(R.id.imageViewSound);

		// Set the image
		this.mImageViewSound.setImageURI(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
				+ ROOT_FOLDER
				+ this.getPackageName()
				+ DRAWABLE_FOLDER
				+ SoundInteractor.getSound(this, this.mSoundId).getName()));

		final View headerFriends = UIHelpers.getHeaderListView(this,
				R.string.your_contacts, R.layout.list_header_with_padding);
		final View headerGroups = UIHelpers.getHeaderListView(this,
				R.string.my_groups, R.layout.list_header_with_padding);

		// Load conversations
		this.loadConversations(headerFriends, headerGroups);
	}

	/**
	 * Fills the friend and group lists and hides a list when it has no entries. It then resizes
	 * both lists after a short delay and starts the contacts fetch.
	 */
	@SuppressWarnings("deprecation")
	private void loadConversations(final View pHeaderFriends,
			final View pHeaderGroups)
	{
		// Get the friends and groups
		this.mFriends = ConversationInteractor.getConversations(this);
		// Drops the first conversation returned, so it is never shown or offered for selection.
		// The same is done for groups below.
		this.mFriends.remove(0);

		this.mGroups = ConversationInteractor.getGroupConversations(this);
		this.mGroups.remove(0);

		// Init the adapters
		this.mAdapterFriends = new ConversationListItemAdapter(this,
				this.mFriends);
		this.mAdapterGroups = new ConversationListItemAdapter(this,
				this.mGroups);

		// Hide the groups if they don't exist
		if (this.mGroups.size() == 0)
		{
			((LinearLayout) this.mListViewGroups.getParent())
					.removeView(this.mListViewGroups);
		}

		// Hide the friends if they don't exist
		if (this.mFriends.size() == 0)
		{
			((LinearLayout) this.mListViewFriends.getParent())
					.removeView(this.mListViewFriends);
		}

		// Each list gets a header, so list position 0 is the header and data rows start at
		// position 1. This is why the click handlers use pPosition - 1. Headers are added before
		// setAdapter, which older Android versions require.
		this.mListViewFriends.addHeaderView(pHeaderFriends);
		this.mListViewGroups.addHeaderView(pHeaderGroups);

		this.mListViewFriends.setAdapter(this.mAdapterFriends);
		this.mListViewGroups.setAdapter(this.mAdapterGroups);

		// Waits about 100 ms on a worker thread, then adjusts both list heights on the UI thread,
		// since views may only be touched there. An interrupt only makes the resize happen sooner.
		new Thread(new Runnable() {
			public void run()
			{
				try
				{
					// Short delay before resizing the lists
					Thread.sleep(100);
				}
				catch (final InterruptedException e)
				{
				}

				SendSoundActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						DynamicSize
								.setListViewContactsHeightBasedOnChildren(
										SendSoundActivity.this,
										SendSoundActivity.this.mListViewFriends);
						DynamicSize
								.setListViewContactsHeightBasedOnChildren(
										SendSoundActivity.this,
										SendSoundActivity.this.mListViewGroups);
					}
				});

			}
		}).start();

		// Get the contacts
		new GetContacts().execute();
	}

	@Override
	protected void setEvents()
	{
		// Tapping row 3 flips the selection of mFriends index 2. The finish item is then enabled
		// only while at least one friend or group is selected.
		this.mListViewFriends
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> pParent,
							final View pView, final int pPosition, final long pId)
					{
						// Don't do anything for the title
						if (pPosition == 0) { return; }

						final boolean selected = SendSoundActivity.this.mFriends
								.get(pPosition - 1).getIsSelected();

						SendSoundActivity.this.mFriends.get(pPosition - 1)
								.setIsSelected(!selected);

						SendSoundActivity.this.mAdapterFriends
								.notifyDataSetChanged();

						// Enable or disable the button depending on how many
						// conversations are selected
						if (SendSoundActivity.this.areConversationsSelected())
						{
							SendSoundActivity.this.mFinishMenuItem
									.setEnabled(true);
						}
						else
						{
							SendSoundActivity.this.mFinishMenuItem
									.setEnabled(false);
						}
					}
				});

		// Same toggle as the friends list, but on mGroups. The enable rule still covers both
		// lists.
		this.mListViewGroups.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> pParent,
					final View pView, final int pPosition, final long pId)
			{
				// Don't do anything for the title
				if (pPosition == 0) { return; }

				final boolean selected = SendSoundActivity.this.mGroups
						.get(pPosition - 1).getIsSelected();

				SendSoundActivity.this.mGroups.get(pPosition - 1)
						.setIsSelected(!selected);

				SendSoundActivity.this.mAdapterGroups.notifyDataSetChanged();

				// Enable or disable the button depending on how many
				// conversations are selected
				if (SendSoundActivity.this.areConversationsSelected())
				{
					SendSoundActivity.this.mFinishMenuItem.setEnabled(true);
				}
				else
				{
					SendSoundActivity.this.mFinishMenuItem.setEnabled(false);
				}
			}
		});

		// Asks the server for an invitation for this sound from the current user. The share
		// chooser opens from the callback.
		this.mShareSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View pView)
			{
				SendSoundActivity.this.callInviteParseCloudFunction(
						SlanggerApplication.getUserId(SendSoundActivity.this),
						SendSoundActivity.this.mSoundId);
			}
		});

		// Each tap toggles playback: the first starts the sound and the next stops it.
		this.mImageViewSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View pView)
			{
				SendSoundActivity.this.playSound(
						SendSoundActivity.this,
						SoundInteractor.getSound(SendSoundActivity.this,
								SendSoundActivity.this.mSoundId));
			}
		});
	}

	@Override
	protected void setFonts()
	{
		((TextView) this.findViewById(R.id.textViewShareSoundTitle))
				.setTypeface(Lato.getBold(this));

		((TextView) this.findViewById(R.id.textViewShareSoundDescription))
				.setTypeface(Lato.getRegular(this));
	}

	@Override
	protected String getTitleString()
	{
		return this.getString(R.string.title_activity_send_sound);
	}

	/**
	 * Set in onCreateOptionsMenu. Until then it is null, and the list click handlers enable or
	 * disable it.
	 */
	private MenuItem	mFinishMenuItem;

	/**
	 * Replaces the continue item's view with a custom OK layout. Taps on a custom action view do
	 * not reach onOptionsItemSelected by themselves, so the OK button forwards them with
	 * mFinishMenuItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.menu_send_sound, pMenu);

		this.mFinishMenuItem = pMenu.findItem(R.id.action_continue);

		// Add the custom view to the action bar
		final View myCustomView = View.inflate(this, R.layout.ok_menu_item,
				null);

		final RelativeLayout mainLayout = (RelativeLayout) myCustomView
				.findViewById(R.id.relativeLayoutOkMenuItem);

		final Button okButton = (Button) mainLayout
				.findViewById(R.id.buttonMenuOk);
		final TextView okTextView = (TextView) mainLayout
				.findViewById(R.id.textViewTitle);

		okTextView.setTypeface(Lato.getBold(this));

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View pView)
			{
				SendSoundActivity.this
						.onOptionsItemSelected(SendSoundActivity.this.mFinishMenuItem);
			}
		});

		this.mFinishMenuItem.setActionView(myCustomView);

		return super.onCreateOptionsMenu(pMenu);
	}

	/**
	 * For action_continue, sends the sound to each selected friend, then each selected group, in
	 * list order. It then finishes right away, without waiting for the cloud calls, whose
	 * callbacks still run later.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem pItem)
	{
		final int id = pItem.getItemId();
		if (id == R.id.action_continue)
		{
			for (final Conversation conversation : this.mFriends)
			{
				if (conversation.getIsSelected())
				{
					this.sendSound(conversation.getId());
				}
			}

			for (final Conversation conversation : this.mGroups)
			{
				if (conversation.getIsSelected())
				{
					this.sendSound(conversation.getId());
				}
			}

			this.finish();
		}

		return super.onOptionsItemSelected(pItem);
	}

	/**
	 * Expects the progress image's drawable to be an AnimationDrawable and restarts its frames
	 * each time it is shown.
	 */
	private void showProgressBar()
	{
		this.mProgressBar.setVisibility(View.VISIBLE);

		final AnimationDrawable frameAnimation = (AnimationDrawable) ((ImageView) this.mProgressBar
				.findViewById(R.id.imageView)).getDrawable();

		frameAnimation.start();
	}

	/**
	 * INVISIBLE keeps the layout space. No count is kept, so the first of several running tasks to
	 * finish hides the bar for all of them.
	 */
	private void hideProgressBar()
	{
		this.mProgressBar.setVisibility(View.INVISIBLE);
	}

	private void sendSound(final String pConversationId)
	{
		final String senderId = SlanggerApplication
				.getUserId(SendSoundActivity.this);
		// The message is saved locally first with local id 0, an empty server id and
		// STATUS_SENDING. The callback saves it again under the returned local id.
		final String soundId = this.mSoundId;

		// First of all store the message locally

		final Message message = MessageInteractor.saveMessage(
				SendSoundActivity.this, 0, "", pConversationId, senderId,
				soundId, true, Message.STATUS_SENDING);

		// The local id returned by the first save is passed on, so the callback can rewrite that
		// same record rather than add a new one.
		this.callSendSoundParseCloudFunction(message.getLocalId(), senderId,
				soundId, pConversationId);
	}

	/**
	 * Calls the send-sound cloud function with user, conversation and sound ids, and shows the
	 * progress bar while it runs. On an OK code, the local message gets its server id and
	 * STATUS_SENT.
	 */
	private void callSendSoundParseCloudFunction(final int pLocalId,
			final String pUserId, final String pSoundId,
			final String pConversationId)
	{
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(ParseConstants.USER_ID_PARAM_NAME, pUserId);
		params.put(ParseConstants.CONVERSATION_ID_PARAM_NAME, pConversationId);
		params.put(ParseConstants.SOUND_ID_PARAM_NAME, pSoundId);

		this.showProgressBar();

		ParseCloud.callFunctionInBackground(ParseConstants.SEND_SOUND_FUNCTION_NAME, params,
				new FunctionCallback<HashMap<String, Object>>() {
					public void done(final HashMap<String, Object> result,
							final ParseException e)
					{
						SendSoundActivity.this.hideProgressBar();

						// Analytics is recorded whether the call succeeded or not.
						SlanggerParseAnalytics
								.trackSendSoundFromSoundsSection(
										SendSoundActivity.this, pSoundId,
										pConversationId);

						if (e == null)
						{
							// A missing code is treated as 0 instead of unboxing null.
							final int code = result.get(ParseConstants.CODE_RESPONSE_TAG) == null ? 0 : (Integer) result.get(ParseConstants.CODE_RESPONSE_TAG);

							switch (code)
							{
							case ParseConstants.OK_CODE:

								// Update locally
								final String serverId = (String) result
										.get(ParseConstants.RESPONSE_TAG);
								// Rewrites the same local record with the server id and STATUS_SENT.
								MessageInteractor.saveMessage(
										SendSoundActivity.this, pLocalId,
										serverId, pConversationId, pUserId,
										pSoundId, true, Message.STATUS_SENT);
								break;
							// Any code other than OK_CODE shows a generic error, and the local
							// message keeps STATUS_SENDING.
							default:
								SendSoundActivity.this
										.showError(R.string.unknown_error);
							}
						}
						else
						{
							int error = R.string.unknown_error;

							// Only a failed connection gets its own message. Every other
							// ParseException shows the generic error.
							if (e.getCode() == ParseException.CONNECTION_FAILED)
							{
								error = R.string.no_internet_connection;
							}

							SendSoundActivity.this.showError(error);
						}
					}
				});
	}

	/**
	 * Takes a string resource id, not text, and shows it as a long toast.
	 */
	private void showError(final int pString)
	{
		Toast.makeText(this, pString, Toast.LENGTH_LONG).show();
	}

	/**
	 * Friends are checked before groups, and the first selected one found returns true. It returns
	 * false when both lists are empty.
	 */
	private boolean areConversationsSelected()
	{
		for (final Conversation conversation : this.mFriends)
		{
			if (conversation.getIsSelected()) { return true; }
		}

		for (final Conversation conversation : this.mGroups)
		{
			if (conversation.getIsSelected()) { return true; }
		}

		return false;
	}


	/**
	 * Shows the progress bar, loads contacts on a background thread using the stored country code,
	 * then fills the contacts-without-app list on the UI thread.
	 */
	private class GetContacts extends
			AsyncTask<Void, Void, HashMap<String, Object>>
	{
		@Override
		protected void onPreExecute()
		{
			SendSoundActivity.this.showProgressBar();
		}

		@Override
		protected HashMap<String, Object> doInBackground(final Void... pInputs)
		{
			return UserInteractor.getContacts(SendSoundActivity.this,
					SlanggerApplication.getCountryCode(SendSoundActivity.this));
		}

		@Override
		protected void onPostExecute(final HashMap<String, Object> pResult)
		{
			SendSoundActivity.this.hideProgressBar();

			// A null result leaves the list with no header and no rows.
			if (pResult != null)
			{
				// The header is added before addRows sets the adapter, and the size is set only
				// after the rows exist, so the height counts them.
				this.addHeaders();
				this.addRows(pResult);
				this.modifySize();
			}
		}

		private void modifySize()
		{
			DynamicSize
					.setListViewContactsHeightBasedOnChildren(
							SendSoundActivity.this,
							SendSoundActivity.this.mListViewContactsWithoutApp);
		}

		/**
		 * Fills the list from the result's "noUsers" entry, which is cast to ArrayList<User>. The
		 * adapter also gets this activity as its SendSharedSoundListener, so it can drive the
		 * progress bar.
		 */
		@SuppressWarnings("unchecked")
		private void addRows(final HashMap<String, Object> pResult)
		{
			final ArrayList<User> contactsWithoutApp = new ArrayList<User>();
			final ContactsSendListItemAdapter contactsWithoutAppAdapter = new ContactsSendListItemAdapter(
					SendSoundActivity.this, contactsWithoutApp,
					SendSoundActivity.this.mSoundId, SendSoundActivity.this);
			contactsWithoutApp
					.addAll((ArrayList<User>) pResult.get("noUsers"));
			SendSoundActivity.this.mListViewContactsWithoutApp
					.setAdapter(contactsWithoutAppAdapter);
			contactsWithoutAppAdapter.notifyDataSetChanged();

		}

		private void addHeaders()
		{
			final View headerWithoutApp = UIHelpers.getHeaderListView(
					SendSoundActivity.this, R.string.contacts_without_app,
					R.layout.list_header_with_padding);

			SendSoundActivity.this.mListViewContactsWithoutApp
					.addHeaderView(headerWithoutApp);
		}

	}

	/**
	 * Calls the invite cloud function with sender and sound ids. On an OK code, the returned
	 * invitation text is shared through the system chooser.
	 */
	private void callInviteParseCloudFunction(final String pUserId,
			final String pSoundId)
	{
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(ParseConstants.SENDER_ID_PARAM_NAME, pUserId);
		params.put(ParseConstants.SOUND_ID_PARAM_NAME, pSoundId);

		this.showProgressBar();

		ParseCloud.callFunctionInBackground(ParseConstants.INVITE_CONTACT_FUNCTION_NAME, params,
				new FunctionCallback<HashMap<String, Object>>() {
					public void done(final HashMap<String, Object> result,
							final ParseException e)
					{
						SlanggerParseAnalytics.trackShareSound(
								SendSoundActivity.this, pSoundId);
						SendSoundActivity.this.hideProgressBar();

						if (e == null)
						{
							// Unlike the send callback, this unboxes the code directly.
							final int code = (Integer) result.get(ParseConstants.CODE_RESPONSE_TAG);

							switch (code)
							{
							case ParseConstants.OK_CODE:
								final String invitationText = (String) result
										.get(ParseConstants.RESPONSE_TAG);

								final Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								// The shared text is "<user name> " followed by the
								// send_sound_text string, then the invitation text, with no
								// separator added before the invitation.
								sendIntent.putExtra(
										Intent.EXTRA_TEXT,
										SlanggerApplication
												.getUserName(SendSoundActivity.this)
												+ " "
												+ SendSoundActivity.this
														.getString(R.string.send_sound_text)
												+ invitationText);
								sendIntent.setType("text/plain");
								SendSoundActivity.this.startActivity(Intent
										.createChooser(
												sendIntent,
												SendSoundActivity.this
														.getString(R.string.share)));
								break;
							default:
								SendSoundActivity.this
										.showError(R.string.unknown_error);
							}
						}
						else
						{
							int error = R.string.unknown_error;

							if (e.getCode() == ParseException.CONNECTION_FAILED)
							{
								error = R.string.no_internet_connection;
							}

							SendSoundActivity.this.showError(error);
						}
					}
				});
	}

	// To control the sound
	private MediaPlayer	mMediaPlayer;
	/**
	 * Whether the last tap started playback. onCompletion and stopSound set it back to false.
	 */
	private boolean		mPlaying;

	private void playSound(final Context pContext, final Sound pSound)
	{
		if (this.mPlaying)
		{
			this.stopSound();
			this.mPlaying = false;
		}
		else
		{
			this.mPlaying = true;
			SlanggerParseAnalytics.trackPlaySoundFromSoundsSection(pContext,
					pSound.getId());

			// The old player may already be released by onCompletion or stopSound, and stop on a
			// released MediaPlayer throws. Any such exception is ignored.
			if (this.mMediaPlayer != null)
			{
				try
				{
					this.mMediaPlayer.stop();
					this.mMediaPlayer.release();
				}
				catch (final Exception e)
				{

				}
			}

			// MediaPlayer.create returns null if the resource cannot be prepared. Errors when
			// starting are ignored.
			this.mMediaPlayer = MediaPlayer.create(pContext,
					Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
							+ ROOT_FOLDER + pContext.getPackageName()
							+ "/raw/" + pSound.getName()));

			try
			{

				this.mMediaPlayer.start();

			}
			catch (final Exception e)
			{

			}

			// When playback ends, the player is stopped and released and mPlaying is cleared, so
			// the next tap starts a new player.
			this.mMediaPlayer
					.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(final MediaPlayer pMp)
						{
							try
							{
								SendSoundActivity.this.mMediaPlayer.stop();
								SendSoundActivity.this.mMediaPlayer.release();
								SendSoundActivity.this.mPlaying = false;
							}
							catch (final Exception e)
							{
							}

						}
					});
		}

	}

	/**
	 * Does nothing when no player exists. The field is not cleared after release, which is why
	 * later stop and release calls sit in try blocks.
	 */
	private void stopSound()
	{
		if (this.mMediaPlayer != null)
		{
			this.mMediaPlayer.stop();
			this.mMediaPlayer.release();
			this.mPlaying = false;
		}
	}

	/**
	 * Called by the contacts adapter through SendSharedSoundListener, and mapped onto this
	 * activity's progress bar.
	 */
	@Override
	public void showLoading()
	{
		this.showProgressBar();
	}

	@Override
	public void hideLoading()
	{
		this.hideProgressBar();
	}
}
