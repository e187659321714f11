package io.snapback.sdk.sound.blow;

// Constants for BlowRecognizer algorithm results
public interface BlowConstants {
    public static final int BLOW_ON = 2;
    public static final int BLOW_OFF = 1;
    /**
     * The block is still filling, so there is no decision and no event.
     */
    public static final int BLOW_COLLECTION = 0;
}
