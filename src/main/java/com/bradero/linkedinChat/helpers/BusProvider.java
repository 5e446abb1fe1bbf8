/*
 * Holds one Otto Bus for the whole process; the private constructor prevents any other instance.
 */
package com.bradero.linkedinChat.helpers;

import com.squareup.otto.Bus;

/**
 * The one event bus of the app; events are posted and delivered on the main thread.
 */
public final class BusProvider {
	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}
}
