/*
 * Static helpers that read Bluetooth state through the application context: whether the device has
 * Bluetooth LE, its adapter, and whether that adapter is on.
 */
package com.galvetro.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

class BluetoothHelper {

    /**
     * Returns false when no manager or adapter exists; any state other than STATE_ON, turning on
     * included, counts as off.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            return false;
        }
        int state = adapter.getState();
        return state == BluetoothAdapter.STATE_ON;
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context
                .getApplicationContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getAdapter();
    }

    public static boolean hasBleFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
