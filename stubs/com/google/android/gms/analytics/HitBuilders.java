/*
 * Stand-in for the Google Analytics hit builders (not served): an event hit with its category,
 * action and custom dimensions, as BaseGestureHandler and SequenceGestureHandler build it.
 */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> hit = new TreeMap<String, String>();

		public EventBuilder(String category, String action) {
			// Keys are plain names here, unlike the real builder's hit parameter keys.
			hit.put("category", category);
			hit.put("action", action);
		}

		public EventBuilder setCustomDimension(int index, String dimension) {
			hit.put("dimension" + index, dimension);
			return this;
		}

		public Map<String, String> build() {
			return new TreeMap<String, String>(hit);
		}
	}
}
