/*
 * Keeps the screen recording in the foreground. Every start command first calls startForeground
 * with a low-importance notification, which is typed as media projection from Q. A start from
 * newService then broadcasts OnStarted. A start from newStopService instead removes the
 * notification and stops the service, and onDestroy then broadcasts OnStop. Both statuses go out
 * as newStatus intents limited to this app's package, for whatever ScreenRecorderServiceReceiver
 * is registered there.
 */
package com.branevik.androidconnector.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.branevik.androidconnector.models.ScreenRecorderStatus
import com.branevik.androidconnector.receiver.ScreenRecorderServiceReceiver

/**
 * The foreground service that Android asks for while a MediaProjection records the screen. It
 * tells ScreenRecorderServiceReceiver when it has started and when it stops.
 */
class ScreenRecorderService : Service() {

    /**
     * The service is only started, never bound, so binding gets no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start through startForegroundService must reach the foreground, the stop one too.
        startForeground()
        // A null intent takes the start branch and reports OnStarted.
        if (intent?.action == ACTION_STOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                @Suppress("DEPRECATION")
                stopForeground(true)
            }
            // OnStop is not sent here; it goes out from onDestroy, which stopSelf leads to.
            stopSelf()
        } else {
            sendStatus(ScreenRecorderStatus.OnStarted)
        }
        // The service is not recreated after its process dies, so no status arrives without a new
        // start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        sendStatus(ScreenRecorderStatus.OnStop)
        super.onDestroy()
    }

    private fun startForeground() {
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // From O a notification needs a channel; creating it again with the same id on a later
            // start keeps the existing channel.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }.setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(CHANNEL_NAME)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the media projection type is passed, which a service holding a
            // MediaProjection needs.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun sendStatus(status: ScreenRecorderStatus) {
        sendBroadcast(ScreenRecorderServiceReceiver.newStatus(this, status))
    }

    companion object {
        private const val ACTION_STOP = "com.branevik.androidconnector.action.STOP_SCREEN_RECORDER"
        private const val CHANNEL_ID = "screen_recorder"
        private const val CHANNEL_NAME = "Screen Recorder"
        private const val NOTIFICATION_ID = 1

        @JvmStatic
        fun newService(context: Context): Intent = Intent(context, ScreenRecorderService::class.java)

        /**
         * This intent differs from newService only in its action, which filterEquals compares, so
         * the tests can tell a start from a stop.
         */
        @JvmStatic
        fun newStopService(context: Context): Intent = newService(context).setAction(ACTION_STOP)
    }
}
