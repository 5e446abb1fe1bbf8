/*
 * Shows the contacts whose is_registered column is 0 and whose user_id matches the stored user
 * name, in a multi-select list, and sends one invite request covering every checked contact.
 * onActivityCreated loads the rows through queryForAll, wraps them in InviteCursorAdapter and
 * installs a FilterQueryProvider. Each edit in the search box goes through the adapter's filter,
 * which runs a new prefix query and swaps the cursor. The send button walks the checked positions
 * over the cursor currently shown, joins one recipient string per row, hands it to Globals, then
 * clears the checks. The listeners built in onCreateView use mAdapter, so they depend on
 * onActivityCreated having run.
 */
package com.bradero.linkedinChat.homefragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.bradero.linkedinChat.MainActivity;
import com.bradero.linkedinChat.R;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.globals.Globals;
import com.bradero.linkedinChat.globals.Utilities;
import com.bradero.linkedinChat.settings.AppPreferences;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class InviteFragment extends SherlockFragment {

	ListView inviteesLV;
	ImageButton sendInviteIB;
	EditText searchET;
	/**
	 * Created in onActivityCreated; the send and search listeners set up earlier in onCreateView
	 * read it only when the user acts, after it exists.
	 */
	InviteCursorAdapter mAdapter;
	/**
	 * Latest cursor from queryForAll or from the filter query; the adapter is what displays it.
	 */
	Cursor inviteeCursor;
	Context thisContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached activity used as the Context for the provider, preferences, toasts and row
		// inflation.
		thisContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.invite_fragment_layout, container, false);
		inviteesLV = (ListView) view.findViewById(R.id.inviteesLV);
		// Multiple choice makes the list keep a checked flag per position, which the send button
		// reads and clearSelection resets.
		inviteesLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		inviteesLV.setFastScrollEnabled(true);
		sendInviteIB = (ImageButton) view.findViewById(R.id.sendInviteIB);
		sendInviteIB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// CursorAdapter reports stable ids, so this array holds one id per checked row; an
				// empty array skips sending and shows a toast instead.
				if (inviteesLV.getCheckedItemIds().length != 0) {
					// Each checked row appends Globals.recipient of its linkedin_id, so two
					// checked rows give the two results back to back, with no separator added
					// here.
					String recipientsString = "";
					SparseBooleanArray checked = inviteesLV.getCheckedItemPositions();
					// Positions are read from the cursor the list shows, so a checked position and
					// the cursor row refer to the same filtered list, even while a search runs.
					Cursor shownCursor = mAdapter.getCursor();
					for (int i = 0; i < inviteesLV.getAdapter().getCount(); i++) {
						if (checked.get(i)) {
							shownCursor.moveToPosition(i);
							recipientsString += Globals.recipient(shownCursor.getString(shownCursor.getColumnIndex("linkedin_id")));
						}
					}
					Globals.sendMultipleLinkedinInvites(recipientsString, thisContext);
					clearSelection();
					// Only when the fragment was given an isStartUp argument set to true does
					// sending go on to MainActivity, flagged as coming from the invite screen;
					// otherwise the list stays open.
					if(getArguments() != null && getArguments().getBoolean("isStartUp")) {
						Intent intent = new Intent(thisContext, MainActivity.class);
						intent.putExtra("FromInviteActivity", true);
						startActivity(intent);
					}
				} else {
					Utilities.showToast(thisContext, "select atleast one person to invite.");
				}

			}
		});
		searchET = (EditText) view.findViewById(R.id.searchET);
		searchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering runs asynchronously; the FilterQueryProvider installed in
				// onActivityCreated builds the new cursor and the adapter swaps it in when done.
				mAdapter.getFilter().filter(s.toString());            
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		// Closes the list's cursor and its content observer.
		mAdapter.changeCursor(null);
		super.onDestroyView();
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list's first cursor; the filter below replaces it on every search.
		inviteeCursor = queryForAll();
		mAdapter = new InviteCursorAdapter(thisContext, inviteeCursor, true);
		inviteesLV.setAdapter(mAdapter);
		// setTextFilterEnabled lets typed keys on the list itself drive the same adapter filter as
		// the search box.
		inviteesLV.setTextFilterEnabled(true);
		//NOTE: set FilterQueryProvider to fetch results that constrain with CharSequence constraint
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				String searchTerm = constraint.toString();

				// An empty box reloads the full, sorted list through queryForAll instead of
				// running a LIKE query.
				if (TextUtils.isEmpty(searchTerm)) {
					inviteeCursor = queryForAll();
				} else {
					// The trailing % added to the term makes each LIKE a prefix match: typing "an"
					// keeps rows whose first or last name starts with "an". Unlike queryForAll, no
					// sort order is passed.
					String where = "( first_name LIKE ? OR last_name LIKE ? ) AND " +
							"is_registered= ? AND user_id = ?" +
							" COLLATE NOCASE";
					String[] selectionArgs = new String[] {
							searchTerm + "%",
							searchTerm + "%", 
							"0",
							AppPreferences.getUserName(thisContext)};
					
					// runQuery is called on the filter's worker thread, so this query runs off the
					// UI thread.
					inviteeCursor = getActivity().getContentResolver()
							.query(DataProvider.CONTENT_URI_CONTACTS,
									null, where, selectionArgs, null	);
				}		         		

				return inviteeCursor;
			}
		});


	}

	/**
	 * Returns the rows with is_registered 0 and user_id equal to the stored user name, ordered by
	 * first name ignoring case; used for the first load and whenever the search box is emptied.
	 */
	Cursor queryForAll() {
		String where =
				"is_registered= ? AND user_id = ?";	// the where clause
		String[] selectionArgs = new String[] {"0", AppPreferences.getUserName(thisContext)};	// the where clause arguments  
		return thisContext.getContentResolver()
				.query(DataProvider.CONTENT_URI_CONTACTS,
						null, where, selectionArgs, "first_name COLLATE NOCASE ASC");
	}

	/**
	 * Unchecks each position in turn so the next send starts from an empty selection.
	 */
	private void clearSelection() {
		for (int i = 0; i < inviteesLV.getAdapter().getCount(); i++) {
			inviteesLV.setItemChecked(i, false);
		}
	}

	/**
	 * Binds each contact row to invitee_list_row: first and last name joined by a space, and a
	 * photo loaded from pic_url.
	 */
	class InviteCursorAdapter extends CursorAdapter{

		/**
		 * With autoRequery true the adapter registers a content observer on the cursor;
		 * onDestroyView drops it by changing the cursor to null.
		 */
		@SuppressWarnings("deprecation")
		public InviteCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		public InviteCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String contactName = cursor.getString(cursor.getColumnIndex("first_name")) + " " + cursor.getString(cursor.getColumnIndex("last_name"));
			ImageView inviteeIV = (ImageView) view.findViewById(R.id.inviteeIV);
			TextView inviteeTV = (TextView) view.findViewById(R.id.inviteeTV);
			if(!TextUtils.isEmpty(contactName)) {
				inviteeTV.setText(contactName);
			}
			// The library loads the URL into the view and uses no_img as the default drawable.
			UrlImageViewHelper.setUrlDrawable(inviteeIV, cursor.getString(cursor.getColumnIndex("pic_url")), R.drawable.no_img);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent, so the row's own root layout parameters are not applied
			// from the list.
			View newView = LayoutInflater.from(thisContext).inflate(R.layout.invitee_list_row, null);
			return newView;
		}
	}
	
}
