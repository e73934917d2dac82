/*
 * Walks the host app through one full session against a Robolectric-run WireGuardService: bind,
 * configure, start with permission granted, stop, read the log, then look up a domain. Settings
 * come from system properties with local defaults, so the same flow can be pointed elsewhere.
 */
package com.garvetec.wireguard

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start, not a test: the host app's part, with Robolectric as the system. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val reachable = ServerSocket(0, 1, InetAddress.getLoopbackAddress()) // a domain for the default content
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val controller = activity.controller
        val service = Robolectric.buildService(WireGuardService::class.java).create()
        val system = shadowOf(activity.application)
        // Hands the service's control binder to the controller's bindService call for this
        // component.
        system.setComponentNameAndServiceForBindService(
            ComponentName(activity, WireGuardService::class.java), service.get().onBind(Intent("WireGuard.SERVICE"))
        )
        val keys = controller.getOrCreateOwnKeys()!!.split(",") // the example is its own server too
        // The own public key doubles as the peer key; the endpoint and address can be overridden
        // with the endpoint and address properties.
        controller.setVpnConfig(
            0, "wg", keys[0], keys[1], keys[1], System.getProperty("endpoint", "127.0.0.1:51820"),
            System.getProperty("address", "10.0.0.2"), sign = "", tag = 0
        )
        controller.setAllowedIps(ArrayList(System.getProperty("allowedIps", "10.0.0.0/24").split(",")))
        controller.setMtu(System.getProperty("mtu", "1420").toInt())
        controller.setStatusListener { println("state: ${VpnLogger.stateName(it.state!!)} ${it.message}") }
        controller.bindWireGuardService()
        // Delivers the service connection, so the controller holds the binder before starting.
        shadowOf(Looper.getMainLooper()).idle()
        controller.startVpn()
        // The user allows the VPN; the system starts the service.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // Pulls started-service intents until it finds the VpnService start intent, then delivers
        // that intent as the system would.
        service.withIntent(generateSequence { system.nextStartedService }.first { it.action == VpnService.SERVICE_INTERFACE })
            .startCommand(0, 1)
        controller.stopVpn()
        println("log file:\n" + controller.readLogFile())
        // Candidates are comma-separated host:port entries tried in order; the second one is the
        // socket opened above.
        val content = System.getProperty("domains", "localhost:1,127.0.0.1:${reachable.localPort}")
        println("domain: '${controller.getDomain(content)}'")
        // The first getDomain returns "" while the lookup runs; the wait lets the lookup finish
        // and cache its result.
        Thread.sleep(3000)
        println("domain after the lookup: '${controller.getDomain(content)}'")
        controller.disconnect()
        reachable.close()
    }
}
