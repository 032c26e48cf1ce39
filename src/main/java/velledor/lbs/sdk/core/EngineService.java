/*
 * A bound and started service that puts itself in the foreground with a Bluetooth scanning
 * notification each time it is started. onStartCommand registers a notification channel where the
 * platform supports one, builds the notification and calls startForeground. onBind hands every
 * client the same empty binder created in the constructor.
 */
package velledor.lbs.sdk.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class EngineService extends Service {
    /**
     * Declares no members, so a bound client gets only a handle to the connection and nothing to
     * call.
     */
    public class EngineBinder extends Binder {

    }

    private final String channelId = "default";
    private EngineBinder binder;
    private Notification notification;

    public EngineService() {

        binder = new EngineBinder();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8.0. Creating one again with an existing id does
            // not add a second, so repeated starts can redo this step.
            NotificationChannel channel = new NotificationChannel(channelId, "BLE SCANNER", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("BLE Notifications");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            notification = new Notification
                    .Builder(this, channelId)
                    .setContentTitle("BLE SCANNING")
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setContentTitle("BLE SCANNING");
            builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth);
            notification = builder.build();
        }

        // Id 1 is used on every start, so repeated starts replace one notification rather than
        // adding more.
        startForeground(1, notification);

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

}
