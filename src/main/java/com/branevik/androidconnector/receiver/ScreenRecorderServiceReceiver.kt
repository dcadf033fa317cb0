package com.branevik.androidconnector.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.branevik.androidconnector.models.ScreenRecorderStatus
import com.branevik.androidconnector.models.ScreenRecorderStatusData
import java.util.WeakHashMap

/**
 * Receives the status that ScreenRecorderService broadcasts and hands it to a callback.
 */
class ScreenRecorderServiceReceiver(
    private val callback: (ScreenRecorderStatusData) -> Unit
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getStringExtra(EXTRA_STATUS) ?: return
        callback(ScreenRecorderStatusData(ScreenRecorderStatus.valueOf(status)))
    }

    companion object {
        const val ACTION_STATUS = "com.branevik.androidconnector.action.SCREEN_RECORDER_STATUS"
        const val EXTRA_STATUS = "status"

        // One receiver a context at most.
        private val receivers = WeakHashMap<Context, ScreenRecorderServiceReceiver>()

        /** The intent that tells the registered receivers of a new status. */
        @JvmStatic
        fun newStatus(context: Context, status: ScreenRecorderStatus): Intent =
            Intent(ACTION_STATUS).setPackage(context.packageName).putExtra(EXTRA_STATUS, status.name)

        /** Ties one receiver to the context, in place of one it had. */
        @JvmStatic
        fun register(context: Context, callback: (ScreenRecorderStatusData) -> Unit) {
            unregister(context)
            val receiver = ScreenRecorderServiceReceiver(callback)
            val filter = IntentFilter(ACTION_STATUS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            receivers[context] = receiver
        }

        /** Does nothing when the context has no receiver, so every stop path may call it. */
        @JvmStatic
        fun unregister(context: Context) {
            receivers.remove(context)?.let { context.unregisterReceiver(it) }
        }
    }
}
