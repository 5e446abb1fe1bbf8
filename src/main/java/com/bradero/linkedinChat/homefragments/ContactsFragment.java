/*
 * Shows the signed-in user's contacts from the app's content provider in a list, with an
 * action-bar spinner that switches between all contacts and registered ones only. Each spinner
 * choice runs AsyncLoadContacts, which queries off the UI thread and then swaps in a new
 * ContactsCursorAdapter. Tapping a row opens a chat, either in the embedded detail pane or in
 * ChatActivity. While resumed, the fragment is registered on the event bus and bound to
 * ConnectionService. Once the service connects, updateAppContacts builds a comma-joined id list on
 * a worker thread, and getUpdatedAppContacts sends it in one GET request and adds each returned id
 * to the service roster. A search view queries the same provider by name and offers the matches as
 * suggestions; contactsCursor and the saved positions are shared by the list, the search and the
 * loader.
 */
package com.bradero.linkedinChat.homefragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.bradero.linkedinChat.ChatActivity;
import com.bradero.linkedinChat.ChatDetailFragment;
import com.bradero.linkedinChat.ProfileActivity;
import com.bradero.linkedinChat.R;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.globals.Globals;
import com.bradero.linkedinChat.globals.Utilities;
import com.bradero.linkedinChat.helpers.BusProvider;
import com.bradero.linkedinChat.models.RegisteredUsersModel;
import com.bradero.linkedinChat.services.ConnectionService;
import com.bradero.linkedinChat.settings.AppPreferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the swipe layout's refresh listener: a pull only asks Globals for connections,
 * and the spinner keeps turning until a String event reaches handleRefresh over the bus.
 */
public class ContactsFragment extends SherlockFragment
		implements
			SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Holds the hosting activity, captured in onCreate; it is used for queries, dialogs and
	 * binding, and onDestroy casts it to SherlockFragmentActivity.
	 */
	Context thisContext;
	ListView contactsList;
	private ConnectionService mBoundService;
	/**
	 * Set to true as soon as the bind is requested, before the connection arrives, so
	 * doUnbindService calls unbindService only after a bind was issued.
	 */
	boolean mIsBound;
	/**
	 * Decided in onCreateView by whether the inflated layout has a detail_screen container; it
	 * chooses between a child ChatDetailFragment and starting ChatActivity.
	 */
	boolean mDualPane;

	/**
	 * The cursor behind the main list, replaced on each loader run. It is assigned on the
	 * background thread and read on the UI thread by showDetails and by the suggestion-click
	 * handler.
	 */
	Cursor contactsCursor;
	/**
	 * Written by the worker thread in updateAppContacts and read by getUpdatedAppContacts only
	 * after runOnUiThread hands control over. For ids a1 and b2 it becomes "a1,b2".
	 */
	String commaSeperatedIds = "";

	ActionBar.OnNavigationListener mOnNavigationListener;

	SwipeRefreshLayout swipeLayout;

	/**
	 * The list position last opened through showDetails, saved as "curChoice" and selected again
	 * in dual-pane mode after each reload.
	 */
	int mCurCheckPosition = 0;
	/**
	 * Restored from the saved state and used only in single-pane mode to scroll the reloaded list
	 * back to where it was.
	 */
	int firstVisiblePosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = getActivity();
		setHasOptionsMenu(true);

		// The spinner position arrives as a string. Position 0 loads every contact of the user,
		// and any other position loads only rows whose is_registered is not "0".
		mOnNavigationListener = new ActionBar.OnNavigationListener() {
			public boolean onNavigationItemSelected(int itemPosition,
					long itemId) {
				// This is the only place AsyncLoadContacts is started, so the list is filled only
				// through spinner selections.
				new AsyncLoadContacts().execute(Integer.toString(itemPosition));
				return true;
			}
		};

		((SherlockFragmentActivity) getActivity()).getSupportActionBar()
				.setDisplayShowTitleEnabled(false);

		// The order of the R.array.action_list entries must match the position test in
		// AsyncLoadContacts, because only the index is passed on.
		ArrayAdapter<CharSequence> mSpinnerAdapter = ArrayAdapter
				.createFromResource(thisContext, R.array.action_list,
						android.R.layout.simple_spinner_item);

		mSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		((SherlockFragmentActivity) getActivity()).getSupportActionBar()
				.setListNavigationCallbacks(mSpinnerAdapter,
						mOnNavigationListener);

		((SherlockFragmentActivity) getActivity()).getSupportActionBar()
				.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

	}

	// /////////////////// BUS EVENTS ////////////////////////////////////

	/**
	 * Receives string messages posted on the bus, stops the refresh
	 * indicator and shows the message as a toast.
	 * 
	 * @param message
	 */
	@Subscribe
	public void handleRefresh(String message) {
		// swipeLayout is set in onCreateView, and bus registration happens later in onResume, so
		// the view exists whenever an event is delivered here.
		swipeLayout.setRefreshing(false);

		Utilities.showToast(thisContext, message);
	}

	// //////////////// END OF BUS EVENTS /////////////////////////////////////

	// ////////////////////// CLASS METHODS /////////////////////////
	void doBindService() {
		// BIND_AUTO_CREATE starts the service if needed. The binding completes asynchronously, so
		// mBoundService stays null until mConnection is called back.
		thisContext.bindService(
				new Intent(thisContext, ConnectionService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;

	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			thisContext.unbindService(mConnection);
			mIsBound = false;
			// onResume binds again only when this is null.
			mBoundService = null;
		}
	}

	// //////////////// END OF CLASS METHODS ///////////////////
	private ServiceConnection mConnection = new ServiceConnection() {
		// Every new connection repeats the registration check, so each resume that binds again
		// sends a fresh request.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((ConnectionService.ConnectionServiceBinder) service)
					.getService();
			updateAppContacts();
		}

		// Clearing the reference lets the next onResume bind again.
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	@Override
	public void onPause() {
		getSherlockActivity().getSupportActionBar().setIcon(
				R.drawable.top_blink_logo);

		// Unregister this fragment form the bus.
		BusProvider.getInstance().unregister(this);

		// Paired with onResume: dropping the service reference here makes the next resume bind
		// again and rerun the registration check.
		if (mBoundService != null) {
			doUnbindService();
		}
		super.onPause();
	}

	@Override
	public void onResume() {

		// Register this fragment with the bus.
		BusProvider.getInstance().register(this);

		if (mBoundService == null) {
			doBindService();
		}
		super.onResume();
	}

	/**
	 * Undoes the spinner setup from onCreate, giving the activity's action bar its standard
	 * navigation and title back.
	 */
	@Override
	public void onDestroy() {
		((SherlockFragmentActivity) thisContext).getSupportActionBar()
				.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((SherlockFragmentActivity) thisContext).getSupportActionBar()
				.setDisplayShowTitleEnabled(true);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.contacts_fragment_layout,
				container, false);

		// Only the tablet-style layout contains detail_screen, so its presence is the dual-pane
		// test.
		View detailsFrame = view.findViewById(R.id.detail_screen);
		mDualPane = detailsFrame != null;

		contactsList = (ListView) view.findViewById(R.id.contactsList);

		contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				showDetails(position);
			}
		});

		contactsList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						// Reads the row from the adapter's own cursor. The cursor has to be moved
						// first, because scrolling, binding or other handlers may have left it
						// elsewhere.
						Cursor c = ((CursorAdapter) contactsList.getAdapter())
								.getCursor();
						c.moveToPosition(position);

						String linkedInId = c.getString(c.getColumnIndex("linkedin_id"));
						// A non-zero is_registered marks an app user; for those contacts the
						// dialog omits the Invite entry.
						boolean isAppContact = c.getInt(c.getColumnIndex("is_registered")) != 0; 
						showLongPressDialog(linkedInId, isAppContact);

						return true;
					}

				});

		swipeLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);

		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both values are only stored here; they take effect when the loader's onPostExecute runs.
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);

			firstVisiblePosition = savedInstanceState.getInt(
					"firstVisiblePosition", 0);

		}

	}

	@Override
	public void onRefresh() {

		// Starts the fetch only. The refresh indicator is stopped later in handleRefresh.
		Globals.getConnections(thisContext);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", mCurCheckPosition);
		// Reads the position from the list itself at save time rather than from the field, which
		// holds only the last restored value.
		outState.putInt("firstVisiblePosition",
				contactsList.getFirstVisiblePosition());
	}

	/**
	 * The index is a position in contactsCursor, and the row's _id is passed on as "buddyid". In
	 * dual-pane mode the detail fragment in detail_screen is replaced; otherwise ChatActivity is
	 * started with the app's own transition animation.
	 */
	void showDetails(int index) {
		mCurCheckPosition = index;

		contactsCursor.moveToPosition(index);

		String buddyId = contactsCursor.getString(contactsCursor
				.getColumnIndex("_id"));

		if (mDualPane) {
			// The check mark is shown because onPostExecute sets CHOICE_MODE_SINGLE in dual-pane
			// mode.
			contactsList.setItemChecked(index, true);

			FragmentTransaction ft = getChildFragmentManager()
					.beginTransaction();

			// Replace the current detailfragment
			ChatDetailFragment chatDetail = new ChatDetailFragment();

			Bundle args = new Bundle();
			args.putString("buddyid", buddyId);
			chatDetail.setArguments(args);

			ft.replace(R.id.detail_screen, chatDetail);
			ft.commit();
		} else {

			Intent intent = new Intent(thisContext, ChatActivity.class);
			intent.putExtra("buddyid", buddyId);
			startActivity(intent);

			this.getActivity().overridePendingTransition(R.anim.open_next,
					R.anim.close_main);
		}

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// Clearing first removes items added earlier, including any the detail fragment merged in,
		// so repeated calls don't duplicate entries.
		menu.clear();
		inflater.inflate(R.menu.menu_contacts, menu);

		final SearchView searchView = (SearchView) menu.findItem(
				R.id.chat_search).getActionView();

		final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				Log.d("onQueryTextChange----------", newText);

				// An empty query leaves the previous suggestions in place. For the query "an", the
				// arguments become "%an%", "%an%" and the user name, matching either name part.
				// COLLATE NOCASE applies to the user_id comparison.
				if (!newText.equals("")) {
					final String selection = "( first_name LIKE ? OR last_name LIKE ? ) AND user_id = ? COLLATE NOCASE";
					final String selectionArgs[] = { "%" + newText + "%",
							"%" + newText + "%",
							AppPreferences.getUserName(thisContext) };

					// The query runs on the UI thread for each text change, and a new adapter is
					// built every time.
					Cursor c = getActivity().getContentResolver().query(
							DataProvider.CONTENT_URI_CONTACTS, null, selection,
							selectionArgs, null);

					SuggestionsAdapter sAdapter = new SuggestionsAdapter(
							thisContext, c);
					// The replaced suggestions' cursor is closed.
					if (searchView.getSuggestionsAdapter() != null)
						searchView.getSuggestionsAdapter().changeCursor(null);

					searchView.setSuggestionsAdapter(sAdapter);
				}

				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				Log.d("onQueryTextSubmit----------", query);
				// Submitting only closes the search box; contacts are opened through
				// onSuggestionClick.
				menu.findItem(R.id.chat_search).collapseActionView();
				return true;
			}
		};

		searchView.setOnQueryTextListener(queryTextListener);

		searchView.setSubmitButtonEnabled(false);

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {

				// Returning false leaves selection of a suggestion to the default handling.
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				Cursor c = searchView.getSuggestionsAdapter().getCursor();
				c.moveToPosition(position);

				// Suggestion positions don't match list positions, so dual-pane mode scans
				// contactsCursor for the same _id to find the list row. If no row matches, nothing
				// opens and the search stays expanded.
				if (mDualPane) {
					String id = c.getString(c.getColumnIndex("_id"));
					contactsCursor.moveToFirst();

					while (!contactsCursor.isAfterLast()) {
						if (contactsCursor.getString(
								contactsCursor.getColumnIndex("_id")).equals(id)) {

							int pos = contactsCursor.getPosition();

							showDetails(pos);
							menu.findItem(R.id.chat_search).collapseActionView();

							contactsList.smoothScrollToPosition(pos);
							break;
						}

						contactsCursor.moveToNext();
					}

				} else {

					// In single-pane mode, the suggestion's own _id is enough to open the chat.
					Intent intent = new Intent(thisContext,
							ChatActivity.class);
					intent.putExtra("buddyid",
							c.getString(c.getColumnIndex("_id")));
					startActivity(intent);

					getActivity().overridePendingTransition(R.anim.open_next,
							R.anim.close_main);

				}

				return true;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);

		/* Let the detail fragment add its own menu items */
		if (this.getChildFragmentManager().findFragmentById(R.id.detail_screen) != null
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			SherlockFragment f = (SherlockFragment) this
					.getChildFragmentManager().findFragmentById(
							R.id.detail_screen);

			f.onCreateOptionsMenu(menu, inflater);
			f.onPrepareOptionsMenu(menu);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// These three items belong to the detail fragment and are passed on to it. They are
		// reported as handled even when no detail fragment exists.
		switch (item.getItemId()) {
			case R.id.action_call :
			case R.id.action_clear_conversation :
			case R.id.action_invite : {

				/* Forward the item to the detail fragment */
				if (this.getChildFragmentManager().findFragmentById(
						R.id.detail_screen) != null) {

					SherlockFragment f = (SherlockFragment) this
							.getChildFragmentManager().findFragmentById(
									R.id.detail_screen);

					f.onOptionsItemSelected(item);
				}

				return true;
			}

			default :
				return super.onOptionsItemSelected(item);
		}
	}

	// Collect the LinkedIn ids of all contacts off the UI thread, then check
	// which of them are registered

	void updateAppContacts() {
		// The provider query and the string building run on this thread, and only the network
		// request returns to the UI thread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				// Uses the same user filter and first-name order as the loader.
				final String selection = "user_id = ?";
				final String selectionArgs[] = { AppPreferences
						.getUserName(thisContext) };
				// Its own cursor, so building the id list never changes the cursor the list view
				// is using.
				final Cursor idsCursor = thisContext
						.getContentResolver()
						.query(DataProvider.CONTENT_URI_CONTACTS, null,
								selection, selectionArgs,
								"first_name COLLATE NOCASE ASC");

				// On an empty cursor moveToFirst fails and isAfterLast is already true, so the
				// loop is skipped and the id list stays empty.
				commaSeperatedIds = "";
				idsCursor.moveToFirst();

				// A comma is added before each id once the string is non-empty, so the ids a, b
				// and c give "a,b,c".
				while (!idsCursor.isAfterLast()) {

					String username = idsCursor.getString(idsCursor.getColumnIndex("linkedin_id"));

					if (!TextUtils.isEmpty(commaSeperatedIds)) {
						commaSeperatedIds = commaSeperatedIds + ",";
					}

					commaSeperatedIds = commaSeperatedIds + username;

					idsCursor.moveToNext();
				}
				idsCursor.close();

				// Send the request from the UI thread
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							getUpdatedAppContacts();
						}
					});
				}
			}
		});

		t.start();
	}

	/**
	 * Requires commaSeperatedIds to be filled first, which updateAppContacts ensures by calling
	 * this only after its loop.
	 */
	void getUpdatedAppContacts() {
		// AsyncHttp connection to CHECK_IF_REGISTERED_URL
		// Creating an AsyncHttp request

		AsyncHttpClient client = new AsyncHttpClient();
		String commaSeperatedIdsEncoded;

		try {
			Log.d("commaSeperatedIds", commaSeperatedIds);
			// The whole list is encoded, commas included, so "a1,b2" becomes "a1%2Cb2" before it
			// is appended to CHECK_IF_REGISTERED_URL.
			commaSeperatedIdsEncoded = URLEncoder.encode(commaSeperatedIds,
					"UTF-8");
			Log.d("commaSeperatedNumbersEncoded", commaSeperatedIdsEncoded);

			String url = Globals.CHECK_IF_REGISTERED_URL
					+ commaSeperatedIdsEncoded;
			Log.d("CHECK_IF_REGISTERED_URL", url);

			// Raise the timeout to two minutes
			client.setTimeout(120000);

			// The handler dispatches by the top-level JSON type. Only an array body changes state;
			// an object body is just logged.
			client.get(url, new JsonHttpResponseHandler() {

				
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
					Log.i("onFailure", "onFailure");
				}

				@Override
				public void onSuccess(JSONArray jsonArray) {
					// Add every registered contact to the roster

					final JSONArray array = jsonArray;
					// Parsing and roster updates run on another thread. Gson maps the array into
					// RegisteredUsersModel objects through the TypeToken, which keeps the generic
					// list type.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							Log.i("onSuccessJSONArray", array.toString());

							Gson gson = new Gson();
							Type listType = new TypeToken<List<RegisteredUsersModel>>() {
							}.getType();
							String jsonString = array.toString();
							ArrayList<RegisteredUsersModel> registeredUsers = gson
									.fromJson(jsonString, listType);

							for (int x = 0; x < registeredUsers.size(); x++) {

								// addRoster is called once per returned entry, in response order,
								// so an id listed twice is added twice.
								mBoundService.addRoster(registeredUsers.get(x).id);
								Log.d("registeredUsers",
										registeredUsers
												.get(x).id);

							}

						}
					});
					t.start();
				}

				@Override
				public void onSuccess(JSONObject jsonObj) {

					Log.i("onSuccess", jsonObj.toString());
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Dialog entries are handled by index. "View Profile" is always 0, and "Invite" exists only
	 * for contacts that are not app users, so which == 1 can arise only for them.
	 */
	private void showLongPressDialog(final String linkedInId, boolean isAppContact) {
		final AlertDialog.Builder builderSingle = new AlertDialog.Builder(
				thisContext);

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				thisContext, android.R.layout.simple_list_item_1);

		arrayAdapter.add("View Profile");

		if (!isAppContact) {
			arrayAdapter.add("Invite");
		}

		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						if(which == 0){
							Intent intent = new Intent(thisContext,
									ProfileActivity.class);
							intent.putExtra("linkedInId", linkedInId);
							startActivity(intent);
						}
						
						else if(which == 1){
							// The invite is sent by Globals using the contact's linkedin_id.
							Globals.actionInvite(thisContext, linkedInId);
						}

					}
				});

		builderSingle.show();
	}

	/**
	 * Backs the fast scroller enabled in onPostExecute. The AlphabetIndexer buckets rows by the
	 * first letter of first_name, which relies on the loader's case-insensitive ascending sort on
	 * that column.
	 */
	class ContactsCursorAdapter extends CursorAdapter
			implements
				SectionIndexer {
		AlphabetIndexer mAlphabetIndexer;

		public ContactsCursorAdapter(Context context, Cursor c) {
			super(context, c);

			this.mAlphabetIndexer = new AlphabetIndexer(c,
					c.getColumnIndex("first_name"),
					"ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			this.mAlphabetIndexer.setCursor(c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String contactName = (cursor.getString(cursor
					.getColumnIndex("first_name"))
					+ " " + cursor.getString(cursor.getColumnIndex("last_name")));

			String headline = cursor
					.getString(cursor.getColumnIndex("headline"));

			String location = cursor
					.getString(cursor.getColumnIndex("location"));

			final ImageView appContactIV = (ImageView) view
					.findViewById(R.id.contactIV);

			TextView appContactTV = (TextView) view
					.findViewById(R.id.contactTV);
			TextView headlineTV = (TextView) view
					.findViewById(R.id.headlineTV);
			TextView locationTV = (TextView) view
					.findViewById(R.id.contactLocationTV);
			
			// Headline and location are cleared when empty because recycled row views may still
			// show another contact's text.
			if(!TextUtils.isEmpty(contactName)){
				appContactTV.setText(contactName);
			}
			

			if (!TextUtils.isEmpty(headline)) {
				headlineTV.setText(headline);
			} else {
				headlineTV.setText("");
			}

			if (!TextUtils.isEmpty(location)) {
				locationTV.setText(location);
			} else {
				locationTV.setText("");
			}
			
			
			//Picasso loading contact image
			Target target = new Target() {

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					//Set the imageView to the failed response
					appContactIV.setImageDrawable(errorDrawable);
				}

				@Override
				public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
					//Set the imageview to the loaded image
					appContactIV.setImageBitmap(b);
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
					//Set the imageview to the placeholderImage when loading
					appContactIV.setImageDrawable(placeHolderDrawable);
				}

			};

			Picasso.with(context)
					.load(cursor.getString(cursor.getColumnIndex("pic_url")))
					.placeholder(R.drawable.no_img).into(target);
			// Picasso holds the target weakly; the row view keeps it until the image arrives.
			appContactIV.setTag(target);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View newView = inflater.inflate(
					R.layout.contacts_list_item, parent, false);

			return newView;
		}

		/**
		 * Section lookups are delegated to the indexer built from the adapter's cursor.
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {

			return mAlphabetIndexer.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {

			return mAlphabetIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {

			return mAlphabetIndexer.getSections();
		}

	}

	/**
	 * Uses the same row layout as the main list but loads pictures with UrlImageViewHelper. Flags
	 * 0 register no content observer and no auto-requery.
	 */
	private class SuggestionsAdapter extends CursorAdapter {
		public SuggestionsAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflate your custom row layout as usual.
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.contacts_list_item, parent,
					false);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			String contactName = (cursor.getString(cursor
					.getColumnIndex("first_name"))
					+ " " + cursor.getString(cursor.getColumnIndex("last_name")));

			String headline = cursor
					.getString(cursor.getColumnIndex("headline"));

			String location = cursor
					.getString(cursor.getColumnIndex("location"));

			final ImageView appContactIV = (ImageView) view
					.findViewById(R.id.contactIV);

			TextView appContactTV = (TextView) view
					.findViewById(R.id.contactTV);
			TextView headlineTV = (TextView) view
					.findViewById(R.id.headlineTV);
			TextView locationTV = (TextView) view
					.findViewById(R.id.contactLocationTV);
			
			if(!TextUtils.isEmpty(contactName)){
				appContactTV.setText(contactName);
			}

			if (!TextUtils.isEmpty(headline)) {
				headlineTV.setText(headline);
			} else {
				headlineTV.setText("");
			}

			if (!TextUtils.isEmpty(location)) {
				locationTV.setText(location);
			} else {
				locationTV.setText("");
			}
			
			// Shows no_img until the picture from pic_url arrives.
			UrlImageViewHelper.setUrlDrawable(
					appContactIV,
					cursor.getString(cursor.getColumnIndex("pic_url")),
					R.drawable.no_img);
		}
	}

	/**
	 * Runs the contact query in the background, then rebuilds the adapter and restores the
	 * selection or scroll position on the UI thread.
	 */
	private class AsyncLoadContacts extends
			AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// An empty argument skips the query, and contactsCursor keeps its previous value.
			if (!TextUtils.isEmpty(params[0])) {

				String selection;
				String[] selectionArgs;

				// "0" is spinner position 0, all contacts. Any other position excludes rows whose
				// is_registered equals the bound "0".
				if (params[0].equals("0")) {
					selection = "user_id = ?";
					selectionArgs = new String[]{AppPreferences.getUserName(thisContext)};
				} 
				else {
					selection = "user_id = ? AND is_registered <> ?";
					selectionArgs = new String[]{AppPreferences.getUserName(thisContext), "0"};
				}

				contactsCursor = thisContext
						.getContentResolver()
						.query(DataProvider.CONTENT_URI_CONTACTS, null,
								selection, selectionArgs,
								"first_name COLLATE NOCASE ASC");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter is created here on the UI thread, after the background query has
			// replaced contactsCursor.
			// The replaced adapter's cursor is closed, unless it is the one shown again.
			CursorAdapter old = (CursorAdapter) contactsList.getAdapter();
			contactsList.setAdapter(new ContactsCursorAdapter(thisContext,
					contactsCursor));
			if (old != null && old.getCursor() != contactsCursor)
				old.getCursor().close();

			// Fast scrolling uses the adapter's SectionIndexer to show letter sections.
			contactsList.setFastScrollEnabled(true);

			if (mDualPane) {
				// In dual-pane mode, the list view highlights the selected item.
				contactsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Make sure our UI is in the correct state.

				if (mCurCheckPosition < contactsCursor.getCount()) {
					contactsList.setSelection(mCurCheckPosition);
					showDetails(mCurCheckPosition);

				} else {
					if (contactsCursor.getCount() > 0) {
						showDetails(0);
					}

				}

			} else {
				// In non dual-pane mode, the fragment container
				// activity handles this interaction.
				if (getSherlockActivity() != null) {
					getSherlockActivity().getSupportActionBar()
							.setDisplayShowCustomEnabled(false);
					getSherlockActivity().getSupportActionBar()
							.setDisplayShowTitleEnabled(false);
					getSherlockActivity().getSupportActionBar()
							.setIcon(R.drawable.top_blink_logo);

					Log.i("retrivedFirstVisibleLocation", firstVisiblePosition
							+ "");

					// Reuses the current first child's offset so setSelectionFromTop brings back
					// the saved first row without jumping its top edge.
					int top = 0;
					View firstVisView = contactsList.getChildAt(0);
					if (firstVisView != null) {
						top = firstVisView.getTop();
					}

					contactsList.setSelectionFromTop(firstVisiblePosition, top);
				}
			}

		}

	} 
}
