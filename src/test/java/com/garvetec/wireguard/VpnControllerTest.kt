/*
 * Drives VpnController through its HostActivity against a Robolectric-created WireGuardService,
 * with ShadowVpnServiceBuilder opening /dev/null as the interface. bind registers the service's
 * binder, connects and sets a valid config. connect pre-approves VPN permission, calls startVpn
 * and delivers the resulting start intent. states records every state the status listener sees, so
 * each test compares the full sequence, where 4 is IDLE, 1 CONNECTING and 2 CONNECTED.
 */
package com.garvetec.wireguard

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.VpnService.SERVICE_INTERFACE
import android.os.ParcelFileDescriptor
import android.util.AndroidRuntimeException
import android.view.MotionEvent
import com.orhanobut.hawk.Hawk
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers.getField

@RunWith(RobolectricTestRunner::class)
class VpnControllerTest {
    private lateinit var activity: HostActivity
    private lateinit var controller: VpnController
    private lateinit var service: ServiceController<WireGuardService>
    private val states = mutableListOf<Int?>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        controller = activity.controller
        controller.setStatusListener { states.add(it.state) }
    }

    private fun bind() {
        service = Robolectric.buildService(WireGuardService::class.java).create()
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName(activity, WireGuardService::class.java), service.get().onBind(Intent("WireGuard.SERVICE"))
        )
        controller.bindWireGuardService()
        // Lets the connection callback run, so the controller holds the binder before the config
        // is set.
        idleMainLooper()
        controller.setVpnConfig(0, "wg", "own", "ownPub", "theirs", "127.0.0.1:51820", "10.0.0.2", sign = "", tag = 0)
    }

    // Plays the system: the start intent goes to the service.
    private fun deliverStart() {
        val app = shadowOf(activity.application)
        service.withIntent(generateSequence { app.nextStartedService }.first { it.action == SERVICE_INTERFACE }).startCommand(0, 1)
    }

    private fun connect() {
        // A null prepare result means permission is already granted, so startVpn asks for no
        // approval.
        ShadowVpnService.setPrepareResult(null)
        controller.startVpn()
        deliverStart()
    }

    /**
     * Reads the service's private tunnel descriptor; null means no interface is up.
     */
    private fun tunnel() = getField<ParcelFileDescriptor?>(service.get(), "tunnel")

    /**
     * Reads a field of the last builder whose establish was called.
     */
    private fun built(field: String) = getField<Any>(ShadowVpnServiceBuilder.established, field)

    @Test
    fun bindReportsStatesAndRebindsAfterDeath() {
        bind()
        // Binding alone reports the service's current IDLE state.
        assertEquals(listOf(4), states)
        // After binderDied the controller binds again, which reports IDLE a second time before the
        // connect.
        controller.binderDied()
        idleMainLooper()
        connect()
        assertEquals(listOf(4, 4, 1, 2), states)
        assertEquals(2, controller.vpnState)
    }

    @Test
    fun serviceBuildsInterfaceFromConfig() {
        bind()
        connect()
        assertEquals("[10.0.0.2/32] [0.0.0.0/0 -> 0.0.0.0 mtu 0]", "${built("mAddresses")} ${built("mRoutes")}")
        controller.stopVpn()
        controller.setAllowedIps(arrayListOf("10.1.0.0/16"))
        controller.setMtu(1280)
        connect()
        // The restart uses the new route in place of the default, and an MTU of 1280.
        assertEquals("[10.1.0.0/16 -> 0.0.0.0 mtu 0] 1280", "${built("mRoutes")} ${getField<Any>(built("mConfig"), "mtu")}")
    }

    @Test
    fun startVpnChecksConfigAndStateAndWarnsOnObscuredTouch() {
        // With no config yet, startVpn fails with an exception whose cause mentions Server.
        val error = assertThrows(AndroidRuntimeException::class.java) { controller.startVpn() }
        assertTrue(error.cause!!.message!!.contains("Server"))
        bind()
        // A touch flagged as window-obscured makes the next connect show the obscured-use warning
        // toast.
        activity.dispatchTouchEvent(MotionEvent.obtain(
            0, 0, MotionEvent.ACTION_DOWN, 1, arrayOf(MotionEvent.PointerProperties()), arrayOf(MotionEvent.PointerCoords()),
            0, 0, 1f, 1f, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED
        ))
        connect()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("检测到使用限制"))
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals(listOf(4, 1, 2), states)
        // A second startVpn while connected starts no further service.
        controller.startVpn()
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun deniedPermissionShowsErrorAndStopsTunnel() {
        bind()
        controller.startVpn()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Granting permission lets the start reach the service and bring the tunnel up.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        deliverStart()
        assertNotNull(tunnel())
        // A later cancel for the same request shows the permission error, closes the tunnel and
        // reports IDLE.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.wireguard_vpn_authority_error), ShadowToast.getTextOfLatestToast())
        assertNull(tunnel())
        assertEquals(listOf(4, 1, 2, 4), states)
    }

    @Test
    fun stopVpnClosesInterfaceAndAllowsRestart() {
        bind()
        connect()
        val fd = tunnel()!!.fileDescriptor
        controller.stopVpn()
        // The descriptor taken before stopVpn is invalid afterwards, so the interface was really
        // closed.
        assertFalse(fd.valid())
        connect()
        assertEquals(listOf(4, 1, 2, 4, 1, 2), states)
    }

    @Test
    fun disconnectReleasesServiceAndAttachActivitySwitchesHost() {
        bind()
        controller.disconnect()
        // A second disconnect in a row does no harm.
        controller.disconnect()
        // After disconnect the listener hears nothing more, and vpnState stays 4.
        connect()
        assertEquals(listOf(4), states)
        assertEquals(4, controller.vpnState)
        val other = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // After attachActivity, toasts raised from activity results use the new activity as their
        // context.
        controller.attachActivity(other)
        controller.handleActivityResult(14737, Activity.RESULT_CANCELED, null)
        assertSame(other, getField(ShadowToast.getLatestToast(), "mContext"))
    }

    @Test
    fun readLogFileHasServiceLines() {
        // There are no log lines before the service has written any.
        assertEquals("", controller.readLogFile())
        bind()
        connect()
        assertTrue(controller.readLogFile().contains("CONNECTED"))
    }

    @Test
    fun ownKeysAreMadeOnceAndKept() {
        val keys = controller.getOrCreateOwnKeys()!!
        // The result is two comma-separated base64 keys, each decoding to 32 bytes.
        assertEquals(listOf(32, 32), keys.split(",").map { Base64.getDecoder().decode(it).size })
        assertEquals(keys, controller.getOrCreateOwnKeys())
        // A fresh controller returns the same pair, so the keys are persisted.
        assertEquals(keys, VpnController(activity).getOrCreateOwnKeys())
    }

    @Test
    fun getDomainReturnsCachedLookup() {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val found = "127.0.0.1:${server.localPort}"
        // The first call finds nothing cached, returns "" and starts a background lookup.
        assertEquals("", controller.getDomain(found))
        // Waits up to 5 seconds for the lookup to store the reachable address under "qtdomain".
        for (i in 0 until 50) if (Hawk.get("qtdomain", "") != found) Thread.sleep(100)
        val refused = "127.0.0.1:${ServerSocket(0).apply { close() }.localPort}"
        // A lookup in which every candidate fails leaves the cached address in place.
        controller.fetchDomain(refused)
        Thread.sleep(500)
        // getDomain returns the cached address, not a result for the refused content passed now.
        assertEquals(found, controller.getDomain(refused))
        server.close()
    }
}
