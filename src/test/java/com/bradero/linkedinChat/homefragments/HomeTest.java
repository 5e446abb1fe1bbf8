/*
 * Works the home screen the way a user does: the side menu, recent chats with swipe and undo, the
 * user's own profile, settings, and the landscape dual-pane chat. open saves ME, makes
 * ConnectionService bindable, builds MainActivity, and waits for the contacts list to get its
 * adapter. pick opens the sliding menu when needed and taps an entry. idle advances the main
 * looper and redraws the window so the drawer's animation completes. The ActivityController is
 * kept in a field so tests can pause, restart, or recreate home and then check that the service is
 * not bound a second time.
 */
package com.bradero.linkedinChat.homefragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.bradero.linkedinChat.ChatDetailFragment;
import com.bradero.linkedinChat.ChatScreensTest;
import com.bradero.linkedinChat.MainActivity;
import com.bradero.linkedinChat.R;
import com.bradero.linkedinChat.VideoCallActivity;
import com.bradero.linkedinChat.StubServer;
import com.bradero.linkedinChat.database.ContactsDatabaseHelper;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.database.MessageDataBaseHelper;
import com.bradero.linkedinChat.services.ConnectionService;
import com.bradero.linkedinChat.settings.AboutActivity;
import com.bradero.linkedinChat.settings.AppPreferences;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Side menu, dual pane, recent chats, own profile, settings: home as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	static final String ME = ChatScreensTest.ME;
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The controller is set by open and used by pick and idle, so every test calls open before
	 * either of them.
	 */
	ActivityController<MainActivity> home;

	MainActivity open() throws Exception {
		AppPreferences.saveUser(app, ME, "pw");
		StubServer.bindableService();
		home = Robolectric.buildActivity(MainActivity.class).setup();
		// Home opens on Contacts; its list loads in the background before the user goes on.
		final ListView contacts = (ListView) home.get().findViewById(R.id.contactsList);
		StubServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return contacts.getAdapter() != null;
			}
		});
		return home.get();
	}

	/** Opens the side menu with the home button if closed, then taps the entry. */
	Fragment pick(int entry) {
		if (!home.get().getSlidingMenu().isMenuShowing()) {
			// The home button toggles the menu, so it is clicked only while the menu is closed.
			shadowOf(home.get()).clickMenuItem(android.R.id.home);
			idle();
		}
		assertTrue(home.get().getSlidingMenu().isMenuShowing());
		ListView menu = ((ListFragment) home.get().getSupportFragmentManager()
				.findFragmentById(R.id.sliding_panel_holder_layout)).getListView();
		// The entry index is passed as the position and also as the row id.
		menu.performItemClick(menu.getAdapter().getView(entry, null, menu), entry, entry);
		idle();
		return home.get().getSupportFragmentManager().findFragmentById(R.id.main_screen);
	}

	/** The drawer slides only while time passes and the screen is drawn. */
	void idle() {
		// Twenty rounds of 50 ms advance one second of clock. Drawing the window onto a 1×1 bitmap
		// each round is what moves the drawer along.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			home.get().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void menuEntriesOpenTheirScreensAlsoAfterComingBack() throws Exception {
		MainActivity m = open();
		Class<?>[] screens = { ContactsFragment.class, ChatFragment.class, InviteFragment.class,
				ProfileFragment.class, SettingsFragment.class };
		// The entries are picked from last to first, so each tap switches away from the screen
		// shown before it. After each pick the title must match the side_menu_array entry at the
		// same index, and the menu must be closed.
		for (int i = screens.length - 1; i >= 0; i--) {
			assertEquals(screens[i], pick(i).getClass());
			assertEquals(app.getResources().getStringArray(R.array.side_menu_array)[i], m.getTitle());
			assertFalse(m.getSlidingMenu().isMenuShowing());
		}
		// A full stop-and-restart of home must leave the number of bound service connections
		// unchanged, and the Chats entry must still open ChatFragment afterwards.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		home.pause().stop().restart().start().resume();
		idle();
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(ChatFragment.class, pick(1).getClass());
	}

	@Test
	public void recentChatsShowUnreadAndSwipeDeletesAfterUndo() throws Exception {
		ChatScreensTest.contacts(app, "bk7wpl22");
		MessageDataBaseHelper.insert(app, "ep2yhr55", ME, "Hi Alice");
		// Moving the clock 5 ms makes Bruno's messages newer than Emma's, so Bruno sorts to the
		// top with 2 unread and "Are you there?" as his preview.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		MessageDataBaseHelper.insert(app, "bk7wpl22", ME, "Ping");
		MessageDataBaseHelper.insert(app, "bk7wpl22", ME, "Are you there?");
		open();
		View screen = pick(1).getView();
		final ListView list = (ListView) screen.findViewById(R.id.contactsList);
		ChatScreensTest.waitForCount(list, 2);
		View top = list.getAdapter().getView(0, null, list);
		assertEquals("Bruno Keller", text(top, R.id.contactTV));
		assertEquals("Are you there?", text(top, R.id.headlineTV));
		assertEquals("2", text(top, R.id.unreadMessageCountTV));

		// The first swipe is undone before removePendingItem runs, so nothing is deleted and all 3
		// messages remain.
		ContextualUndoAdapter undo = (ContextualUndoAdapter) list.getAdapter();
		undo.swipeViewAtPosition(0);
		idle();
		list.getChildAt(0).findViewById(R.id.undo_row_undobutton).performClick();
		idle();
		undo.removePendingItem();
		idle();
		assertEquals(3, ChatScreensTest.messages(app));

		// This swipe is committed: Bruno's 2 messages are deleted, leaving 3 − 2 = 1, and only
		// Emma's chat stays in the list.
		undo.swipeViewAtPosition(0);
		idle();
		undo.removePendingItem();
		idle();
		ChatScreensTest.waitForCount(list, 1);
		assertEquals(1, ChatScreensTest.messages(app));
		assertEquals("Emma Patel", text(list.getAdapter().getView(0, null, list), R.id.contactTV));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void ownProfileShowsConnectionsGroupsAndFollowings() throws Exception {
		ChatScreensTest.contacts(app, "bk7wpl22");
		ContentValues me = new ContentValues();
		me.put("linkedin_id", "Aq3ZrT01");
		me.put("first_name", "Alice");
		me.put("last_name", "Morgan");
		me.put("group_count", "2");
		me.put("followings", "3");
		// The profile row gives group_count "2" and followings "3" as strings. The screen shows
		// each count above its label, for example "2\nGroups".
		app.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, me);
		open();
		View profile = pick(3).getView();
		assertEquals("Alice Morgan", text(profile, R.id.userProfileNameTV));
		assertEquals("2\nConnections", text(profile, R.id.userConnectionTV));
		assertEquals("2\nGroups", text(profile, R.id.userGroupsTV));
		assertEquals("3\nFollowing", text(profile, R.id.userFollowingsTV));
		// The invite button is hidden on the user's own profile.
		assertEquals(View.GONE, profile.findViewById(R.id.inviteBTN).getVisibility());
	}

	@Test
	public void settingsRowsWorkAndTogglesAreKept() throws Exception {
		MainActivity m = open();
		View settings = pick(4).getView();
		assertEquals("1.0", text(settings, R.id.versionTV));
		// Each click clears a toggle and is saved in AppPreferences. Picking Settings again builds
		// a new view, and it must read both toggles back as unchecked.
		settings.findViewById(R.id.soundsCB).performClick();
		settings.findViewById(R.id.notificationsCB).performClick();
		assertFalse(AppPreferences.getSoundPref(app));
		assertFalse(AppPreferences.getNotificationPref(app));
		settings = pick(4).getView();
		assertFalse(((CheckBox) settings.findViewById(R.id.soundsCB)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.notificationsCB)).isChecked());

		// Until checkActivities(true), Robolectric records started intents without resolving them.
		// After it, only declared activities resolve, so report and rate-us find no handler and
		// show their toasts.
		settings.findViewById(R.id.rateUsBtn).performClick();
		assertEquals("market://details?id=com.bradero.linkedinChat",
				shadowOf(m).getNextStartedActivity().getData().toString());
		settings.findViewById(R.id.aboutBtn).performClick();
		assertEquals(AboutActivity.class.getName(),
				shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.feedbackBtn).performClick();
		Intent mail = shadowOf(m).getNextStartedActivity();
		// Feedback is sent through a chooser whose inner intent has type message/rfc822.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(app).checkActivities(true);
		settings.findViewById(R.id.reportBtn).performClick();
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.rateUsBtn).performClick();
		assertEquals("There is no app store installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsTheChatBesideTheListWithItsMenu() throws Exception {
		ChatScreensTest.contacts(app, "bk7wpl22");
		MessageDataBaseHelper.insert(app, "bk7wpl22", ME, "Ping");
		MainActivity m = open();
		Fragment chats = pick(1);
		idle();
		// In landscape the chat detail is a child fragment of ChatFragment, in R.id.detail_screen.
		Fragment detail = chats.getChildFragmentManager().findFragmentById(R.id.detail_screen);
		assertTrue(detail instanceof ChatDetailFragment);
		MenuBuilder menu = new MenuBuilder(m);
		((ChatFragment) chats).onCreateOptionsMenu(menu, m.getSupportMenuInflater());
		// The invite action is hidden in the options menu of the dual-pane chat.
		assertFalse(menu.findItem(R.id.action_invite).isVisible());

		// A pause and resume must not add a new service binding.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		home.pause().resume();
		idle();
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());

		// Clearing the conversation deletes the single stored message. The call action then starts
		// VideoCallActivity with buddyId "Bk7WpL22", a mixed-case id rather than the lowercase
		// string used to store the contact.
		shadowOf(m).clickMenuItem(R.id.action_clear_conversation);
		assertEquals(0, ChatScreensTest.messages(app));
		shadowOf(m).clickMenuItem(R.id.action_call);
		Intent call = shadowOf(m).getNextStartedActivity();
		assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("Bk7WpL22", call.getStringExtra("buddyId"));
	}

	@Test
	@Config(qualifiers = "land")
	public void dualPaneChatKeepsTheTextUntilTheServiceBinds() throws Exception {
		ChatScreensTest.contacts(app, "bk7wpl22");
		MessageDataBaseHelper.insert(app, "bk7wpl22", ME, "Ping");
		// Binding to ConnectionService now fails, so a send finds no service and the typed text
		// must stay in the box.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, ConnectionService.class));
		open();
		Fragment chats = pick(1);
		idle();
		View detail = chats.getChildFragmentManager().findFragmentById(R.id.detail_screen).getView();
		((EditText) detail.findViewById(R.id.msgET)).setText("Hello Bruno");
		detail.findViewById(R.id.sendMsgBTN).performClick();
		assertEquals("Hello Bruno", text(detail, R.id.msgET));
	}

	@Test
	@Config(qualifiers = "land")
	public void recreatedChatsOpenTheLastRowWhenTheCheckedOneWasCleared() throws Exception {
		ChatScreensTest.contacts(app, "bk7wpl22");
		MessageDataBaseHelper.insert(app, "bk7wpl22", ME, "Ping");
		MessageDataBaseHelper.insert(app, "ep2yhr55", ME, "Hi Alice");
		open();
		Fragment chats = pick(1);
		idle();
		ListView list = (ListView) chats.getView().findViewById(R.id.contactsList);
		// Column 0 of each chat row holds the id that is compared with the detail fragment's
		// "buddyid" argument.
		String kept = ((Cursor) list.getAdapter().getItem(0)).getString(0);
		String cleared = ((Cursor) list.getAdapter().getItem(1)).getString(0);
		// Row 1 is checked, and its last activity is then cleared, which drops it from the recent
		// list and leaves 1 row. After recreation the checked row is gone, so the detail pane must
		// open the remaining row.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		ContactsDatabaseHelper.clearLastActivity(app, cleared);
		ChatScreensTest.waitForCount(list, 1);
		home.recreate();
		idle();
		chats = home.get().getSupportFragmentManager().findFragmentById(R.id.main_screen);
		Fragment detail = chats.getChildFragmentManager().findFragmentById(R.id.detail_screen);
		assertEquals(kept, detail.getArguments().getString("buddyid"));
	}
}
