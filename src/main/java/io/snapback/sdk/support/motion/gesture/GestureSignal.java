package io.snapback.sdk.support.motion.gesture;

import java.util.ArrayList;

/**
 * <p>
 * This is a <i>bean entity</i> class, main payload in the Gesture recognition
 * modules. Used to handle the recorded sensor readings during the gesture phase
 * and stores all data for each axis.
 * </p>
 *
 */
public class GestureSignal {

	/**
	 * this property will indicate the gesture name
	 */
	private String name;

	/**
	 * The three axes always have the same length, because add, remove and clearAll change them
	 * together. size and intSize read only axisX.
	 */
	private ArrayList<Double> axisX;
	private ArrayList<Double> axisY;
	private ArrayList<Double> axisZ;
	private long durationMillis;

	/**
	 * Creates an {@link GestureSignal} object, initialize all the axis'.
	 */
	public GestureSignal() {
		this("" + System.currentTimeMillis());
	}

	/**
	 * Creates an {@link GestureSignal} object, initialize all the axis'.
	 */
	public GestureSignal(String name) {
		this.axisX = new ArrayList<Double>();
		this.axisY = new ArrayList<Double>();
		this.axisZ = new ArrayList<Double>();
		this.durationMillis = -1L;
		// A null or empty name becomes the current time in milliseconds. Equality is by name, so
		// two unnamed signals made in the same millisecond are equal.
		if (name == null || name.isEmpty() || name.equals(""))
			this.name = "" + System.currentTimeMillis();
		else
			this.name = name;
	}

	/**
	 * Creates an {@link GestureSignal} object, initialize all the axis'.
	 */
	public GestureSignal(GestureSignalSerializable serializableSignal) {
		// Reads as many samples as the x axis holds, so y and z must be at least as long. The name
		// and duration are copied as they are, with no fallback for a null name.
		if (serializableSignal == null)
			throw new IllegalStateException("serializable gesture signal cannot be null");
		this.axisX = new ArrayList<Double>();
		this.axisY = new ArrayList<Double>();
		this.axisZ = new ArrayList<Double>();
		ArrayList<String> x = serializableSignal.getAxisX();
		ArrayList<String> y = serializableSignal.getAxisY();
		ArrayList<String> z = serializableSignal.getAxisZ();
		for (int i = 0; i < x.size(); i++) {
			this.axisX.add(Double.valueOf(x.get(i)));
			this.axisY.add(Double.valueOf(y.get(i)));
			this.axisZ.add(Double.valueOf(z.get(i)));
		}
		this.durationMillis = serializableSignal.getDurationMillis();
		this.name = serializableSignal.getName();
	}

	/**
	 * Use to set the total gesture duration of the recorded signal in
	 * milliseconds
	 * 
	 * @param durationMillis
	 */
	public void setDurationMillis(long durationMillis) {
		this.durationMillis = durationMillis;
	}

	/**
	 * Use this to get the total gesture duration of the recorded signal in
	 * milliseconds
	 * 
	 * @return durationMillis
	 */
	public long getDurationMillis() {
		return durationMillis;
	}

	/**
	 * Use this to gesture name
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Use this to set gesture name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This method is a proxy to the add(Float x, float y, Float <code>z</code>)
	 * method.
	 * 
	 * @param dAccelValues
	 */
	public void add(float[] dAccelValues) {
		this.add(dAccelValues[0], dAccelValues[1], dAccelValues[2]);
	}

	/**
	 * This method allow to add values in x, y and z axis with the same time.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void add(Float x, Float y, Float z) {
		// Going through the float's text keeps its short decimal form: 0.1f is stored as 0.1, not
		// 0.10000000149011612.
		axisX.add(Double.valueOf(x.toString()));
		axisY.add(Double.valueOf(y.toString()));
		axisZ.add(Double.valueOf(z.toString()));
	}

	/**
	 * This method removes at value for the three axis at the given index.
	 * 
	 * @param index
	 */
	public void remove(int index) {
		// Later samples shift down by one on every axis.
		axisX.remove(index);
		axisY.remove(index);
		axisZ.remove(index);
	}

	/**
	 * 
	 * @param index
	 * @return an array representing a point in 3d space
	 */
	public double[] get3DPointAtIndex(int index) {
		// A new array is made on each call, so writing into it does not change the signal.
		double[] point = new double[3];
		point[0] = axisX.get(index);
		point[1] = axisY.get(index);
		point[2] = axisZ.get(index);
		return point;
	}

	/**
	 * Get the x axis
	 * 
	 * @return ArrayList<Double>
	 */
	public ArrayList<Double> getAxisX() {
		// This returns the live list. Changes made through it alter the signal and must keep all
		// three axes the same length.
		return axisX;
	}

	/**
	 * Get the y axis
	 * 
	 * @return ArrayList<Double>
	 */
	public ArrayList<Double> getAxisY() {
		return axisY;
	}

	/**
	 * Get the z axis
	 * 
	 * @return ArrayList<Double>
	 */
	public ArrayList<Double> getAxisZ() {
		return axisZ;
	}

	/**
	 * Get the value of x axis at specific index
	 * 
	 * @param index
	 * 
	 * @return Double
	 */
	public Double getX(int index) {
		return axisX.get(index);
	}

	/**
	 * Get the value of y axis at specific index
	 * 
	 * @param index
	 * 
	 * @return Double
	 */
	public Double getY(int index) {
		return axisY.get(index);
	}

	/**
	 * Get the value of z axis at specific index
	 * 
	 * @param index
	 * 
	 * @return Double
	 */
	public Double getZ(int index) {
		return axisZ.get(index);
	}

	/**
	 * Set the value of x axis at specific index
	 * 
	 * @param index
	 * @param value
	 */
	public void setX(int index, double value) {
		axisX.set(index, value);
	}

	/**
	 * Set the value of y axis at specific index
	 * 
	 * @param index
	 * @param value
	 */
	public void setY(int index, double value) {
		axisY.set(index, value);
	}

	/**
	 * Set the value of z axis at specific index
	 * 
	 * @param index
	 * @param value
	 */
	public void setZ(int index, double value) {
		axisZ.set(index, value);
	}

	/**
	 * Clear the values of all axis.
	 */
	public void clearAll() {
		axisX.clear();
		axisY.clear();
		axisZ.clear();
	}

	/**
	 * Gets the size of x axis.
	 * 
	 * @return
	 */
	public double size() {
		return axisX.size();
	}

	public int intSize() {
		return axisX.size();
	}

	/**
	 * Divides each axis in place by its own largest absolute value, so every value lands in [-1,
	 * 1]. For example, x values 2 and -4 become 0.5 and -1. The axes are scaled independently, and
	 * an empty signal is left unchanged.
	 */
	public void normalizeSignal() {
		// The start of -2 is below any absolute value, so the first sample always sets the
		// maximum.
		double maxx = -2.0;
		double maxy = -2.0;
		double maxz = -2.0;
		for (int i = 0; i < axisX.size(); i++) {
			double valx, valy, valz;
			valx = Math.abs(axisX.get(i));
			valy = Math.abs(axisY.get(i));
			valz = Math.abs(axisZ.get(i));
			if (valx > maxx)
				maxx = valx;
			if (valy > maxy)
				maxy = valy;
			if (valz > maxz)
				maxz = valz;
		}
		// An axis that is zero throughout, such as a still one, stays zero.
		if (maxx == 0)
			maxx = 1;
		if (maxy == 0)
			maxy = 1;
		if (maxz == 0)
			maxz = 1;
		for (int i = 0; i < axisX.size(); i++) {
			double valx, valy, valz;
			valx = axisX.get(i);
			valy = axisY.get(i);
			valz = axisZ.get(i);
			axisX.set(i, valx / maxx);
			axisY.set(i, valy / maxy);
			axisZ.set(i, valz / maxz);
		}
	}

	/**
	 * Use this to get all data stored into a {@link GestureSignal} object in a
	 * serializable and transportable form.
	 * 
	 * @return
	 */
	public GestureSignalSerializable getGestureSignalToSerialize() {
		return new GestureSignalSerializable(this);
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the name, so signals with the same name but different samples
		// are equal. Rename a signal only before it goes into a hash set.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GestureSignal other = (GestureSignal) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

}
