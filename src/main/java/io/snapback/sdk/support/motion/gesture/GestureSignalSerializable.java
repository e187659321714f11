package io.snapback.sdk.support.motion.gesture;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>
 * This is a wrapper for the {@link GestureSignal} that has been serialized and
 * mantain all data for each axis recorded.
 * </p>
 *
 */
public class GestureSignalSerializable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * this property will indicate the gesture name
	 */
	private String name;

	private ArrayList<String> axisX;
	private ArrayList<String> axisY;
	private ArrayList<String> axisZ;
	private long durationMillis;

	/**
	 * Copies the samples as text at construction time, so later changes to the signal do not show
	 * here. Double text parses back to the same value, so samples survive a round trip through
	 * GestureSignal exactly.
	 */
	public GestureSignalSerializable(GestureSignal gestureSignal) {
		if (gestureSignal == null)
			throw new IllegalStateException("gesture signal cannot be null");
		this.axisX = new ArrayList<String>();
		this.axisY = new ArrayList<String>();
		this.axisZ = new ArrayList<String>();
		ArrayList<Double> x = gestureSignal.getAxisX();
		ArrayList<Double> y = gestureSignal.getAxisY();
		ArrayList<Double> z = gestureSignal.getAxisZ();
		for (int i = 0; i < x.size(); i++) {
			this.axisX.add(String.valueOf(x.get(i)));
			this.axisY.add(String.valueOf(y.get(i)));
			this.axisZ.add(String.valueOf(z.get(i)));
		}
		this.durationMillis = gestureSignal.getDurationMillis();
		this.name = gestureSignal.getName();
	}

	public ArrayList<String> getAxisX() {
		return axisX;
	}

	public ArrayList<String> getAxisY() {
		return axisY;
	}

	public ArrayList<String> getAxisZ() {
		return axisZ;
	}

	public long getDurationMillis() {
		return durationMillis;
	}

	public String getName() {
		return name;
	}
}
