/*
 * Checks SplashActivity's delayed launch on Robolectric's paused main looper. launchAfter builds
 * one controller per test and advances the looper clock by the given time. Advances add up, so
 * 2900 ms and then 100 ms reach the 3000 ms point. getNextStartedActivity consumes the started
 * intent, so each call sees only new launches.
 */
package com.bradero.linkedinChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bradero.linkedinChat.initialization.OAuthenticationActivity;
import com.bradero.linkedinChat.settings.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The splash opens sign-in for a new user and home for a registered one, after 3 s. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Stays null until the first launchAfter. The third test sets it first, already stopped.
	 */
	private ActivityController<SplashActivity> splash;

	private Intent launchAfter(Duration wait) {
		if (splash == null)
			splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// idleFor moves the clock forward and runs every task that falls due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(wait);
		return shadowOf(splash.get()).getNextStartedActivity();
	}

	@Test
	public void newUserGoesToSignInAfterTheLogo() {
		// At 2900 ms nothing has started. The next 100 ms reaches 3000 and the launch happens.
		assertNull(launchAfter(Duration.ofMillis(2900)));
		assertEquals(OAuthenticationActivity.class.getName(),
				launchAfter(Duration.ofMillis(100)).getComponent().getClassName());
	}

	@Test
	public void registeredUserGoesHome() {
		AppPreferences.saveUser(RuntimeEnvironment.getApplication(), "alice", "secret");
		assertEquals(MainActivity.class.getName(),
				launchAfter(Duration.ofMillis(3000)).getComponent().getClassName());
	}

	@Test
	public void leavingTheSplashCancelsTheLaunchUntilComingBack() {
		splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop();
		// Even 5000 ms while stopped starts nothing.
		assertNull(launchAfter(Duration.ofMillis(5000)));
		// After resuming, a full 3000 ms is needed again before the launch.
		splash.restart().start().resume();
		assertEquals(OAuthenticationActivity.class.getName(),
				launchAfter(Duration.ofMillis(3000)).getComponent().getClassName());
	}
}
