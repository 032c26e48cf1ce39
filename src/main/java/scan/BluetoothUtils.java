package scan;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

/**
 * Bluetooth related static utilities.
 */
public class BluetoothUtils {

    /**
     * Get 1st missing Location or Bluetooth permission.
     *
     * @param context    context
     * @param background if check background Location permission
     * @return permission name. null if no missing permission
     */
    public static String checkMissingPermission(Context context, boolean background) {
        // Check order sets which permission is reported: location first, then BLUETOOTH,
        // BLUETOOTH_ADMIN, and BLUETOOTH_SCAN only on API 31+. Null means nothing is missing.
        String missing = getMissingLocationPermission(context, background);
        if (!TextUtils.isEmpty(missing)) {
            return missing;
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return Manifest.permission.BLUETOOTH;
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            return Manifest.permission.BLUETOOTH_ADMIN;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return Manifest.permission.BLUETOOTH_SCAN;
        } else {
            return null;
        }
    }

    /**
     * Whether Bluetooth is enabled.
     *
     * @param context context
     * @return flag
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter(context);
        if (adapter == null) {
            return false;
        }
        // Only STATE_ON counts; turning on or off is reported as disabled.
        return adapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Returns null without an adapter. The LE scanner itself is also null while Bluetooth is off.
     */
    public static BluetoothLeScanner getLeScanner(Context context) {
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter(context);
        if (adapter == null) {
            return null;
        }
        return adapter.getBluetoothLeScanner();
    }

    /**
     * Проверка разрешений геолокации.
     *
     * @param ctx        контекст
     * @param background если требуется проверять фоновый доступ
     * @return null если вcе в порядке, иначе недостающее разрешение
     */
    public static String getMissingLocationPermission(Context ctx, boolean background) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Manifest.permission.ACCESS_FINE_LOCATION;
        } else if (background && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        } else {
            return null;
        }
    }

    /**
     * Null when the device has no Bluetooth service or no adapter.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getApplicationContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getAdapter();
    }

    /**
     * Whether the device has available BLE feature.
     *
     * @param context context
     * @return flag
     */
    public static boolean hasBleFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
