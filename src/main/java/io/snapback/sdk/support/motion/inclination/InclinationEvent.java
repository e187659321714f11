/*
 * Carries one classified accelerometer sample for listeners: the matched type, or null when no
 * type matched, the ALPHA, BETA and GAMMA angles in degrees, the raw x, y and z readings and a
 * millisecond timestamp.
 */
package io.snapback.sdk.support.motion.inclination;

import java.util.Map;

public class InclinationEvent {

    public enum InclinationType {
        CUSTOM,
        VERTICAL_UP,
        VERTICAL_DOWN,
        VERTICAL_LEFT_SIDE,
        VERTICAL_RIGHT_SIDE,
        HORIZONTAL_FACE_UP,
        HORIZONTAL_FACE_DOWN
    }

    /**
     * Degrees on a 0–360 scale from atan2: ALPHA of (y, z), BETA of (-x, z), GAMMA of (y, x).
     */
    public enum AngleType {
        ALPHA, BETA, GAMMA
    }

    private InclinationType type;
    private Map<AngleType, Double> angles;
    private long timestamp;
    private float[] values;

    public InclinationEvent(InclinationType type, Map<AngleType, Double> angles, float[] values, long timestamp) {
        super();
        this.type = type;
        this.angles = angles;
        this.timestamp = timestamp;
        this.values = values;
    }

    @Override
    public String toString() {
        // Reads all three angles from the map, so angles must not be null here.
        return getClass().getSimpleName() + " [type=" + this.type + ", alpha=" + angles.get(AngleType.ALPHA)
                + ", beta=" + angles.get(AngleType.BETA) + ", gamma=" + angles.get(AngleType.GAMMA) + ", ts=" + this.timestamp + "]";
    }

    public InclinationType getType() {
        return type;
    }

    public Map<AngleType, Double> getAngles() {
        return angles;
    }

    public float[] getValues() {
        return this.values;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
