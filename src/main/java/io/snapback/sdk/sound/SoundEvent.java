/*
 * Holds a blow start or stop marker and its timestamp, which BlowDetector fills with
 * System.currentTimeMillis().
 */
package io.snapback.sdk.sound;

public class SoundEvent  {
    public enum SoundEventType {
        SOUND_START_EVENT_TYPE,
        SOUND_STOP_EVENT_TYPE
    }

    public SoundEventType type;
    public long ts;

    public SoundEvent(SoundEventType type, long ts) {
        this.type = type;
        this.ts = ts;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [type=" + type + ", ts=" + ts + "]";
    }
}
