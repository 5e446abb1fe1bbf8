/*
 * Shows the conversation between the signed-in user and one contact and lets the user send, delete
 * and copy messages. onCreateView reads the contact row named by the "buddyid" argument, then
 * starts a CursorLoader whose callbacks feed message rows to MyCursorAdapter. onResume binds
 * ConnectionService and registers the typing receiver, and onPause undoes both. The bound service
 * sends chat messages and typing state and supplies the last-activity time shown in the action-bar
 * subtitle. A multi-select action mode deletes or copies checked rows, and a deletion sets a flag
 * so the next load rewrites the contact's last message.
 */
package com.bradero.linkedinChat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bradero.linkedinChat.database.ContactsDatabaseHelper;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.database.ProfileDatabaseHelper;
import com.bradero.linkedinChat.globals.Globals;
import com.bradero.linkedinChat.globals.Utilities;
import com.bradero.linkedinChat.helpers.ChatSectionCursorAdapter;
import com.bradero.linkedinChat.services.ConnectionService;
import com.bradero.linkedinChat.settings.AppPreferences;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The host must pass a "buddyid" string argument holding the contact's row id, because
 * onCreateView reads it unconditionally.
 */
public class ChatDetailFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	ListView listView;

	Context thisContext;
	/**
	 * Created with a null cursor; onLoadFinished swaps in the message cursor and onLoaderReset
	 * removes it.
	 */
	MyCursorAdapter mAdapter;
	EditText msgET;
	ImageButton sendMsgBTN;
	/**
	 * Filled from the contact row in onCreateView: contactJid keys message queries and sending,
	 * while contactUserName (the linkedin_id column) keys typing state, last activity, calls,
	 * invites and the profile screen.
	 */
	String contactName, userPicUrl, contactImageUrl, userName, buddyId,
			contactJid, contactUserName;
	Cursor c;
	/**
	 * True when the contact's is_registered column is non-zero; it chooses between service chat
	 * and a LinkedIn message and hides or shows the invite action.
	 */
	boolean isAppContact;
	TextView title, subtitle;

	IntentFilter intentFilter;
	TypingStatusReceiver typingStatusReceiver;

	/**
	 * Created with the fragment, so posted runnables run on that thread; it delays the "stopped
	 * typing" report.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Set as soon as binding is requested, before the connection arrives, so doUnbindService can
	 * unbind even if mBoundService is still null.
	 */
	boolean mIsBound;

	/**
	 * Stays null until onServiceConnected, and every caller checks for null before using it.
	 */
	private ConnectionService mBoundService;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ConnectionServiceBinder, so this connection only works with
			// that service's binder.
			mBoundService = ((ConnectionService.ConnectionServiceBinder) service).getService();

			setUpSubtitle();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity becomes the context for binding, dialogs, toasts and database helpers for
		// the fragment's lifetime.
		thisContext = getActivity();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.chat_activity_layout, container, false);

		// Must run before the contact is read, because it assigns the title and subtitle views
		// that the contact name and later status updates are written into.
		setCustomAB();

		typingStatusReceiver = new TypingStatusReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction("TYPING_ACTION");

		userName = AppPreferences.getUserName(thisContext);

		buddyId = getArguments().getString("buddyid");

		Log.i("buddyId", buddyId);

		// Appending the id to the contacts URI selects the single contact row.
		c = getActivity()
				.getContentResolver()
				.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_CONTACTS,
						buddyId), null, null, null, null);

		// If no row matches, every contact field stays null and the title keeps the activity title
		// set by setCustomAB.
		if (c.moveToFirst()) {

			contactName = c.getString(c
					.getColumnIndex("first_name"))
					+ " "
					+ c.getString(c
							.getColumnIndex("last_name"));
			contactUserName = c
					.getString(c
							.getColumnIndex("linkedin_id"));
			contactJid = c.getString(c
					.getColumnIndex("jid"));
			contactImageUrl = c
					.getString(c
							.getColumnIndex("pic_url"));
			isAppContact = c
					.getInt(c
							.getColumnIndex("is_registered")) != 0;

			title.setText(contactName);
		}
		c.close();

		// Rebuilds the menu now that isAppContact is known, so onPrepareOptionsMenu shows or hides
		// the invite item correctly.
		getActivity().supportInvalidateOptionsMenu();

		// The home icon lives under a different id on the native action bar from Ice Cream
		// Sandwich onward than in the ActionBarSherlock view; either way it shows the contact
		// picture with no_img as fallback.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			ImageView homeIV = (ImageView) getActivity().findViewById(android.R.id.home);
			UrlImageViewHelper.setUrlDrawable(homeIV, contactImageUrl, R.drawable.no_img);
		}
		else{
			ImageView homeIV = (ImageView) getActivity().findViewById(R.id.abs__home);
			UrlImageViewHelper.setUrlDrawable(homeIV, contactImageUrl, R.drawable.no_img);
		}

		// Shared static state naming the open conversation; onPause clears it and onResume sets it
		// again.
		Globals.currentChatWindowBuddyUserName = contactJid;

		userPicUrl = ProfileDatabaseHelper.getUserPicUrl(thisContext);
		listView = (ListView) v.findViewById(R.id.listview);
		mAdapter = new MyCursorAdapter(getActivity(), null);

		// Multiple choice keeps several rows checked at once; the checked row ids are message ids
		// that the action mode appends to the messages URI.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// Outside action mode a tap is unchecked at once so no selection builds up; inside
				// it the tap toggles the row and the count is updated.
				if (mMode == null) {

					listView.setItemChecked(pos, false);
				} else {
					itemLongClicked(pos, id);
				}

			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {

				// A long press checks the row first so itemLongClicked finds at least one checked
				// item and starts the action mode.
				listView.setItemChecked(pos, true);

				itemLongClicked(pos, id);
				return true;
			}
		});

		sendMsgBTN = (ImageButton) v.findViewById(R.id.sendMsgBTN);
		msgET = (EditText) v.findViewById(R.id.msgET);

		msgET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Every edit reports "typing" to registered contacts while the service is
				// connected.
				if (mBoundService != null && mBoundService.isConnected() && isAppContact) {
					mBoundService.sendUserTypingStatus(contactUserName, true);
				}

				// Removing the pending stop here and reposting it in afterTextChanged restarts the
				// timer on each edit: keys at 0 s and 0.4 s give one stop report at 1.4 s.
				mHandler.removeCallbacks(typingStatusRunnnable);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// report "stopped typing" once the text has been idle for a second
				mHandler.postDelayed(typingStatusRunnnable, 1000L);
			}
		});

		sendMsgBTN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Registered contacts are messaged through the service by jid; anyone else gets a
				// confirmation dialog and a LinkedIn message instead.
				if (isAppContact) {
					// The text stays in the box until the service is bound.
					if (!TextUtils.isEmpty(msgET.getText().toString()) && mBoundService != null) {
						mBoundService.sendMessage(msgET.getText()
								.toString(), contactJid);
						msgET.setText("");
					}
				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							thisContext);
					builder.setTitle("User not registered");
					builder.setMessage(
							"Message will be send as a LinkedIn message to the user. Do you want to send the message?");
					builder.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									String subject = "Message received from "
											+ getString(R.string.app_name)
											+ " app for android";

									// The text is read when YES is pressed, not when the send
									// button was tapped, and is sent to the contact's LinkedIn id
									// with a fixed subject.
									Globals.sendAndSaveLinkedInMessage(thisContext,
											contactUserName, subject, msgET
													.getText().toString());
									
									msgET.setText("");
								}
							});
					builder.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder.show();
				}

			}
		});

		// onCreateLoader captures contactJid and userName, so restarting loader 1 makes the query
		// use the values just read.
		getActivity().getSupportLoaderManager().restartLoader(
				1, null, this);

		// The contact row id doubles as the notification id, so buddyId must parse as an int or
		// Integer.parseInt throws NumberFormatException.
		Utilities.clearNotification(thisContext, Integer.parseInt(buddyId));

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Attaches loader 1 to the fragment's own LoaderManager, which is separate from the
		// activity's manager restarted in onCreateView.
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onPause() {

		// An empty string marks that no conversation is in the foreground while paused.
		Globals.currentChatWindowBuddyUserName = "";

		if (mBoundService != null) {
			doUnbindService();
		}
		// Only valid after onResume registered the receiver, which the lifecycle order guarantees.
		getActivity().unregisterReceiver(typingStatusReceiver);

		super.onPause();
	}

	@Override
	public void onResume() {

		Globals.currentChatWindowBuddyUserName = contactJid;

		if (mBoundService == null) {
			// Binding is asynchronous; the subtitle is filled once onServiceConnected runs.
			doBindService();
		}
		getActivity().registerReceiver(typingStatusReceiver, intentFilter);

		super.onResume();
	}

	@Override
	public void onDestroy() {

		// Reverses the flags set by setCustomAB so the host's normal title returns.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
				false);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(
				true);

		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Matches both directions of the conversation; the four arguments fill the placeholders in
		// order: contact to user, user to contact. With no sort order, rows arrive in the
		// provider's default order.
		String selection = "(from_user=? AND to_user=?) OR (from_user=? AND to_user=?)";

		String[] selectionArgs = { contactJid, userName, userName, contactJid };

		CursorLoader loader = new CursorLoader(getActivity(),
				DataProvider.CONTENT_URI_MESSAGES,
				null, selection, selectionArgs, null);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each load also resets the contact's unread counter, so messages arriving while the
		// screen is open count as read.
		mAdapter.swapCursor(cursor);
		ContactsDatabaseHelper.resetUnreadCounter(thisContext, buddyId);

		// Set by the delete action: after the reload, the last adapter item's msg becomes the
		// contact's last_msg, or "" when nothing is left; deleting the newest of three messages
		// stores the second one's text.
		if (isItemDeleted) {

			String lastMessage = "";

			if (mAdapter != null && mAdapter.getCount() > 0) {
				Cursor c = (Cursor) mAdapter.getItem(mAdapter.getCount() - 1);
				lastMessage = c.getString(c
						.getColumnIndex("msg"));
			}

			ContentValues values = new ContentValues();
			values.put("last_msg", lastMessage);
			getActivity().getContentResolver().update(
					Uri.withAppendedPath(DataProvider.CONTENT_URI_CONTACTS,
							buddyId), values, null, null);

			isItemDeleted = false;
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so the loader can release its cursor.
		mAdapter.swapCursor(null);
	}

	void doBindService() {
		// Establish a connection with the service.
		thisContext.bindService(new Intent(thisContext, ConnectionService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;

	}

	void doUnbindService() {
		// Guards against unbinding a connection that was never bound or was already unbound.
		if (mIsBound) {
			// Detach our existing connection.
			thisContext.unbindService(mConnection);
			mIsBound = false;
			// onResume binds again only when this is null.
			mBoundService = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i("ChatDetailFragment", "onCreateOptionsMenu");

		inflater.inflate(R.menu.menu_chat_detail, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.i("ChatDetailFragment", "onPrepareOptionsMenu");

		MenuItem action_invite = menu
				.findItem(R.id.action_invite);

		// The invite action is offered only to contacts who are not registered.
		if (isAppContact) {
			action_invite.setVisible(false);
		} else {
			action_invite.setVisible(true);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Recognised items report consumed; other ids take the superclass result.
		boolean consumed = true;

		switch (item.getItemId()) {

		case R.id.action_call:

			Intent i = new Intent(thisContext, VideoCallActivity.class);
			// The "buddyId" extra carries the LinkedIn id here, not the contact row id used
			// elsewhere.
			i.putExtra("buddyId", contactUserName);
			startActivity(i);

			break;

		case R.id.action_invite:

			Globals.actionInvite(thisContext, contactUserName);
			break;

		case R.id.action_clear_conversation:

			ContactsDatabaseHelper.clearChatHistory(thisContext, contactJid);
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}

	/**
	 * Queries last activity on a new thread and posts every view change back through
	 * runOnUiThread; nothing happens if the service is gone or the fragment has lost its activity.
	 */
	void setUpSubtitle() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				if (mBoundService != null) {

					// 0 means online, -1 means unknown, otherwise seconds since last activity
					final long lastactivity = mBoundService.getLastAcivity(contactUserName);

					if (getActivity() != null) {
						if (lastactivity == 0) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									subtitle.setText("Online");
									subtitle.setVisibility(View.VISIBLE);
								}
							});

						} else if (lastactivity == -1) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									subtitle.setText("");
									subtitle.setVisibility(View.GONE);
								}
							});
						} else {
							int totalSeconds = (int) lastactivity;
							long secondsToday = System.currentTimeMillis();
							// The multiplication is done in long, so large second counts do not
							// overflow int; 3600 seconds at 15:00 gives 14:00, shown as "last seen
							// today at 2:00PM".
							long timeDifference = secondsToday - (totalSeconds * 1000L);

							SimpleDateFormat formatter;

							if (DateUtils.isToday(timeDifference)) {
								formatter = new SimpleDateFormat(
										"'today at 'h:mma", Locale.getDefault());
							} else {
								// Older times show the clock time, a comma, then day/month/year.
								formatter = new SimpleDateFormat("h:mma','dd/MM/yyyy",
										Locale.getDefault());
							}

							String dateString = formatter.format(new Date(
									timeDifference));

							Log.i("date", dateString);

							final String subtitleString = "last seen "
									+ dateString;

							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									subtitle.setText(subtitleString);
									subtitle.setVisibility(View.VISIBLE);
									// Selecting the view lets a TextView configured for marquee
									// scroll long subtitle text.
									subtitle.setSelected(true);
								}
							});
						}
					}
				}
			}
		});

		t.start();
	}

	/**
	 * Rows whose from_user contains the user name are drawn as the user's own bubble with a
	 * delivery icon; other rows with a non-null from_user are drawn as the contact's bubble.
	 */
	public final class MyCursorAdapter extends ChatSectionCursorAdapter {

		private Context mContext;

		public MyCursorAdapter(Context context, Cursor c) {
			super(context, c, R.layout.mylistheader, 4);
			mContext = context;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			final LayoutInflater inflater = LayoutInflater.from(mContext);
			// Inflated with the adapter's stored context rather than the context passed in.
			View v = inflater.inflate(R.layout.chat_detail_row, parent, false);

			return v;
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {

			String from_user = c
					.getString(c
							.getColumnIndex("from_user"));
			String msg = c.getString(c
					.getColumnIndex("msg"));
			String timeStamp = c
					.getString(c
							.getColumnIndex("timeStamp"));
			int deliveryStatus = c
					.getInt(c
							.getColumnIndex("delivery_status"));

			RelativeLayout user_chat_circleRLT = (RelativeLayout) v
					.findViewById(R.id.user_chat_circleRLT);
			RelativeLayout sender_chat_circleRLT = (RelativeLayout) v
					.findViewById(R.id.sender_chat_circleRLT);

			// A substring match, not equality, decides that a row was sent by the user.
			if (from_user != null && from_user.contains(userName)) {

				TextView receiver_chat_message_TV = (TextView) v
						.findViewById(R.id.receiver_chat_message_TV);
				TextView receiverTimeStampTV = (TextView) v
						.findViewById(R.id.receiverTimeStampTV);
				ImageView deliveryStatusIV = (ImageView) v
						.findViewById(R.id.deliveryStatusIV);

				receiver_chat_message_TV.setVisibility(View.VISIBLE);
				receiver_chat_message_TV.setText(msg);

				Linkify.addLinks(receiver_chat_message_TV, Linkify.ALL);

				// Only the text after "at", trimmed, is shown, so "today at 10:30" shows "10:30".
				if (!TextUtils.isEmpty(timeStamp)) {
					receiverTimeStampTV.setText(timeStamp.split("at")[1]
							.trim());
				}

				user_chat_circleRLT.setVisibility(View.VISIBLE);
				sender_chat_circleRLT.setVisibility(View.GONE);

				// delivery_status 0 shows pending, 1 shows the tick, any other value shows the
				// send icon.
				if (deliveryStatus == 0) {
					deliveryStatusIV.setImageResource(R.drawable.pending);
				} else if (deliveryStatus == 1) {
					deliveryStatusIV.setImageResource(R.drawable.tick_icon);
				} else {
					deliveryStatusIV.setImageResource(R.drawable.send);
				}

			} else if (from_user != null) {

				TextView sender_chat_message_TV = (TextView) v
						.findViewById(R.id.sender_chat_message_TV);
				TextView senderTimeStampTV = (TextView) v
						.findViewById(R.id.senderTimeStampTV);

				sender_chat_message_TV.setText(msg);
				sender_chat_message_TV.setVisibility(View.VISIBLE);
				Linkify.addLinks(sender_chat_message_TV, Linkify.ALL);

				if (!TextUtils.isEmpty(timeStamp)) {
					senderTimeStampTV
							.setText(timeStamp.split("at")[1].trim());
				}

				sender_chat_circleRLT.setVisibility(View.VISIBLE);
				user_chat_circleRLT.setVisibility(View.GONE);

			}

		}

	}

	/**
	 * Posted one second after the last edit; it reports "stopped typing" only while the service is
	 * connected.
	 */
	Runnable typingStatusRunnnable = new Runnable() {

		@Override
		public void run() {

			if (mBoundService != null && mBoundService.isConnected()) {
				mBoundService.sendUserTypingStatus(contactUserName, false);
			}

		}
	};

	/**
	 * Handles "TYPING_ACTION" broadcasts carrying participant and chatState extras: typing by this
	 * contact shows "typing...", and any other state reloads the last-seen subtitle.
	 */
	private class TypingStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String participant = intent.getStringExtra("participant");
			String chatState = intent.getStringExtra("chatState");

			Log.i("Chat State", "participant: " + participant + " is "
					+ chatState);

			if (participant.contains(contactJid) && chatState.contains("typing")) {
				subtitle.setText("typing...");
				subtitle.setVisibility(View.VISIBLE);
			} else if (mBoundService != null) {
				setUpSubtitle();
			}

		}

	}

	/**
	 * Drives the contextual bar opened by itemLongClicked, offering delete and copy for the
	 * checked rows.
	 */
	private final class ModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			getSherlockActivity().getSupportMenuInflater().inflate(
					R.menu.menu_chat_multi_select, menu);

			return true;

		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the action mode that the menu was not changed.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Ending the mode unchecks every row, and mMode is cleared only when it is this mode,
			// so a newer mode is not forgotten.
			for (int i = 0; i < listView.getAdapter().getCount(); i++) {
				listView.setItemChecked(i, false);
			}

			if (mode == mMode) {
				mMode = null;
			}
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			if (item.getItemId() == R.id.cab_action_delete) {

				long[] selected = listView.getCheckedItemIds();

				if (selected.length > 0) {

					for (long id : selected) {
						Log.i("itemSelected", " id: " + Long.toString(id));

						getActivity()
								.getContentResolver()
								.delete(Uri.withAppendedPath(
										DataProvider.CONTENT_URI_MESSAGES,
										Long.toString(id)), null, null);
					}

					// Read by the next onLoadFinished so the contact's last message matches the
					// remaining rows.
					isItemDeleted = true;
					Utilities.showToast(thisContext,
							selected.length + " messages deleted");
				}

				mode.finish();

			} else if (item.getItemId() == R.id.cab_action_copy) {

				long[] selected = listView.getCheckedItemIds();

				if (selected.length > 0) {

					// Each checked message is queried by id and joined with newlines, and the
					// final newline is removed, so "hi" and "ok" copy as "hi\nok"; ids whose query
					// finds no row add nothing.
					StringBuilder sb = new StringBuilder();

					for (long id : selected) {

						Cursor c;

						Log.i("itemSelected", " id: " + Long.toString(id));

						c = getActivity().getContentResolver().query(
								Uri.withAppendedPath(
										DataProvider.CONTENT_URI_MESSAGES,
										Long.toString(id)),
								null, null, null, null);

						if (c.moveToFirst()) {

							sb.append(c
									.getString(c
											.getColumnIndex("msg"))
									+ "\n");
						}
						c.close();
					}

					sb.deleteCharAt(sb.length() - 1);

					Utilities.copyToClipboard(thisContext, sb.toString());

					Utilities.showToast(thisContext,
							"copied to clipboard");
				}

				mode.finish();

			}
			return true;

		}

	}

	/**
	 * Set after a deletion and cleared once onLoadFinished has updated last_msg.
	 */
	boolean isItemDeleted = false;

	/**
	 * Non-null while the contextual action bar is showing.
	 */
	private ActionMode mMode;

	void itemLongClicked(int pos, long id) {

		Log.i("itemClicked", "position: " + Integer.toString(pos) + " id: "
				+ Long.toString(id));

		boolean hasCheckedItem = false;
		int checkedCount = 0;

		// The array can hold false entries for unchecked positions, so values are scanned rather
		// than relying on its size.
		SparseBooleanArray checked = listView.getCheckedItemPositions();

		for (int i = 0; i < checked.size() && !hasCheckedItem; i++) {
			hasCheckedItem = checked.valueAt(i);
		}

		// Any checked row starts the mode if needed; no checked rows end it, and its
		// onDestroyActionMode clears mMode.
		if (hasCheckedItem) {
			if (mMode == null) {
				mMode = this.getSherlockActivity().startActionMode(
						new ModeCallback());
			}
		} else {
			if (mMode != null) {

				mMode.finish();
			}
		}

		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				checkedCount++;
			}
		}

		if (mMode != null) {
			// Two checked and one unchecked entry give "2 items selected".
			mMode.setTitle(checkedCount + " items selected");
		}

	}

	/**
	 * Replaces the action-bar title with a custom view holding title and subtitle; onDestroy
	 * reverses the flags.
	 */
	void setCustomAB() {
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
				true);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(
				false);
		LayoutInflater inflator = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.chat_action_bar_view, null);

		title = (TextView) v.findViewById(R.id.title);
		subtitle = (TextView) v.findViewById(R.id.subtitle);

		((TextView) v.findViewById(R.id.title)).setText(getActivity()
				.getTitle());

		getSherlockActivity().getSupportActionBar().setCustomView(v);

		// Tapping the custom bar opens the contact's profile by LinkedIn id.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(thisContext, ProfileActivity.class);
				i.putExtra("linkedInId",
						contactUserName);
				startActivity(i);
			}
		});

	}

}
