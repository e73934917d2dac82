/*
 * Maps the VPN state codes to names and writes each log line to logcat and, once logFile is set,
 * to the end of that file.
 */
package com.garvetec.wireguard

import android.util.Log
import java.io.File

object VpnLogger {
    const val CONNECTING = 1
    const val CONNECTED = 2
    const val IDLE = 4

    @Volatile
    var logFile: File? = null

    fun logFileName() = "wireguard_vpn"

    fun stateName(state: Int) = when (state) {
        CONNECTING -> "CONNECTING"
        CONNECTED -> "CONNECTED"
        IDLE -> "IDLE"
        else -> "UNKNOWN($state)"
    }

    @Synchronized
    fun log(tag: Any, msg: String) {
        // Anonymous classes have an empty simple name, so the full class name is used instead.
        val name = tag.javaClass.simpleName.ifEmpty { tag.javaClass.name }
        Log.d(name, msg)
        logFile?.appendText("$name: $msg\n")
    }
}
