package com.galvetro.sdk.corelocation;

public class SignalUtils {
    // Weakest level a phone reports (dBm); it and anything weaker give a signal of 0
    public static final int MIN_DBM = -100;

    /**
     * "A1B2C3D4E5F6" gives 0xA1B2C3D4E5F6. Anything but 12 hex digits gives -1.
     */
    public static long parseMac(String hex) {
        if (hex == null || hex.length() != 12) {
            return -1;
        }
        try {
            return Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Signal strength above MIN_DBM, growing with the level: -60 dBm gives 40.
     */
    public static double toSignal(int dBm) {
        return Math.max(0, dBm - MIN_DBM);
    }
}
