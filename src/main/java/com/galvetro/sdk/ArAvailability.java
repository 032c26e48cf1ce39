/*
 * Reports whether ARCore supports the device, answering false on Android versions before N without
 * asking ARCore.
 */
package com.galvetro.sdk;

import android.content.Context;
import android.os.Build;

import com.google.ar.core.ArCoreApk;

public class ArAvailability {

    public static boolean isAvailable(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return ArCoreApk.getInstance()
                    .checkAvailability(context)
                    .isSupported();
        }

        return false;
    }

}
