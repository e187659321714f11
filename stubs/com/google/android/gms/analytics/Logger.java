/*
 * Stand-in for the Google Analytics logger (not served): keeps the log level that
 * BaseGestureHandler sets.
 */
package com.google.android.gms.analytics;

public class Logger {

	private int logLevel;

	public void setLogLevel(int level) {
		logLevel = level;
	}
}
