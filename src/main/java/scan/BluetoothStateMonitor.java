package scan;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Monitor Bluetooth status (on/off).
 */
public class BluetoothStateMonitor {

    /**
     * Waited upon object for synchronization.
     */
    private final Object lock = new Object();
    /**
     * Whether the receiver is registered.
     */
    private boolean registered = false;
    /**
     * Client context. Used to register broadcast receiver and get Bluetooth service.
     */
    private Context context;
    /**
     * User of this class.
     */
    private BluetoothStateListener listener;
    /**
     * Bluetooth adapter state change handler.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra falls back to a value matching no state, so it is ignored like the
            // TURNING_ON/OFF states.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1000000);
            boolean on;
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    on = true;
                    break;
                case BluetoothAdapter.STATE_OFF:
                    on = false;
                    break;
                default:
                    return;
            }
            // The listener is read once, so a concurrent setListener(null) cannot clear it between
            // the check and the call.
            BluetoothStateListener l = listener;
            if (l != null) {
                l.onBluetoothStateChanged(on);
            }
        }
    };

    public BluetoothStateMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Start monitoring Bluetooth status.
     */
    public void register() {
        // The flag is set under the lock but registration happens outside it. Repeated register()
        // calls are ignored until unregister().
        synchronized (lock) {
            if (registered) {
                return;
            }
            registered = true;
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Stop monitoring Bluetooth status.
     */
    public void unregister() {
        // Unregistering only when registered avoids the exception unregisterReceiver throws for an
        // unknown receiver.
        synchronized (lock) {
            if (!registered) {
                return;
            }
            registered = false;
        }
        context.unregisterReceiver(receiver);
    }

    /**
     * Set listener.
     *
     * @param listener listener
     */
    public void setListener(BluetoothStateListener listener) {
        this.listener = listener;
    }

    /**
     * Current Bluetooth state.
     *
     * @return flag
     */
    public boolean isBluetoothOn() {
        // Queries the adapter directly, so it is correct even before the receiver has seen any
        // broadcast.
        return BluetoothUtils.isBluetoothEnabled(context);
    }

    /**
     * Whether the monitor has started.
     *
     * @return flag
     */
    public boolean isRegistered() {
        return registered;
    }

    public interface BluetoothStateListener {

        /**
         * Notification about Bluetooth status change.
         *
         * @param on Whether Bluetooth enabled
         */
        void onBluetoothStateChanged(boolean on);
    }
}
