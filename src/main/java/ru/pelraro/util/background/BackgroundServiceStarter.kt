package ru.pelraro.util.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Starts one of the app's services and calls back once that service broadcasts ACTION_FINISHED
 * with its class name, which each service does when its work is done.
 */
class BackgroundServiceStarter(private val sdkVersion: Int) {
    fun start(context: Context, intent: Intent?, onFinished: () -> Unit) {
        // The receiver is registered before the service starts, so a finish broadcast sent at once
        // is not missed. An intent with no component throws before anything starts.
        awaitFinished(context, requireNotNull(intent?.component) { "The intent names no service" }.className, onFinished)
        // From Android O the service is started as a foreground service, which must then call
        // startForeground soon after.
        if (sdkVersion >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    fun awaitFinished(context: Context, service: String, onFinished: () -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, broadcast: Intent) {
                // Broadcasts naming other services are ignored. The receiver unregisters before
                // calling back, so later broadcasts do not reach it.
                if (broadcast.getStringExtra(EXTRA_SERVICE) == service) {
                    context.unregisterReceiver(this)
                    onFinished()
                }
            }
        }
        val filter = IntentFilter(ACTION_FINISHED)
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, a receiver registered at runtime must declare whether it is
            // exported. Not exported keeps other apps' broadcasts out.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    companion object {
        const val ACTION_FINISHED = "com.my.mail.action.SERVICE_FINISHED"
        const val EXTRA_SERVICE = "service"

        /** The signal a service gives when it is done. */
        @JvmStatic
        fun notifyFinished(context: Context, service: Class<*>) {
            // setPackage limits delivery to this app. The name sent must equal the component class
            // name that start waits for.
            context.sendBroadcast(Intent(ACTION_FINISHED).setPackage(context.packageName).putExtra(EXTRA_SERVICE, service.name))
        }
    }
}
