/*
 * Shows one conversation with a contact and sends messages through a bound ConnectionService.
 * onCreate reads the contact row named by the "buddyid" extra, then starts a loader for every
 * message between that contact and the signed-in user, which MyCursorAdapter draws as own or
 * incoming bubbles. mBoundService stays null until onServiceConnected runs, so each service use
 * checks it first. Typing notices go out while the text box changes; typing broadcasts and the
 * service's last-activity value drive the action bar subtitle. Long-pressing rows opens a
 * contextual action mode for copying or deleting the checked messages.
 */
package com.bradero.linkedinChat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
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

import com.actionbarsherlock.app.SherlockFragmentActivity;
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

public class ChatActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	Context thisContext;
	ImageButton sendMsgBTN;
	EditText msgET;
	TextView title, subtitle;
	String contactName, contactUserName, contactJid, contactImageUrl, userName,
			buddyId, userPicUrl;
	boolean isAppContact;
	ListView listView;
	MyCursorAdapter mAdapter;
	Cursor c;
	/**
	 * Non-null only while the contextual action bar is shown; onDestroyActionMode resets it to
	 * null.
	 */
	private ActionMode mMode;
	boolean mIsBound;
	private ConnectionService mBoundService;
	/**
	 * Created on the UI thread with the activity, so typingStatusRunnnable posted here runs on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity_layout);

		thisContext = this;
		// Custom actionbar
		setCustomAB();
		// bind to Connection Service
		doBindService();
		// The typing status receiver, registered in onResume
		typingStatusReceiver=new TypingStatusReceiver();
		intentFilter=new IntentFilter();
		intentFilter.addAction("TYPING_ACTION");

		userName = AppPreferences.getUserName(thisContext);

		// The extra must be a decimal integer string, because Integer.parseInt at the end of
		// onCreate throws NumberFormatException otherwise; it is also the row id appended to the
		// contacts URI.
		buddyId = getIntent().getStringExtra("buddyid");
		Log.i("buddyId", buddyId);
		c = getContentResolver().query(
				Uri.withAppendedPath(DataProvider.CONTENT_URI_CONTACTS,
						buddyId), null, null, null, null);
		if (c.moveToFirst()) {
			contactName = c.getString(c.getColumnIndex("first_name")) + " "
					+ c.getString(c.getColumnIndex("last_name"));
			contactUserName = c.getString(c.getColumnIndex("linkedin_id"));
			contactJid = c.getString(c.getColumnIndex("jid"));
			contactImageUrl = c.getString(c.getColumnIndex("pic_url"));
			isAppContact = c.getInt(c.getColumnIndex("is_registered")) != 0;
			// If no row matches, the name, jid and flags stay null or false, and isAppContact
			// false routes sends to the LinkedIn dialog.
			title.setText(contactName);
		}
		c.close();
		// Records which contact's chat is open; onResume sets it again and onStop resets it to the
		// empty string.
		Globals.currentChatWindowBuddyUserName = contactJid;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ImageView view = (ImageView) findViewById(android.R.id.home);
			UrlImageViewHelper.setUrlDrawable(view, contactImageUrl,
					R.drawable.no_img);
			view.setPadding(10, 0, 0, 0);
		} else {
			ImageView view = (ImageView) findViewById(R.id.abs__home);
			UrlImageViewHelper.setUrlDrawable(view, contactImageUrl,
					R.drawable.no_img);
		}
		userPicUrl = ProfileDatabaseHelper.getUserPicUrl(thisContext);
		listView = (ListView) findViewById(R.id.listview);
		mAdapter = new MyCursorAdapter(this, null);
		// Multiple choice lets a tap toggle a row's checked state; the click listener below undoes
		// that toggle unless an action mode is open.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Outside selection mode a plain tap is unchecked at once, so no selection builds
				// up; inside it, the tap updates the count and mode.
				if (mMode == null)
					listView.setItemChecked(position, false);
				else
					itemLongClicked(position, id);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press always checks the row, which is what starts the action mode in
				// itemLongClicked.
				listView.setItemChecked(position, true);
				itemLongClicked(position, id);
				return true;
			}
		});

		sendMsgBTN = (ImageButton) findViewById(R.id.sendMsgBTN);
		msgET = (EditText) findViewById(R.id.msgET);
		msgET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each edit sends a typing=true notice, only to contacts registered with the app
				// and only while the service is connected.
				if (mBoundService != null && mBoundService.isConnected()&& isAppContact) {
					mBoundService.sendUserTypingStatus(
							contactUserName, true);
				}
				// Cancels any pending stop-typing notice so that afterTextChanged can reschedule
				// it; for keys at 0 ms and 600 ms, the false notice goes out at about 1600 ms.
				mHandler.removeCallbacks(typingStatusRunnnable);
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mHandler.postDelayed(typingStatusRunnnable, 1000);
			}
		});
		sendMsgBTN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isAppContact) {
					// The text stays in the box until the service is bound.
					if (!TextUtils.isEmpty(msgET.getText().toString()) && mBoundService != null) {
						mBoundService.sendMessage(msgET.getText().toString(),
								contactJid);
						// Clearing the box is itself an edit, so the watcher sends one more typing
						// notice followed by a stop notice a second later.
						msgET.setText("");
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							thisContext);
					builder.setTitle("User not registered");
					builder.setMessage("Message will be send as a LinkedIn message to the user. Do you want to send the message?");
					builder.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String subject = "Message received from "
											+ getString(R.string.app_name)
											+ " app for android";
									// Uses the box's text at the moment YES is pressed, not at the
									// moment the send button was tapped.
									Globals.sendAndSaveLinkedInMessage(
											thisContext, contactUserName,
											subject, msgET.getText().toString());
									msgET.setText("");
								}
							});
					builder.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.show();
				}

			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Loader id 0 is the only loader; the callbacks below build the message query and hand the
		// results to mAdapter.
		getSupportLoaderManager().initLoader(0, null, this);

		Utilities.clearNotification(thisContext,
				Integer.parseInt(buddyId));
	}

	void setCustomAB() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent gives the custom view no layout parameters from the action
		// bar; the title and subtitle kept from it are updated later by onCreate, setUpSubtitle
		// and the typing receiver.
		View v = inflator.inflate(R.layout.chat_action_bar_view, null);
		title = (TextView) v.findViewById(R.id.title);
		subtitle = (TextView) v.findViewById(R.id.subtitle);
		((TextView) v.findViewById(R.id.title)).setText(getTitle());
		getSupportActionBar().setCustomView(v);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping anywhere on the custom title opens the contact's profile keyed by
				// LinkedIn id, not by jid.
				Intent intent = new Intent(thisContext, ProfileActivity.class);
				intent.putExtra("linkedInId", contactUserName);
				startActivity(intent);
			}
		});
	}

	Runnable typingStatusRunnnable = new Runnable() {
		// Sends the stop-typing notice one second after the last edit, posted from
		// afterTextChanged.
		public void run() {
			if(mBoundService != null && mBoundService.isConnected())
				mBoundService.sendUserTypingStatus(
						contactUserName, false);
		}
	};

	TypingStatusReceiver typingStatusReceiver;
	IntentFilter intentFilter;
	/**
	 * Convenience method to bind to ConnectionService
	 */
	void doBindService() {
		bindService(new Intent(thisContext, ConnectionService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		// The flag is set as soon as binding is requested, not when the connection arrives, so
		// doUnbindService unbinds once even if onServiceConnected never ran.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((ConnectionService.ConnectionServiceBinder) service)
					.getService();
			// The subtitle can only be worked out once the service exists, so its first fill
			// happens here.
			setUpSubtitle();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	@Override
	protected void onResume() {
		Globals.currentChatWindowBuddyUserName = contactJid;
		// The receiver only gets "TYPING_ACTION" broadcasts between this call and
		// unregisterReceiver in onStop.
		registerReceiver(typingStatusReceiver, intentFilter);
		super.onResume();
	}

	@Override
	protected void onStop() {
		Globals.currentChatWindowBuddyUserName = "";
		unregisterReceiver(typingStatusReceiver);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.open_main, R.anim.close_next);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Matches messages in both directions; the argument order below lines up with the four
		// placeholders, contact to user, then user to contact.
		String selection = "(from_user=? AND to_user=?) OR (from_user=? AND to_user=?)";
		String[] selectionArgs = { contactJid, userName, userName, contactJid };
		CursorLoader cl = new CursorLoader(this,
				DataProvider.CONTENT_URI_MESSAGES, null, selection,
				selectionArgs, null);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		mAdapter.swapCursor(cursor);
		// Runs on every reload, so messages arriving while the chat is open are counted as read.
		ContactsDatabaseHelper.resetUnreadCounter(thisContext, buddyId);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		mAdapter.swapCursor(null);
	}

	public final class MyCursorAdapter extends ChatSectionCursorAdapter {
		private Context mContext;

		public MyCursorAdapter(Context context, Cursor c) {
			// Adds the mylistheader layout and the value 4 to the ChatSectionCursorAdapter base
			// constructor.
			super(context, c, R.layout.mylistheader, 4);
			mContext = context;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(R.layout.chat_detail_row, parent, false);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Get the data
			String from = cursor.getString(cursor.getColumnIndex("from_user"));
			String msg = cursor.getString(cursor.getColumnIndex("msg"));
			String timeStamp = cursor.getString(cursor
					.getColumnIndex("timeStamp"));
			int deliveryStatus = cursor.getInt(cursor
					.getColumnIndex("delivery_status"));
			RelativeLayout user_chat_circleRLT = (RelativeLayout) view
					.findViewById(R.id.user_chat_circleRLT);
			RelativeLayout sender_chat_circleRLT = (RelativeLayout) view
					.findViewById(R.id.sender_chat_circleRLT);

			// A sender value containing the signed-in user name marks the user's own message,
			// drawn on the user side with a delivery icon.
			if (from != null && from.contains(userName)) {
				TextView receiver_chat_message_TV = (TextView) view
						.findViewById(R.id.receiver_chat_message_TV);
				TextView receiverTimeStampTV = (TextView) view
						.findViewById(R.id.receiverTimeStampTV);
				ImageView deliveryStatusIV = (ImageView) view
						.findViewById(R.id.deliveryStatusIV);
				receiver_chat_message_TV.setVisibility(View.VISIBLE);
				receiver_chat_message_TV.setText(msg);
				Linkify.addLinks(receiver_chat_message_TV,
						Linkify.ALL);
				// Only the part after the first "at" is shown; a stored "today at 3:05PM" displays
				// "3:05PM". A non-empty timestamp without "at" makes index 1 throw.
				if (!TextUtils.isEmpty(timeStamp))
					receiverTimeStampTV
							.setText(timeStamp.split("at")[1].trim());
				// Both bubbles get a visibility on every bind because row views are recycled and
				// may still show the other side.
				user_chat_circleRLT.setVisibility(View.VISIBLE);
				sender_chat_circleRLT.setVisibility(View.GONE);
				// Delivery status 0 shows the pending icon, 1 the tick, and any other value the
				// send icon.
				if (deliveryStatus == 0)
					deliveryStatusIV.setImageResource(R.drawable.pending);
				else if (deliveryStatus == 1)
					deliveryStatusIV.setImageResource(R.drawable.tick_icon);
				else
					deliveryStatusIV.setImageResource(R.drawable.send);
			} else if (from != null) {
				TextView sender_chat_message_TV = (TextView) view
						.findViewById(R.id.sender_chat_message_TV);
				TextView senderTimeStampTV = (TextView) view
						.findViewById(R.id.senderTimeStampTV);
				sender_chat_message_TV.setText(msg);
				sender_chat_message_TV.setVisibility(View.VISIBLE);
				Linkify.addLinks(sender_chat_message_TV,
						Linkify.ALL);
				if (!TextUtils.isEmpty(timeStamp))
					senderTimeStampTV
							.setText(timeStamp.split("at")[1].trim());
				sender_chat_circleRLT.setVisibility(View.VISIBLE);
				user_chat_circleRLT.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the service for the contact's last activity on a background thread, then posts subtitle
	 * changes back with runOnUiThread, because views may only be touched on the UI thread.
	 */
	void setUpSubtitle() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				if (mBoundService != null) {
					final long lastactivity = mBoundService
							.getLastAcivity(contactUserName);
					// A result of 0 means online and -1 hides the subtitle; any other value is
					// taken as seconds since the contact was last active.
					if (lastactivity == 0) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								subtitle.setText("Online");
								subtitle.setVisibility(View.VISIBLE);
							}
						});
					} else if (lastactivity == -1) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								subtitle.setText("");
								subtitle.setVisibility(View.GONE);
							}
						});
					} else {
						int totalSeconds = (int) lastactivity;
						long secondsToday = System.currentTimeMillis();
						// The value is converted from seconds to milliseconds before now, e.g. 90
						// gives a time 90,000 ms ago. The multiplication is done in long.
						long timeDifference = secondsToday
								- (totalSeconds * 1000L);
						SimpleDateFormat dateFormat;
						// Times that fall on the current day read "last seen today at h:mma";
						// older ones add the day, month and year after a comma.
						if (DateUtils.isToday(timeDifference))
							dateFormat = new SimpleDateFormat(
									"'today at 'h:mma",
									Locale.getDefault());
						else
							dateFormat = new SimpleDateFormat(
									"h:mma','dd/MM/yyyy",
									Locale.getDefault());
						final String date = dateFormat
								.format(new Date(timeDifference));
						Log.i("date", date);
						final String subtitleString = "last seen "+ date;

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								subtitle.setText(subtitleString);
								subtitle.setVisibility(View.VISIBLE);
								subtitle.setSelected(true);
							}
						});
					}
				}
			}
		});
		t.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_chat_detail, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem action_invite = menu.findItem(R.id.action_invite);
		// Inviting is offered only to contacts who are not registered with the app.
		if (isAppContact)
			action_invite.setVisible(false);
		else
			action_invite.setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new
				// task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(this)
				// Add all of this activity's parents to the back stack
						.addNextIntentWithParentStack(upIntent)
						// Navigate up to the closest parent
						.startActivities();
			} else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				NavUtils.navigateUpTo(this, upIntent);
			}
			overridePendingTransition(R.anim.open_main, R.anim.close_next);
			return true;
		case R.id.action_call:
			Intent callIntent = new Intent(thisContext, VideoCallActivity.class);
			// The call screen receives the LinkedIn user name under the "buddyId" key, not the
			// numeric buddyId used by this activity.
			callIntent.putExtra("buddyId", contactUserName);
			startActivity(callIntent);
			return true;
		case R.id.action_invite:
			Globals.actionInvite(thisContext, contactUserName);
			return true;
		case R.id.action_clear_conversation:
			// Clears messages by contact jid; rows leaving the message table reach the list only
			// through the loader's next result.
			ContactsDatabaseHelper.clearChatHistory(thisContext, contactJid);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	void itemLongClicked(int position, long id) {
		Log.i("itemClicked", "position: " + Integer.toString(position) + " id: "
				+ Long.toString(id));
		int checkedItemCount = 0;
		boolean isActive = false;
		// The array may keep false entries for rows that were unchecked, so the loops test each
		// value rather than the size; checking three rows and unchecking one leaves three entries,
		// two true, and the title "2 items selected".
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < checked.size() && !isActive; i++)
			isActive = checked.valueAt(i);
		// The mode is started only when none exists, so repeated long presses reuse one action
		// bar; once no row is checked, finishing the mode lets onDestroyActionMode reset mMode.
		if (isActive) {
			if (mMode == null)
				mMode = startActionMode(new ModeCallback());
		} else if (mMode != null)
			mMode.finish();
		for (int i = 0; i < checked.size(); i++)
			if (checked.valueAt(i)) {
				checkedItemCount++;
			}
		if (mMode != null)
			mMode.setTitle(checkedItemCount + " items selected");
	}

	private final class ModeCallback implements ActionMode.Callback {

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.menu_chat_multi_select, menu);
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		public void onDestroyActionMode(ActionMode mode) {
			// Unchecking every row when the mode closes keeps old selections from showing in the
			// next action mode.
			for (int i = 0; i < listView.getAdapter().getCount(); i++)
				listView.setItemChecked(i, false);
			if (mode == mMode) {
				mMode = null;
			}
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.cab_action_delete) {
				// The checked ids are the adapter's row ids, each appended to the messages URI to
				// name one message.
				long[] selected = listView.getCheckedItemIds();
				if (selected.length > 0) {
					for (long id : selected) {
						Log.i("itemSelected", " id: " + Long.toString(id));
						ChatActivity.this.getContentResolver().delete(
								Uri.withAppendedPath(
										DataProvider.CONTENT_URI_MESSAGES,
										Long.toString(id)), null, null);
					}
					Utilities.showToast(ChatActivity.this.thisContext,
							selected.length + " messages deleted");
				}
				// Finishing the mode after the action clears the checks through
				// onDestroyActionMode.
				mode.finish();
			} else if (item.getItemId() == R.id.cab_action_copy) {
				long[] selected = listView.getCheckedItemIds();
				if (selected.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (long id : selected) {
						Log.i("itemSelected", " id: " + Long.toString(id));
						Cursor c = ChatActivity.this
								.getContentResolver()
								.query(Uri.withAppendedPath(
										DataProvider.CONTENT_URI_MESSAGES,
										Long.toString(id)), null, null, null,
										null);
						if (c.moveToFirst())
							sb.append(c.getString(c.getColumnIndex("msg"))+"\n");
						c.close();
					}
					sb.deleteCharAt(sb.length()-1);
					Utilities.copyToClipboard(ChatActivity.this.thisContext, sb.toString());
					Utilities.showToast(ChatActivity.this.thisContext,
							 "copied to clipboard");
				}
				mode.finish();

			}
			return true;
		}
	}

	private class TypingStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String participant = intent.getStringExtra("participant");
			String chatState = intent.getStringExtra("chatState");
			Log.i("Chat State", "participant: " + participant + " is "
					+ chatState);
			// contains() lets a participant address that extends the contact jid, such as one with
			// a resource suffix, still match; any other state or participant rebuilds the subtitle
			// from the service.
			if (participant.contains(contactJid) && chatState.contains("typing")) {
				subtitle.setText("typing...");
				subtitle.setVisibility(View.VISIBLE);
			} else if (mBoundService != null) {
				setUpSubtitle();
			}
		}
	}
}
