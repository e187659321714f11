/*
 * Reports whether the device declares the microphone system feature, asking the context's package
 * manager.
 */
package io.snapback.sdk.support.sound;

import android.content.Context;
import android.content.pm.PackageManager;

public class SoundUtil {
    public static boolean micIsAvailable(Context ctx) {
        PackageManager pManager = ctx.getPackageManager();
        return pManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
}
