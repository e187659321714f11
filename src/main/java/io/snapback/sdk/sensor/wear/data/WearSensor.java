/*
 * A serializable description of a watch sensor, built from type, name and wake-up flag. equals and
 * hashCode both use all three, so equal sensors hash alike.
 */
package io.snapback.sdk.sensor.wear.data;

import java.io.Serializable;

/**
 * A sensor of the connected Wear watch, as the watch lists it. Two instances describing the same
 * watch sensor are equal, so a sample from the watch finds the listeners registered for it.
 */
public class WearSensor implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private String name;
	private boolean wakeUp;

	public WearSensor(int type, String name, boolean wakeUp) {
		this.type = type;
		this.name = name;
		this.wakeUp = wakeUp;
	}

	public int getType() {
		return type;
	}

	public boolean isWakeUpSensor() {
		return wakeUp;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof WearSensor)) {
			return false;
		}
		WearSensor other = (WearSensor) o;
		// The name comparison allows null on either side.
		return type == other.type && wakeUp == other.wakeUp
				&& (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public int hashCode() {
		// Combines the same three fields that equals uses. For example, type 1, name null and
		// wakeUp true give 31 * (31 * 1 + 0) + 1 = 962.
		return 31 * (31 * type + (name == null ? 0 : name.hashCode())) + (wakeUp ? 1 : 0);
	}
}
