/*
 * Stand-in for the node client of Google Play services' Wearable API (a host program these
 * machines lack): the watches that Wearable.connectWatch connected.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class NodeClient {

	public Task<List<Node>> getConnectedNodes() {
		// Completes at once here; the real call completes later.
		return new Task<List<Node>>(new ArrayList<Node>(Wearable.watches.keySet()));
	}
}
