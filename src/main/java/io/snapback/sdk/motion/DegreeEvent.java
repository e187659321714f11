package io.snapback.sdk.motion;

/**
 * Immutable pair of an inclination angle and its wall-clock timestamp. The detector supplies whole
 * degrees between 0 and 180.
 */
public class DegreeEvent {
	private int degree;
	private long ts;
	
	/**
	 * Creates a new instance of the DegreeEvent class
	 * 
	 * @param degree
	 *            the degree of the event
	 * @param ts
	 *            the timestamp of the event
	 */
	public DegreeEvent(int degree, long ts) {
		this.degree = degree;
		this.ts = ts;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" 
				+ "degree=" + degree
				+ ", ts=" + ts + "]";
	}
	
	/**
	 * Gets the degree of the event
	 * 
	 * @return the degree of the event
	 */
	public int getDegree() {
		return degree;
	}
	
	/**
	 * Gets the timestamp of the event
	 * 
	 * @return the timestamp of the event
	 */
	public long getTimestamp() {
		return ts;
	}
}
