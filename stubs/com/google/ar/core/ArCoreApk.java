// Stand-in for ARCore (com.google.ar:core): the ARCore APK check and install request of a plain JVM device.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;

public class ArCoreApk {

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    // The answer checkAvailability gives. A plain JVM device is not AR capable unless a caller says otherwise.
    private static Availability availability = Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;

    private ArCoreApk() {
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: sets what checkAvailability answers from now on (for tests and hosts). */
    public static void setAvailability(Availability value) {
        availability = value;
    }

    public Availability checkAvailability(Context context) {
        return availability;
    }

    /**
     * A capable device without a (recent enough) ARCore gets it installed at once and answers
     * INSTALL_REQUESTED; the next request answers INSTALLED.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException {
        if (!availability.isSupported()) {
            throw new UnavailableDeviceNotCompatibleException();
        }
        if (availability == Availability.SUPPORTED_INSTALLED) {
            return InstallStatus.INSTALLED;
        }
        availability = Availability.SUPPORTED_INSTALLED;
        return InstallStatus.INSTALL_REQUESTED;
    }

    public enum Availability {
        UNKNOWN_ERROR,
        UNKNOWN_CHECKING,
        UNKNOWN_TIMED_OUT,
        UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        SUPPORTED_INSTALLED;

        public boolean isTransient() {
            return this == UNKNOWN_CHECKING;
        }

        public boolean isSupported() {
            return this == SUPPORTED_NOT_INSTALLED || this == SUPPORTED_APK_TOO_OLD
                    || this == SUPPORTED_INSTALLED;
        }
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }
}
