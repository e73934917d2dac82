/*
 * Connects an Activity to WireGuardService: it keeps the tunnel config in a VpnConfigStore, binds
 * to the service through IWireGuardService and relays state changes to one status listener on the
 * UI thread. The config setters belong before startVpn, because the store is put into the intent
 * at bind and start time. startVpn asks for VPN permission and, once handleActivityResult sees it
 * granted, starts the service. Binder death triggers a rebind, disconnect drops the listener and
 * unbinds, and keys and a domain are cached in Hawk storage.
 */
package com.garvetec.wireguard

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import android.text.TextUtils
import android.util.AndroidRuntimeException
import android.view.MotionEvent
import android.widget.Toast
import com.orhanobut.hawk.Hawk
import java.io.File
import wg.Wg

class VpnController(mActivity: Activity) : IBinder.DeathRecipient {
    private var activity: Activity = mActivity
    var status = VpnStatus()
        private set
    private val configStore = VpnConfigStore()
    // Idle is the state in which a new connection may be started
    private var lastVpnState = VpnLogger.IDLE
    private var statusCallback: (VpnStatus) -> Unit = {}
    private var service: IWireGuardService? = null
    private var serviceBinder: IBinder? = null
    /**
     * Set by handleTouchEvent when the latest touch came through an obscured window; startVpn only
     * shows a warning for it and still continues.
     */
    private var usageRestricted = false
    private val serviceCallback = object : IVpnStateCallback.VpnStateCallbackStub() {
        override fun onVpnStateChanged(state: Int, msg: String) {
            VpnLogger.log(this, "on vpn state Changed = ${VpnLogger.stateName(state)}")
            VpnLogger.log(this, "on vpn state msg =" + msg)
            updateVpnState(state, msg)
        }
    }


    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            VpnLogger.log(this, "onServiceDisconnected")
            this@VpnController.service = null
            serviceBinder = null
        }

        override fun onServiceConnected(componentName: ComponentName, binder: IBinder?) {
            VpnLogger.log(this, "onServiceConnected")
            try {
                serviceBinder = binder
                // Linking to death makes binderDied run if the service process dies.
                serviceBinder?.linkToDeath(this@VpnController, 0)
                service = IWireGuardService.Stub.asInterface(binder)
                service?.registerCallback(serviceCallback)
                // Pushes the service's current state at once, because a state reached before the
                // callback was registered would not arrive as a change.
                updateVpnState(vpnState, "")
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

    }

    class VpnStatus {
        var state: Int? = VpnLogger.IDLE
        var message: String? = ""
    }

    /**
     * Reads the live state from the bound service through a binder call, and falls back to the
     * last state seen while unbound.
     */
    val vpnState: Int
        get() = if (service != null) {
            service!!.currentState()
        } else {
            lastVpnState
        }

    fun readLogFile(): String {
        // The log file sits in the app's data directory, named by VpnLogger.logFileName plus .log;
        // a missing file yields an empty string.
        val file = File("${activity.applicationInfo.dataDir}/${VpnLogger.logFileName()}.log")
        if (!file.exists()) {
            return ""
        }
        val reader = file.inputStream().bufferedReader()
        val text = reader.readText()
        reader.close()
        return text
    }

    fun bindWireGuardService() {
        bindServiceWithAction("WireGuard.SERVICE")
    }

    private fun bindServiceWithAction(action: String) {
        val intent = Intent(activity, WireGuardService::class.java)
        intent.action = action
        intent.putExtra("configExtra", configStore)
        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later in
        // serviceConnection.
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun updateVpnState(state: Int, msg: String?) {
        // Idle is reported even when unchanged, so repeated idle reports still reach the
        // listener. Other states are reported only on change.
        if (lastVpnState != state || state == VpnLogger.IDLE) {
            VpnLogger.log(
                this,
                "Vpn state changed from ${VpnLogger.stateName(lastVpnState)} to ${VpnLogger.stateName(state)}"
            )
            lastVpnState = state
            // A new VpnStatus is made for each update and captured in current, so the posted
            // callback sees this update even if status is replaced before the UI thread runs it.
            status = VpnStatus()
            status.state = state
            status.message = msg
            val current = status
            activity.runOnUiThread {
                statusCallback(current)
            }
        }
    }

    /**
     * Replaces the whole stored config; mode, ttl, timeout, port and retries fall back to
     * defaults, and startVpn throws if the stored config is invalid.
     */
    fun setVpnConfig(
        typeCode: Int,
        type_name: String,
        ownPrivateKey: String,
        ownPublicKey: String,
        theirPublicKey: String,
        endpoint: String,
        allowIp: String,
        mode: Int = 0,
        sign: String,
        tag: Int,
        ttl: Int = 32,
        timeout: Int = 120,
        port: Int = 45998,
        retries: Int = 8,
    ) {
        this.configStore.setConfig(
            VpnConfigStore.VpnConfig(
                typeCode, type_name, ownPrivateKey, ownPublicKey, theirPublicKey, endpoint, allowIp,
                mode,
                sign, tag, ttl, timeout, port, retries
            )
        )

    }

    fun setAllowedIps(list: ArrayList<String>) {
        this.configStore.setAllowedIps(list)
    }

    fun setServerUrl(url: String) {
        this.configStore.setServerUrl(url)
    }

    fun setListenPort(port: Int) {
        this.configStore.setListenPort(port)
    }

    fun setMtu(mtu: Int) {
        this.configStore.setMtu(mtu)
    }

    fun setStatusListener(callback: (VpnStatus) -> Unit) {
        statusCallback = callback
    }

    fun disconnect() {
        // The listener is cleared first, so no state reported during unbinding reaches it.
        statusCallback = {}
        releaseService()
    }

    private fun releaseService() {
        // Unregistering and unbinding each catch their own errors, so a failure in one does not
        // stop the later steps.
        service?.let {
            try {
                it.unregisterCallback(serviceCallback)
            } catch (e: Exception) {
                VpnLogger.log(this, "unregisterCallback error = " + e)
                e.printStackTrace()
            }
        }

        try {
            activity.unbindService(serviceConnection)
        } catch (e: Exception) {
            VpnLogger.log(this, "unbindService error = " + e)
            e.printStackTrace()
        }

        serviceBinder?.unlinkToDeath(this, 0)
        serviceBinder = null
        service = null
    }

    override fun binderDied() {
        VpnLogger.log(this, "binderDied")
        serviceBinder = null
        service = null
        // Rebinding runs without any caller, with the config store as it stands now.
        bindServiceWithAction("WireGuard.SERVICE")
    }

    fun handleTouchEvent(event: MotionEvent): Boolean {
        usageRestricted = false
        // The flag is reset on every touch, so only the latest touch decides; the method always
        // returns true.
        if (event.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED == MotionEvent.FLAG_WINDOW_IS_OBSCURED) {
            usageRestricted = true
        }
        return true
    }

    fun startVpn() {
        // An invalid config throws before the state check, so callers must be ready for
        // AndroidRuntimeException.
        if (configStore.getConfig().isInvalid()) {
            throw AndroidRuntimeException("WireGuard Error", Throwable("配置错误，请检查 Server 是否配置正确"))
        }
        // A start happens only from the idle state. Any other state just logs and returns.
        if (lastVpnState != VpnLogger.IDLE) {
            VpnLogger.log(this, "Wait... current vpn state is ${VpnLogger.stateName(lastVpnState)}")
            return
        }
        if (usageRestricted) {
            showToast("检测到使用限制，您可能无法正常连接，请确认以下情况：\r\n（1）如您更改了系统字体，请恢复默认字体、重启手机再重试\r\n（2）如您开启了护眼、屏幕色温调节类的第三方应用，请关闭此类应用后重试")
        }
        // prepare returns null when VPN permission is already granted; then RESULT_OK is passed on
        // directly with the same request code, so both paths end in handleActivityResult.
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            activity.startActivityForResult(intent, 14737)
        } else {
            handleActivityResult(14737, Activity.RESULT_OK, null)
        }
    }

    /**
     * The Activity must forward its onActivityResult here; only request code 14737 is handled and
     * other codes are ignored.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            14737 -> {
                VpnLogger.log(this, "onActivityResult with resultCode = " + resultCode)
                if (resultCode != Activity.RESULT_OK) {
                    stopVpn()
                    val errMsg = activity.getString(R.string.wireguard_vpn_authority_error)
                    showToast(errMsg)
                } else {
                    // start vpn service
                    val startVpnIntent = Intent(activity, WireGuardService::class.java)
                    startVpnIntent.action = VpnService.SERVICE_INTERFACE
                    startVpnIntent.putExtra("configExtra", configStore)
                    VpnLogger.log(startVpnIntent, "try to start WireGuardService")
                    // From Android O on, startForegroundService is used to start the service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(startVpnIntent)
                    } else {
                        activity.startService(startVpnIntent)
                    }
                }
            }
        }
    }

    fun stopVpn() {
        service?.stopVpn()
    }

    private fun showToast(msg: String?) {
        if (TextUtils.isEmpty(msg)) {
            return
        }
        val toast: Toast = Toast.makeText(activity, "", Toast.LENGTH_LONG)
        toast.setText(msg)
        toast.show()
    }

    fun isActivityAttached(): Boolean {
        return this.activity != null
    }

    /**
     * Returns the domain cached under qtdomain, empty before any fetch succeeds, and starts a
     * background refresh, so a new value shows up only on a later call.
     */
    fun getDomain(constent: String): String {
        val targetDomain = Hawk.get("qtdomain", "")
        fetchDomain(constent)
        return targetDomain
    }

    fun fetchDomain(constent: String) {
        Thread {
            // Wg.getDomain runs off the calling thread; an empty result keeps the old cached
            // value.
            val domain = Wg.getDomain(constent, "", false)
            if (!TextUtils.isEmpty(domain)){
                Hawk.put("qtdomain", domain)
            }
        }.start()
    }

    fun attachActivity(a: Activity) {
        this.activity = a
    }

    /**
     * Creates the key string once through Wg.getPriAndPubKey and stores it under
     * HAWK_KEY_OWN_KEYS; later calls return the stored value.
     */
    fun getOrCreateOwnKeys(): String? {
        var ownKeys = Hawk.get<String>("HAWK_KEY_OWN_KEYS", "")
        if (TextUtils.isEmpty(ownKeys)) {
            ownKeys = Wg.getPriAndPubKey()
            Hawk.put("HAWK_KEY_OWN_KEYS", ownKeys)
            return ownKeys
        }
        return Hawk.get("HAWK_KEY_OWN_KEYS", "")
    }
}
