/*
 * Stand-in for a message of Google Play services' Wearable API (a host program these machines
 * lack).
 */
package com.google.android.gms.wearable;

/**
 * The real MessageEvent also has getSourceNodeId and getRequestId.
 */
public interface MessageEvent {
	String getPath();

	byte[] getData();
}
