/*
 * Stand-in for the message client of Google Play services' Wearable API (a host program these
 * machines lack). A message to a node goes to that watch's listener at once, on the caller's
 * thread; a message from a watch goes to the listeners added here.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

public class MessageClient {

	public interface OnMessageReceivedListener {
		void onMessageReceived(MessageEvent messageEvent);
	}

	public Task<Void> addListener(OnMessageReceivedListener listener) {
		Wearable.phoneListeners.add(listener);
		return new Task<Void>(null);
	}

	public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
		for (Node node : Wearable.watches.keySet()) {
			if (node.getId().equals(nodeId)) {
				Wearable.watches.get(node).onMessageReceived(Wearable.message(path, data));
			}
		}
		// Succeeds even when no node matched; the real task then fails.
		return new Task<Integer>(Wearable.messageCount.incrementAndGet());
	}
}
