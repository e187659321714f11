package io.snapback.sdk.motion;

/**
 * Immutable pair of an inclination type and its detection time. The first six types come from
 * accelerometer thresholds. VERTICAL, FACE_UP and FACE_DOWN come from the degree and need the
 * magnetic sensor. CUSTOM types appear only with custom events enabled. One sample can yield
 * events from several groups.
 */
public class InclinationEvent {
	/**
	 * A type of inclination
	 */
	public enum InclinationType {
		/**
		 * Represent a vertical position with the top side up
		 */
		VERTICAL_UP,
		/**
		 * Represent a vertical position with the top side down
		 */
		VERTICAL_DOWN,
		/**
		 * Represent a vertical position with the left side down
		 */
		VERTICAL_LEFT_SIDE,
		/**
		 * Represent a vertical position with the right side down
		 */
		VERTICAL_RIGHT_SIDE,
		/**
		 * Represent an horizontal position with the screen up
		 */
		HORIZONTAL_FACE_UP,
		/**
		 * Represent an horizontal position with the screen down
		 */
		HORIZONTAL_FACE_DOWN,
		/** 
		 * Represent a vertical position with a significant tilt towards the 
		 * screen up or the screen down
		 */
		VERTICAL,
		/** 
		 * Represent a position with a significant tilt towards the screen up.
		 * Is composed by a horizontal position with the screen up and a
		 * non-flat position with a significant tilt
		 */
		FACE_UP,
		/** 
		 * Represent a position with a significant tilt towards the screen down.
		 * Is composed by a horizontal position with the screen down and a 
		 * non-flat position with a significant tilt
		 */
		FACE_DOWN,
		/** 
		 * Represent a vertical position with the top side up, slightly tilted
		 * with the screen facing up
		 */
		CUSTOM_VERTICAL_UP,
		/** 
		 * Represent a horizontal position with the screen up and the top side
		 * slightly lowered
		 */
		CUSTOM_HORIZONTAL_FACE_UP,
		/** 
		 * Represent a horizontal position with the screen down and the top side
		 * slightly raised
		 */
		CUSTOM_HORIZONTAL_FACE_DOWN,
	}
	
	private InclinationType type;
	private long ts;
	
	/**
	 * Creates a new instance of the InclinationEvent class
	 * 
	 * @param type
	 *            the type of inclination
	 * @param ts
	 *            the time in which the inclination was detected
	 */
	public InclinationEvent(InclinationType type, long ts) {
		this.type = type;
		this.ts = ts;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" 
				+ "type=" + type
				+ ", ts=" + ts + "]";
	}
	
	/**
	 * Gets the inclination type
	 * 
	 * @return the inclination type
	 */
	public InclinationType getType() {
		return type;
	}
	
	/**
	 * Gets the timestamp of the inclination detection
	 * 
	 * @return the timestamp of the inclination detection
	 */
	public long getTimestamp() {
		return ts;
	}
}
