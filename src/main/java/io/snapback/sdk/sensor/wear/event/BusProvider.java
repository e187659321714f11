/*
 * Holds a single Otto Bus, created when the class loads and returned by every getInstance call.
 */
package io.snapback.sdk.sensor.wear.event;

import com.squareup.otto.Bus;

/**
 * The one bus on which the Wear sensor manager posts what the watch sends.
 */
public final class BusProvider {

	private static final Bus BUS = new Bus();

	private BusProvider() {
	}

	public static Bus getInstance() {
		return BUS;
	}
}
