/*
 * Lists the signed-in user's conversations, newest activity first, by loading contact rows that
 * have a last_activity through a CursorLoader and binding them with MyCursorAdapter. The layout
 * decides the mode: if it holds a detail_screen container, the fragment is dual-pane and hosts a
 * ChatDetailFragment child under FRAGMENT_TAG next to a single-choice list. Otherwise a tap opens
 * ChatActivity, and rows can be swiped away through ContextualUndoAdapter. mCurCheckPosition
 * carries the chosen row across state saves, and onLoadFinished reopens that row whenever no
 * detail child exists. The call, clear-conversation and invite menu actions are forwarded to the
 * child detail fragment.
 */
package com.bradero.linkedinChat.homefragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bradero.linkedinChat.ChatActivity;
import com.bradero.linkedinChat.ChatDetailFragment;
import com.bradero.linkedinChat.R;
import com.bradero.linkedinChat.database.ContactsDatabaseHelper;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.helpers.SwipeToDeleteCursorWrapper;
import com.bradero.linkedinChat.settings.AppPreferences;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	Context thisContext;
	ListView listView;
	/**
	 * Row last opened by showDetails; it is saved as curChoice and restored in onActivityCreated.
	 */
	int mCurCheckPosition = 0;
	int firstVisiblePosition = 0;
	private MyCursorAdapter mAdapter;
	boolean mDualPane;
	/**
	 * Tag of the child detail fragment; whether a fragment with this tag exists decides if
	 * onLoadFinished opens a row and if onSaveInstanceState removes one.
	 */
	private static String FRAGMENT_TAG = "tag";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = getActivity();
		setHasOptionsMenu(true);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.chat_fragment_layout, container, false);
		View detailsFrame = view.findViewById(R.id.detail_screen);
		// Dual pane is true only when the inflated layout has a detail_screen container, so the
		// choice follows the resource variant that was picked, such as a landscape layout.
		mDualPane = detailsFrame != null;
		
		listView = (ListView) view.findViewById(R.id.contactsList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showDetails(position);	
			}
		});
		listView.setEmptyView(view.findViewById(R.id.empty));
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        if(savedInstanceState != null) {
        	// Restore last state for checked position.
        	mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
        	Log.i("restoredInstance", Integer.toString(savedInstanceState.getInt("curChoice", 0)));
        	
        }
        // The adapter starts with no cursor; rows appear once the loader delivers one in
        // onLoadFinished.
        mAdapter = new MyCursorAdapter(thisContext, null, true);
      if (mDualPane) {
    	  listView.setAdapter(mAdapter);
    	  listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      } else {
    	  ContextualUndoAdapter adapter = new ContextualUndoAdapter(mAdapter, R.layout.undo_row,
                  R.id.undo_row_undobutton, new ContextualUndoAdapter.DeleteItemCallback() {
                    
                    @Override
                    public void deleteItem(final int position) {
                   	 // Runs when a swiped row is confirmed: the current cursor is wrapped around
                   	 // the swiped position and shown at once, and the database is changed 100 ms
                   	 // later.
                   	 Log.i("position", position+"");
                   	 // c keeps the unwrapped cursor, so after the swap the position is still read
                   	 // against the rows as they were when the swipe happened.
                   	 final Cursor c = mAdapter.getCursor();
                   	 SwipeToDeleteCursorWrapper cursorWrapper = new SwipeToDeleteCursorWrapper(mAdapter.getCursor(),position);
                   	 mAdapter.swapCursor(cursorWrapper);
                        // The Handler is bound to the looper of the thread that calls deleteItem,
                        // so the delayed database work runs on that thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								// If the position no longer exists in c, nothing is cleared.
								if(c.moveToPosition(position)) {
									ContactsDatabaseHelper.clearLastActivity(thisContext, c.getString(c.getColumnIndex("_id")));
									ContactsDatabaseHelper.clearChatHistory(thisContext, c.getString(c.getColumnIndex("jid")));
								}
								
							}
						}, 100);
                   	 
                    }
                });
        	  adapter.setAbsListView(listView);
        	  listView.setAdapter(adapter);
        }
        // Loader id 0 with this fragment as callbacks; if the loader already exists, for example
        // after a configuration change, it is reused and its last cursor is delivered again.
        getLoaderManager().initLoader(0, null, this);
				
	}
	
	
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Only rows with a last activity that belong to the current user are listed; the user id
		// comes from AppPreferences.getUserName.
		String selection = "last_activity IS NOT NULL AND user_id = ?";
		
		String user_id = AppPreferences.getUserName(thisContext);
		String[] selectionArgs = { user_id };
		
		String sortOrder = "last_activity DESC";

		CursorLoader loader = new CursorLoader(thisContext, DataProvider.CONTENT_URI_CONTACTS, null, selection, selectionArgs, sortOrder);
		return loader;
	}
	
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		
		// swapCursor leaves the old cursor open, because the loader owns it and closes it.
		mAdapter.swapCursor(cursor);
		
		// In dual pane a row is opened only when no detail child exists, so later reloads do not
		// replace an open conversation.
		if(mDualPane && getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG)==null) {
			// With no rows nothing opens and the list's empty view shows instead.
			if(cursor.getCount()>0) {
				// A restored position past the last row falls back to the last row.
				showDetails(Math.min(mCurCheckPosition, cursor.getCount() - 1));
				
			}
		}else if(!mDualPane) {
			// In single pane each load puts the action bar back to a plain title with the logo
			// icon.
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSherlockActivity().getSupportActionBar().setIcon(R.drawable.top_blink_logo);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Removing the detail child keeps it out of the saved state; after a restore
		// findFragmentByTag finds nothing, and onLoadFinished rebuilds the detail from curChoice.
		if(getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG)!=null) {
			// From Android 9 on, state is saved after onStop, so the removal allows state loss and
			// runs at once, before the child fragments are saved.
			getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG)).commitAllowingStateLoss();
			getChildFragmentManager().executePendingTransactions();
			
		}
		super.onSaveInstanceState(outState);
		// Same key that onActivityCreated reads back.
		outState.putInt("curChoice",mCurCheckPosition);
		Log.i("savedInstance", Integer.toString(mCurCheckPosition));
		outState.putInt("firstVisiblePosition",listView.getFirstVisiblePosition());
	}	
	
	@Override
	public void onPause() {
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.top_blink_logo);
		super.onPause();
	}
	
	/**
	 * Class to bind data to view
	 */
	class MyCursorAdapter extends CursorAdapter {
		
		public MyCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}
		
		public MyCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View newView = LayoutInflater.from(context).inflate(R.layout.contacts_list_item, null);
			return newView;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			// Joins first and last name with a space, for example "Ann" and "Lee" give "Ann Lee".
			String contactName = cursor.getString(cursor.getColumnIndex("first_name"))+" "+cursor.getString(cursor.getColumnIndex("last_name"));
			String last_message = cursor.getString(cursor.getColumnIndex("last_msg"));
			String last_message_time = cursor.getString(cursor.getColumnIndex("last_activity"));
			int unread_message_count = cursor.getInt(cursor.getColumnIndex("unread_count"));
			
			ImageView appContactIV = (ImageView) view.findViewById(R.id.contactIV);
			TextView appContactTV = (TextView) view.findViewById(R.id.contactTV);
			TextView headlineTV = (TextView) view.findViewById(R.id.headlineTV);
			TextView locationTV = (TextView) view.findViewById(R.id.contactLocationTV);
			TextView unreadMessageCountTV = (TextView) view.findViewById(R.id.unreadMessageCountTV);
			
			if(!TextUtils.isEmpty(contactName)) {
				appContactTV.setText(contactName);
			}
			
			if(!TextUtils.isEmpty(last_message)) {
				headlineTV.setVisibility(View.VISIBLE);
				headlineTV.setText(last_message);
			}else {
				// INVISIBLE rather than GONE keeps the row height the same whether or not there is
				// a last message.
				headlineTV.setVisibility(View.INVISIBLE);
			}
			
			if(!TextUtils.isEmpty(last_message_time)) {
				SimpleDateFormat formatter;
				// last_activity holds epoch milliseconds as text; a non-numeric value makes
				// Long.parseLong throw. Today's times show like "3:05PM", and older ones show as
				// two-digit day/month and four-digit year.
				if(DateUtils.isToday(Long.parseLong(last_message_time))) {
					 formatter = new SimpleDateFormat("h:mma", Locale.getDefault());
				}else {
					formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
				}
				String dateString = formatter.format(new Date(Long.parseLong(last_message_time)));
				locationTV.setText(dateString);
			}
			
			// A zero count hides the badge with GONE, so it takes no space in the row.
			if(unread_message_count!=0) {
				Log.i("unreadCount", Integer.toString(unread_message_count));
				unreadMessageCountTV.setText(Integer.toString(unread_message_count));
				unreadMessageCountTV.setVisibility(View.VISIBLE);
			}else {
				unreadMessageCountTV.setVisibility(View.GONE);
			}
			// Loads pic_url into the image view, showing no_img until the picture arrives or if it
			// cannot be loaded.
			UrlImageViewHelper.setUrlDrawable(appContactIV,
					cursor.getString(cursor.getColumnIndex("pic_url")),
					R.drawable.no_img);
		}
		
	}
	
	/**
	 * index must be a valid row of the adapter's cursor: the cursor is moved there and its _id is
	 * passed on as "buddyid".
	 */
	void showDetails(int index) {
		Log.i("inShowDetails", "index: "+index);
		mCurCheckPosition = index;
		mAdapter.getCursor().moveToPosition(index);
		String id = mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex("_id"));
		
		if (mDualPane) {
			// We can display everything in-place with fragments, so update
			// the list to highlight the selected item and show the data.
			listView.setItemChecked(index, true);
			
			// Replace the detail fragment with the selected contact's chat.
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ChatDetailFragment chatDetail = new ChatDetailFragment();
			Bundle args = new Bundle();
			args.putString("buddyid", id);
			chatDetail.setArguments(args);
			ft.replace(R.id.detail_screen,chatDetail, FRAGMENT_TAG);
			// commitAllowingStateLoss lets the replace go through even after state has been saved;
			// a change made then is not part of that saved state.
			ft.commitAllowingStateLoss();

		} else {
			// Otherwise launch a new activity to display the chat.
			Intent intent = new Intent(thisContext,
					ChatActivity.class);
			intent.putExtra("buddyid", id);
			startActivity(intent);
			// Called right after startActivity so these animations apply to that launch.
			getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		// Only in landscape and with a detail child present, that child's create and prepare calls
		// add its items to this fragment's menu.
		if(getChildFragmentManager().findFragmentById(R.id.detail_screen)!=null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SherlockFragment f = (SherlockFragment) getChildFragmentManager().findFragmentById(R.id.detail_screen);
			f.onCreateOptionsMenu(menu, inflater);
			f.onPrepareOptionsMenu(menu);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		// These three actions go to the detail child and count as handled even when no child
		// exists; every other item goes to the default handling.
		switch(item.getItemId()) {
		case R.id.action_call:
		case R.id.action_clear_conversation:
		case R.id.action_invite:
			
			if(getChildFragmentManager().findFragmentById(R.id.detail_screen)!=null) {
				SherlockFragment f = (SherlockFragment) getChildFragmentManager().findFragmentById(R.id.detail_screen);
				f.onOptionsItemSelected(item);
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	

}
