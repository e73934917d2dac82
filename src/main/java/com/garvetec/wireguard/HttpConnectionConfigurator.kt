/*
 * Prepares an HttpURLConnection for one request by setting its method and the same 15-second
 * connect and read timeouts.
 */
package com.garvetec.wireguard

import java.net.HttpURLConnection

object HttpConnectionConfigurator {
    private const val TIMEOUT_MS = 15000

    fun configure(connection: HttpURLConnection, method: String) {
        connection.requestMethod = method
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
    }
}
