/*
 * Performs blocking HTTP requests through HttpURLConnection: get returns a response body as text
 * and download streams a response body into a file. Both log through VpnLogger and let
 * HttpConnectionConfigurator set up the connection before any I/O. get turns every failure into an
 * empty string, while download logs and rethrows, so callers must handle the two differently.
 */
package com.garvetec.wireguard

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpHelper {

    companion object {
        fun get(
            url: String,
            params: HashMap<String, Any?> = HashMap()
        ): String {


            // Params are appended unencoded as key=value pairs joined by &, after & when url
            // already has a query and after ? otherwise; for example url "a?x=1" with params {y=2}
            // gives "a?x=1&y=2", and empty params leave url unchanged.
            val fullUrl = url + if (params.isNotEmpty()) if (url.contains("?")) "&${params.toList()
                    .joinToString("&") { it.first + "=" + it.second }}" else
                "?${params.toList()
                    .joinToString("&") { it.first + "=" + it.second }}" else ""
            VpnLogger.log(this, "GET: $fullUrl")
            val connection = URL(fullUrl).openConnection()
            if (connection is HttpURLConnection) {
                HttpConnectionConfigurator.configure(connection, "GET")
                val code = try {
                    connection.connect()
                    connection.responseCode
                } catch (e: Exception) {
                    VpnLogger.log(this,"connect $url failed.")
                    return ""
                }
                // Only 2xx codes read the body; any other code, like a failed connect, returns an
                // empty string.
                return if (code in 200..299) {
                    val reader = connection.inputStream.bufferedReader()
                    val str = reader.readText()
                    reader.close()
                    VpnLogger.log(this,"Http result: $str")
                    str
                } else {
                    VpnLogger.log(this,"Exit http request because getting response code: $code")
                    ""
                }
            }
            return ""
        }

        fun download(
            url: String, file: File
        ) {
            VpnLogger.log(this,"POST: $url")
            VpnLogger.log(this,"Download path: ${file.path}")
            val connection = URL(url).openConnection()
            if (connection is HttpURLConnection) {
                // The connection is configured as POST and sends no body; the response body is
                // copied into file, replacing any earlier content, and parent directories are
                // created only when the file does not yet exist.
                HttpConnectionConfigurator.configure(connection, "POST")
                try {
                    val input = connection.inputStream.buffered()
                    if (!file.exists()) {
                        file.parentFile?.mkdirs()
                    }
                    val output = FileOutputStream(file)
                    // use closes both streams even when copyTo throws, and the catch below logs
                    // and rethrows the same exception.
                    input.use { output.use { input.copyTo(output) } }
                    VpnLogger.log(this,"Download succeeded")
                } catch (e: Exception) {
                    VpnLogger.log(this,"connect $url failed.")
                    throw e
                }

            }
        }

    }
}
