/*
 * Shows one profile, the user's own or a contact's, chosen by the isMyProfile argument that
 * newInstance stores next to a LinkedIn id. onCreateView reads a single row from the profile or
 * contacts provider and fills name, headline, location and photo. For the own profile it adds
 * connection, group and following counts, and asks Globals to fetch groups or followings when
 * their column is empty. A contact whose is_registered is 0 gets an invite button.
 * onActivityCreated binds ConnectionService; once connected, the online marker follows the
 * service's connection state for the own profile, or a background last-activity lookup for a
 * contact, and onDestroy unbinds.
 */
package com.bradero.linkedinChat.homefragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.bradero.linkedinChat.R;
import com.bradero.linkedinChat.database.ContactsDatabaseHelper;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.globals.Globals;
import com.bradero.linkedinChat.services.ConnectionService;
import com.bradero.linkedinChat.settings.AppPreferences;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ProfileFragment extends SherlockFragment {

	ImageView onlineIV;
	ImageButton inviteBTN;
	Context thisContext;
	/**
	 * The stored user name for the own profile, or the contact row's jid; onServiceConnected reads
	 * it, and binding starts only after onCreateView has set it.
	 */
	String contactUserName;
	/**
	 * Set only when a contact row matches; the invite button passes it to Globals.actionInvite.
	 */
	String contactLinkedInId;
	/**
	 * Set when the binder arrives and cleared on disconnect.
	 */
	private ConnectionService mBoundService;
	/**
	 * Lets doUnbindService call unbindService only after a bind request was made.
	 */
	boolean mIsBound;

	/**
	 * With isMyProfile true the id is not used; the own profile is looked up by the stored user
	 * name instead.
	 */
	public static ProfileFragment newInstance(String linkedInId, boolean isMyProfile) {
		ProfileFragment myFragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putString("linkedInId", linkedInId);
		args.putBoolean("isMyProfile", isMyProfile);
		myFragment.setArguments(args);
		return myFragment;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((ConnectionService.ConnectionServiceBinder) service)
					.getService();
			// The last-activity lookup runs off the UI thread; each branch posts its visibility
			// change back through runOnUiThread, since views may only be changed on the UI thread.
			Thread t = new Thread(new Runnable() {
				public void run() {
					// A result of 0 shows the online marker; any other value hides it.
					if (mBoundService.getLastAcivity(contactUserName) == 0) {
						((Activity) thisContext).runOnUiThread(new Runnable() {
							public void run() {
								onlineIV.setVisibility(View.VISIBLE);
							}
						});
					} else {
						((Activity) thisContext).runOnUiThread(new Runnable() {
							public void run() {
								onlineIV.setVisibility(View.GONE);
							}
						});
					}
				}
			});
			// The own profile reads isConnected directly on the UI thread; the lookup thread built
			// above is started only for a contact.
			if(getArguments().getBoolean("isMyProfile")) {
				if(mBoundService.isConnected()) {
					onlineIV.setVisibility(View.VISIBLE);
				} else {
					onlineIV.setVisibility(View.GONE);
				}
			} else {
				t.start();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_profile, container, false);
		ImageView userProfileIV = (ImageView) view.findViewById(R.id.userProfileIV);
		TextView userProfileNameTV = (TextView) view.findViewById(R.id.userProfileNameTV);
		TextView userProfileHeadingTV = (TextView) view.findViewById(R.id.userProfileHeadingTV);
		TextView userProfileLocationTV = (TextView) view.findViewById(R.id.userProfileLocationTV);

		// COLLATE NOCASE makes the linkedin_id match ignore case.
		String where = "linkedin_id = ? COLLATE NOCASE";
		String[] selectionArgs;
		Cursor c;
		// The branches differ in table and key: the profile table is searched by the stored user
		// name, the contacts table by the id argument.
		if(getArguments().getBoolean("isMyProfile")) {
			selectionArgs = new String[] {AppPreferences.getUserName(thisContext)};
			c  = thisContext.getContentResolver().query
					(DataProvider.CONTENT_URI_PROFILE, null, where, selectionArgs, null);
			contactUserName = AppPreferences.getUserName(thisContext);
		}else {
			selectionArgs = new String[] {getArguments().getString("linkedInId")};
			c  = thisContext.getContentResolver().query
					(DataProvider.CONTENT_URI_CONTACTS, null, where, selectionArgs, null);
			// When no contact row matches, contactUserName and contactLinkedInId stay null.
			if(c.moveToFirst()) {
				contactUserName = c.getString(c.getColumnIndex("jid"));
				contactLinkedInId = c.getString(c.getColumnIndex("linkedin_id"));
			}
		}
		// Everything below reads only the first row; with an empty cursor the layout's default
		// text and image remain.
		if(c.moveToFirst()) {
			userProfileNameTV.setText(c.getString(c.getColumnIndex("first_name")) + " "
					+ c.getString(c.getColumnIndex("last_name")));
			userProfileHeadingTV.setText(c.getString(c.getColumnIndex("headline")));
			userProfileLocationTV.setText(c.getString(c.getColumnIndex("location")));
			UrlImageViewHelper.setUrlDrawable(userProfileIV, c.getString(c.getColumnIndex("pic_url")), R.drawable.no_img);
			if(getArguments().getBoolean("isMyProfile")) {
				TextView userConnectionTV = (TextView) view.findViewById(R.id.userConnectionTV);
				// The connection count comes from the contacts helper, not from the profile row.
				userConnectionTV.setText(ContactsDatabaseHelper.getContactsCount(thisContext)
						+ "\nConnections");
				TextView userGroupsTV = (TextView) view.findViewById(R.id.userGroupsTV);
				userGroupsTV.setText(c.getString(c.getColumnIndex("group_count")) + "\nGroups");
				TextView userFollowingsTV = (TextView) view.findViewById(R.id.userFollowingsTV);
				userFollowingsTV.setText(c.getString(c.getColumnIndex("followings")) + "\nFollowing");
				// An empty group_count asks Globals to fetch groups; the text set above already
				// shows the empty value with its suffix.
				if(TextUtils.isEmpty(c.getString(c.getColumnIndex("group_count")))) {
					Globals.getGroups(thisContext);
				}
				if(TextUtils.isEmpty(c.getString(c.getColumnIndex("followings")))) {
					Globals.getFollowings(thisContext);
				}
			} else {
				// A contact's profile hides the whole bottom block of counts.
				view.findViewById(R.id.profileBottomLLT).setVisibility(View.GONE);
			}
		}
		onlineIV = (ImageView) view.findViewById(R.id.onlineIV);
		inviteBTN = (ImageButton) view.findViewById(R.id.inviteBTN);
		// The invite button appears only for a contact row with is_registered 0; with no row it
		// stays hidden.
		if(!getArguments().getBoolean("isMyProfile") && c.moveToFirst() && c.getInt(c.getColumnIndex("is_registered")) == 0) {
			inviteBTN.setVisibility(View.VISIBLE);
			inviteBTN.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Globals.actionInvite(thisContext, contactLinkedInId);

				}
			});
		} else {
			inviteBTN.setVisibility(View.GONE);
		} 
		// Closed after all reads; later code uses only the fields copied out above.
		c.close();

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Binding here, after onCreateView, means onlineIV and contactUserName are already set
		// when onServiceConnected uses them.
		doBindService();
	}

	void doBindService() {
		// BIND_AUTO_CREATE creates the service if it is not running; the result arrives later in
		// mConnection.
		getActivity().bindService(
				new Intent(thisContext, ConnectionService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			getActivity().unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Unbinds when the fragment is destroyed, balancing the bind made in onActivityCreated.
	 */
	public void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}
}
