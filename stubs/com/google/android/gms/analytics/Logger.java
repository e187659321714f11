/*
 * Stand-in for the Google Analytics logger (not served). The stand-in has no log of its own, so
 * the level that BaseGestureHandler sets changes nothing.
 */
package com.google.android.gms.analytics;

public class Logger {

	public void setLogLevel(int level) {
	}
}
