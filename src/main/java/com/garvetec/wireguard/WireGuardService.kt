/*
 * Runs the tunnel as an Android VpnService. A start intent carrying a VpnConfigStore puts the
 * service in the foreground and reports CONNECTING. It then builds the interface from the config's
 * address, the allowed IPs as routes and the MTU. It reports CONNECTED, or IDLE when establish
 * yields nothing. Clients binding with the "WireGuard.SERVICE" action get a binder to read the
 * state, manage callbacks and stop the VPN. Every change passes through report, which stores the
 * state, logs it and calls each callback synchronously on the calling thread.
 */
package com.garvetec.wireguard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

private const val CHANNEL_ID = "wireguard_vpn"

class WireGuardService : VpnService() {
    private var state = VpnLogger.IDLE
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * Copy-on-write, so report can iterate while binder threads add or remove callbacks.
     */
    private val callbacks = CopyOnWriteArrayList<IVpnStateCallback>()

    private val binder = object : IWireGuardService.Stub() {
        override fun currentState() = state

        override fun registerCallback(callback: IVpnStateCallback) {
            // A callback registered twice is kept once, and so is called once per change.
            callbacks.addIfAbsent(callback)
        }

        override fun unregisterCallback(callback: IVpnStateCallback) {
            callbacks.remove(callback)
        }

        override fun stopVpn() {
            this@WireGuardService.stopVpn()
        }
    }

    override fun onCreate() {
        super.onCreate()
        VpnLogger.logFile = File("${applicationInfo.dataDir}/${VpnLogger.logFileName()}.log")
    }

    /**
     * Only the "WireGuard.SERVICE" action gets the control binder; the system's own binding falls
     * through to VpnService.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == "WireGuard.SERVICE") binder else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The tunnel starts only for the VpnService.SERVICE_INTERFACE action with a config extra;
        // any other start intent is ignored.
        val store = intent?.getSerializableExtra("configExtra") as VpnConfigStore?
        if (intent?.action == SERVICE_INTERFACE && store != null) {
            startVpn(store)
        }
        // Not sticky: after the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY
    }

    private fun startVpn(store: VpnConfigStore) {
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }.setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("WireGuard").build()
        startForeground(1, notification)
        report(VpnLogger.CONNECTING, "")
        val config = store.getConfig()
        val builder = Builder()
        val (address, prefix) = parseIp(config.allowIp)
        builder.addAddress(address, prefix)
        // All traffic goes through the tunnel when no allowed IPs are set.
        for (ip in store.allowedIps.ifEmpty { listOf("0.0.0.0/0") }) {
            val (route, routePrefix) = parseIp(ip)
            builder.addRoute(route, routePrefix)
        }
        if (store.mtu > 0) {
            builder.setMtu(store.mtu)
        }
        // establish returns null when the app holds no VPN permission; the service then leaves the
        // foreground and stays IDLE.
        tunnel = builder.establish()
        if (tunnel == null) {
            stopForeground(true)
            report(VpnLogger.IDLE, "no VPN permission or no TUN device")
        } else {
            report(VpnLogger.CONNECTED, "")
        }
    }

    /** "a.b.c.d/n" to its address and prefix; a lone address gets /32. */
    private fun parseIp(ip: String): Pair<InetAddress, Int> {
        val parts = ip.split("/")
        return InetAddress.getByName(parts[0]) to (parts.getOrNull(1)?.toInt() ?: 32)
    }

    private fun stopVpn() {
        // Closing the descriptor tears down the interface; clearing tunnel lets a later start
        // build a fresh one.
        tunnel?.close()
        tunnel = null
        stopForeground(true)
        report(VpnLogger.IDLE, "")
    }

    private fun report(newState: Int, msg: String) {
        // The state is set before callbacks run, so currentState already matches what they
        // receive.
        state = newState
        VpnLogger.log(this, "state ${VpnLogger.stateName(newState)} $msg")
        for (callback in callbacks) {
            callback.onVpnStateChanged(newState, msg)
        }
    }
}
