/*
 * Looks up the contact by the buddyId extra, shows the contact's name and photo, and binds to
 * ConnectionService. The calling status goes out only once the binding connects, and the End
 * button sends the end status. Both statuses go through sendStatus, which drops them while the
 * service is unbound or offline, or when no contact row was found. onDestroy unbinds, but only if
 * bindService reported success.
 */
package com.bradero.linkedinChat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.services.ConnectionService;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.UUID;

/**
 * Call screen for the contact whose LinkedIn id is the extra buddyId. The camera and the video
 * session are a device's part and are not here: a placeholder stands where the video would be.
 * Opening sends the calling status with a new connection id; End sends the end status with the
 * same id and closes the screen.
 */
public class VideoCallActivity extends SherlockActivity {
	public static final String STATUS_CALLING = "calling";
	public static final String STATUS_END = "end";

	String contactJid;
	/**
	 * Made once per screen instance, so the calling and end statuses of one call always carry the
	 * same id.
	 */
	final String connectionID = UUID.randomUUID().toString();
	/**
	 * True only when bindService succeeded. onDestroy unbinds only then, because unbinding a
	 * connection that was never bound throws.
	 */
	boolean mIsBound;
	private ConnectionService mBoundService;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((ConnectionService.ConnectionServiceBinder) service).getService();
			// Calling is sent here and not in onCreate because mBoundService exists only once the
			// binding completes.
			sendStatus(STATUS_CALLING);
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_call_layout);
		Cursor c = getContentResolver().query(DataProvider.CONTENT_URI_CONTACTS, null,
				DataProvider.COL_LINKEDIN_ID + " = ?",
				new String[] { getIntent().getStringExtra("buddyId") }, null);
		// With no matching contact, contactJid stays null, so sendStatus never sends anything and
		// the layout keeps its default name and photo.
		if (c.moveToFirst()) {
			contactJid = c.getString(c.getColumnIndex(DataProvider.COL_JID));
			((TextView) findViewById(R.id.callNameTV)).setText(
					c.getString(c.getColumnIndex(DataProvider.COL_FIRST_NAME)) + " "
							+ c.getString(c.getColumnIndex(DataProvider.COL_LAST_NAME)));
			// no_img is shown until the picture at the stored URL has loaded.
			UrlImageViewHelper.setUrlDrawable((ImageView) findViewById(R.id.callPhotoIV),
					c.getString(c.getColumnIndex(DataProvider.COL_PIC_URL)), R.drawable.no_img);
		}
		c.close();
		findViewById(R.id.endCallBTN).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The end status is sent before finish. If the service has not bound yet, the
				// status is dropped and the screen still closes.
				sendStatus(STATUS_END);
				finish();
			}
		});
		mIsBound = bindService(new Intent(this, ConnectionService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	void sendStatus(String status) {
		// All three conditions must hold; any missing one silently drops the status.
		if (mBoundService != null && mBoundService.isConnected() && contactJid != null)
			mBoundService.sendVideoCallStatus(contactJid, status, connectionID);
	}

	@Override
	protected void onDestroy() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
		super.onDestroy();
	}
}
