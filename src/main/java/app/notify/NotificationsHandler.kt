/*
 * Shows venue notifications from the SDK as in-app dialogs or system notifications, depending on
 * event type. Startup notifications are posted through a notification channel and then dropped
 * from the shared list. Click notifications are shown for a point of interest when their schedule
 * matches and are kept. Zone notifications are checked against each location update, using a
 * pending list to track zone-out entries whose polygon has been entered. Each filter rereads the
 * shared list, so a removal made by one entry point is seen by all the others.
 */
package app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import app.cron.CronReader

import com.galvetro.moko.R
import com.galvetro.sdk.LocaleHelper
import com.galvetro.sdk.SDK
import com.galvetro.sdk.data.db.realm.Notification
import com.galvetro.sdk.data.db.realm.Translatable
import com.galvetro.sdk.data.model.VenueLocation
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.turf.TurfJoins

object NotificationsHandler {
    /**
     * The list below is read from SDK.getInstance() when this object is first accessed, so the SDK
     * instance must exist before any member of this object is used.
     */
    private val TAG = "NotificationsHandler"
    /**
     * The four event strings are compared with eventType exactly, so a notification with any other
     * value is never shown by this object.
     */
    private val STARTUP_EVENT = "startup"
    private val CLICK_EVENT = "click"
    private val ZONE_IN_EVENT = "zonein"
    private val ZONE_OUT_EVENT = "zoneout"
    private val DEFAULT_CHANNEL_NAME = "Default"
    private val CHANNEL_ID = "com.galvetro.moko.notificationchannel"
    /**
     * A copy of the SDK's notifications. Fired and posted notifications are removed from it
     * directly.
     */
    private val notifications : MutableList<Notification> = SDK.getInstance().dataApi.notifications
    // zone-out notifications whose zone has been entered; they fire once the zone is left
    private val pendingZoneOutNotifications = ArrayList<Notification>()

    /**
     * Translates both texts for the given context and shows a dialog whose only button, OK,
     * dismisses it, so the context must be one that can host a dialog.
     */
    private fun showNotificationDialog(
        context: Context,
        title: Translatable,
        message: Translatable
    ) {
        val translatedTitle = LocaleHelper.getName(context, title)
        val translatedMessage = LocaleHelper.getName(context, message)
        val builder = AlertDialog.Builder(context)
            .setTitle(translatedTitle)
            .setMessage(translatedMessage)
            .setPositiveButton(context.resources.getString(R.string.ok), DialogInterface.OnClickListener(::dismissDialog))
        builder.show()
    }

    /**
     * Each of these filters builds a new list from the current contents, so the result reflects
     * any removals made since the last call.
     */
    private fun getClickNotifications() : List<Notification>{
        return notifications.filter{ it.eventType == CLICK_EVENT }
    }

    private fun getStartupNotifications() : List<Notification>{
        return notifications.filter{ it.eventType == STARTUP_EVENT }
    }

    private fun getZoneNotifications() : List<Notification>{
        return notifications.filter{ it.eventType == ZONE_IN_EVENT || it.eventType == ZONE_OUT_EVENT }
    }

    /**
     * Click notifications are never removed from the list, so a matching one can show again each
     * time this is called for the same code.
     */
    fun showPoiNotifications(context: Context, poiCode: String) {
        if(getClickNotifications().any{ it.relatedOccupant == poiCode }) {
            getClickNotifications().filter{it.relatedOccupant == poiCode}.forEach {
                // CronReader keeps the schedule that was set last, so each cron assignment must stay right
                // before its matches() check.
                CronReader.cron = it.showNotificationTime
                if (CronReader.matches()) {
                    showNotificationDialog(context, it.title, it.message)
                }
            }
        }
    }

    fun scheduleStartupNotifications(context: Context) {
        if(getStartupNotifications().size > 0) {
            // Notification channels exist only from API 26, and the builder below posts to
            // CHANNEL_ID, so the channel is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    DEFAULT_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.enableVibration(true)
                val notificationManager =
                    context.getSystemService(NotificationManager::class.java)
                notificationManager!!.createNotificationChannel(channel)
            } 

             // The loop index is used as the notification ID, so startup notifications get IDs 0
             // to n-1, and posting again with an existing ID replaces that notification.
             for(i in 0 until getStartupNotifications().size) {
                  val notification = getStartupNotifications()[i]
                  val notificationText = LocaleHelper.getName(context, notification.message)
                  val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                      .setSmallIcon(R.drawable.mapbox_marker_icon_default)
                      .setContentTitle(LocaleHelper.getName(context, notification.title))
                      .setStyle((NotificationCompat.BigTextStyle().bigText(notificationText)))
                      .setContentText(notificationText)
                      .setPriority(NotificationCompat.PRIORITY_MAX)
                      .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                      .setTimeoutAfter(20000)
                      .setCategory(NotificationCompat.CATEGORY_REMINDER)
                  NotificationManagerCompat.from(context).notify(
                      i,
                      builder.build()
                  )
              }
            // Removing the posted entries means a later call finds no startup notifications and
            // posts nothing.
            notifications.removeAll(getStartupNotifications())
        }
    }

    /**
     * Builds a polygon for each zone notification on the user's level and decides whether it fires
     * from inside/outside status and the pending list. A fired notification leaves both lists, so
     * it shows once.
     */
    fun handleZoneNotifications(context: Context, location: VenueLocation) {
        if(getZoneNotifications().size > 0) {
            val geoLocation = location.turfPoint
            getZoneNotifications().forEach { notification ->
                if (notification.level != null && notification.level == location.level) {
                    val coordinateList = ArrayList<Point>()
                    // coordinates are stored as latitude/longitude pairs
                    (0 until notification.coordinates.size step 2).forEach {
                        try {
                            coordinateList.add(
                                Point.fromLngLat(notification.coordinates[it + 1] as Double,
                                    notification.coordinates[it] as Double
                                )
                            )
                        } catch (exception: Exception) {
                            Log.e(
                                TAG,
                                "i exceed notification coordinates size"
                            )
                        }
                    }

                    var fireNotification = false;
                    // The coordinate list is passed as the polygon's single ring.
                    if(TurfJoins.inside(geoLocation, Polygon.fromLngLats(listOf(coordinateList)))) {
                        if(notification.eventType == ZONE_IN_EVENT) {
                            fireNotification = true;
                        }else if(notification.eventType == ZONE_OUT_EVENT){
                            // Duplicates are not added while the user stays inside across several
                            // updates.
                            if(!pendingZoneOutNotifications.contains(notification)) {
                                pendingZoneOutNotifications.add(notification)
                            }
                        }
                    } else {
                        // Only a zone-out entry that was seen inside earlier fires here; zone-in
                        // notifications are never pending, so they do nothing while the user is
                        // outside.
                        if(pendingZoneOutNotifications.contains(notification)) {
                            fireNotification = true;
                        }
                    }
                    if(fireNotification) {
                        showNotificationDialog(context, notification.title, notification.message)
                        notifications.remove(notification)
                        pendingZoneOutNotifications.remove(notification)
                    }
                }
            }
        }
    }

    /**
     * Its parameters match DialogInterface.OnClickListener, which lets the method reference above
     * be used as the button listener.
     */
    private fun dismissDialog(dialog: DialogInterface, button: Int) {
        dialog.dismiss()
    }

    /**
     * Stays true until every zone notification has fired and been removed, since nothing else
     * removes them.
     */
    fun hasZoneNotifications() : Boolean{
        return getZoneNotifications().size > 0
    }
}
