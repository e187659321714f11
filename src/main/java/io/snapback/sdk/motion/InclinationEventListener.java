package io.snapback.sdk.motion;

/**
 * Both callbacks run inside onSensorChanged, once per matching sample, not only on changes.
 */
public interface InclinationEventListener {
	/**
	 * Called when the classic device's inclination is changed
	 * 
	 * @param inclinationEvent
	 *            the event of inclination change
	 */
	public void onInclinationEvent(InclinationEvent inclinationEvent);
	
	/**
	 * Called when device's inclination is changed
	 * 
	 * @param degreeEvent
	 *            the event of degree change
	 */
	public void onInclinationDegreeEvent(DegreeEvent degreeEvent);
}
