/*
 * Stand-in for Google Play services' Wearable API and for the watch behind it (a device and a
 * host program these machines lack). Beside the clients the phone uses, it lets a caller play
 * the watch: connectWatch joins a node with a name and a listener for what the phone sends,
 * sendFromWatch sends the phone a message, disconnectWatch takes the node away.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class Wearable {

	static final Map<Node, MessageClient.OnMessageReceivedListener> watches =
			new ConcurrentHashMap<Node, MessageClient.OnMessageReceivedListener>();
	static final Set<MessageClient.OnMessageReceivedListener> phoneListeners =
			new CopyOnWriteArraySet<MessageClient.OnMessageReceivedListener>();
	static final AtomicInteger messageCount = new AtomicInteger();

	/**
	 * The context is ignored, and every client shares the static state below; the real method
	 * builds its client from the context.
	 */
	public static NodeClient getNodeClient(Context context) {
		return new NodeClient();
	}

	public static MessageClient getMessageClient(Context context) {
		return new MessageClient();
	}

	public static Node connectWatch(final String displayName,
			MessageClient.OnMessageReceivedListener watch) {
		final String id = "watch-" + messageCount.incrementAndGet();
		Node node = new Node() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public String getDisplayName() {
				return displayName;
			}
		};
		watches.put(node, watch);
		return node;
	}

	public static void disconnectWatch(Node node) {
		watches.remove(node);
	}

	public static void sendFromWatch(Node node, String path, byte[] data) {
		MessageEvent event = message(path, data);
		for (MessageClient.OnMessageReceivedListener listener : phoneListeners) {
			listener.onMessageReceived(event);
		}
	}

	static MessageEvent message(final String path, final byte[] data) {
		return new MessageEvent() {
			@Override
			public String getPath() {
				return path;
			}

			@Override
			public byte[] getData() {
				return data;
			}
		};
	}
}
