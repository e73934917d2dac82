/*
 * Receives each VPN state change as a VpnLogger state code and a message.
 */
package com.garvetec.wireguard

interface IVpnStateCallback {
    fun onVpnStateChanged(state: Int, msg: String)

    abstract class VpnStateCallbackStub : IVpnStateCallback
}
