/*
 * Lets a bound client read the VPN state, register or remove state callbacks and stop the VPN.
 */
package com.garvetec.wireguard

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IWireGuardService : IInterface {
    fun currentState(): Int
    fun registerCallback(callback: IVpnStateCallback)
    fun unregisterCallback(callback: IVpnStateCallback)
    fun stopVpn()

    abstract class Stub : Binder(), IWireGuardService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "com.garvetec.wireguard.IWireGuardService"

            /**
             * Returns the Stub itself when the binder is a local one carrying the descriptor
             * attached in init; a null binder gives null.
             */
            fun asInterface(binder: IBinder?) = binder?.queryLocalInterface(DESCRIPTOR) as IWireGuardService?
        }
    }
}
