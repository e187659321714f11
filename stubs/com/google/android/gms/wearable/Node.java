/*
 * Stand-in for a Wear node of Google Play services' Wearable API (a device and a host program
 * these machines lack).
 */
package com.google.android.gms.wearable;

/**
 * The real Node also has isNearby.
 */
public interface Node {
	String getId();

	String getDisplayName();
}
