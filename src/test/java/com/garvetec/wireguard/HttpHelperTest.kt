/*
 * Runs HttpHelper against a real HttpServer on an ephemeral loopback port, created for each test
 * and stopped right after. get must append params to any existing query and yield "" for 404s,
 * dropped exchanges and refused connections. download must create parent folders, replace old
 * content and throw IOException on 404.
 */
package com.garvetec.wireguard

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpHelperTest {
    // Answers /echo with its query, /data with "data", /drop with no response, else 404.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val uri = exchange.requestURI
            // Closing with no headers sent makes the client see the connection end without a
            // response.
            if (uri.path == "/drop") return@createContext exchange.close()
            val body = mapOf("/echo" to uri.query, "/data" to "data")[uri.path]?.toByteArray()
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun getJoinsParamsAndReturnsBodyOnlyOn2xx() {
        assertEquals("a=1&b=2", HttpHelper.get("$base/echo", hashMapOf("a" to 1, "b" to 2)))
        // An existing query keeps its place, and the params follow it after an ampersand.
        assertEquals("x=0&a=1&b=2", HttpHelper.get("$base/echo?x=0", hashMapOf("a" to 1, "b" to 2)))
        assertEquals("", HttpHelper.get("$base/missing"))
        assertEquals("", HttpHelper.get("$base/drop"))
        // The socket is bound and closed at once, so connections to this port are refused.
        val closedPort = ServerSocket(0).apply { close() }.localPort
        assertEquals("", HttpHelper.get("http://127.0.0.1:$closedPort/echo"))
    }

    @Test
    fun downloadCreatesFoldersAndOverwrites() {
        val file = File(Files.createTempDirectory("dl").toFile(), "new/dir/file")
        HttpHelper.download("$base/data", file)
        assertEquals("data", file.readText())
        // This text is longer than "data", so a download that did not truncate would leave
        // trailing text.
        file.writeText("older and longer")
        HttpHelper.download("$base/data", file)
        assertEquals("data", file.readText())
        assertThrows(IOException::class.java) { HttpHelper.download("$base/missing", file) }
    }
}
