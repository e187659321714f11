/*
 * Integer state codes shared by the blow detector and its state machine.
 */
package io.snapback.sdk.support.sound.blow;

public interface BlowConstants {	
	//States
	int BLOW_COLLECTION = 0;
	int BLOW_OFF = 1;
	int BLOW_ON = 2;
}
