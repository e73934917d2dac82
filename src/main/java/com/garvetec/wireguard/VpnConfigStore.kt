/*
 * Bundles what WireGuardService needs to build the tunnel into one Serializable object: a
 * VpnConfig with keys, endpoint and interface address, plus the routes and the MTU.
 */
package com.garvetec.wireguard

import java.io.Serializable

/** The tunnel's settings, handed to WireGuardService as the intent extra "configExtra". */
class VpnConfigStore : Serializable {
    /**
     * Starts with blank keys and endpoint, so isInvalid is true until setConfig supplies a real
     * VpnConfig.
     */
    private var config = VpnConfig(0, "", "", "", "", "", "", 0, "", 0, 32, 120, 45998, 8)
    var allowedIps = ArrayList<String>()
        private set
    private var serverUrl = ""
    private var listenPort = 0
    /**
     * Zero, the default, leaves the interface MTU unset.
     */
    var mtu = 0
        private set

    class VpnConfig(
        val typeCode: Int,
        val typeName: String,
        val ownPrivateKey: String,
        val ownPublicKey: String,
        val theirPublicKey: String,
        val endpoint: String,
        val allowIp: String,
        val mode: Int,
        val sign: String,
        val tag: Int,
        val ttl: Int,
        val timeout: Int,
        val port: Int,
        val retries: Int,
    ) : Serializable {
        fun isInvalid() = ownPrivateKey.isBlank() || theirPublicKey.isBlank() || endpoint.isBlank()
    }

    fun setConfig(config: VpnConfig) {
        this.config = config
    }

    fun getConfig() = config

    fun setAllowedIps(list: ArrayList<String>) {
        allowedIps = list
    }

    fun setServerUrl(url: String) {
        serverUrl = url
    }

    fun setListenPort(port: Int) {
        listenPort = port
    }

    fun setMtu(mtu: Int) {
        this.mtu = mtu
    }
}
