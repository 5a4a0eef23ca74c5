package com.torratix.ecrmodel.print

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Tries each address on the raw printing port (AppSocket, 9100) and reports the ones that accept
 * a connection to the discovery as potential printers.
 */
class CheckIPsForAppSocketPrinter(
    private val discovery: NetworkPrinterDiscovery,
    private val ips: List<String>,
    private val printerNamePrefix: String
) : Runnable {

    override fun run() {
        for (ip in ips) {
            if (Thread.currentThread().isInterrupted) return
            if (acceptsConnection(ip)) {
                discovery.addDeviceAsPotentialPrinter(printerNamePrefix, ip)
            }
        }
    }

    private fun acceptsConnection(ip: String): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, NetworkPrinter.DEFAULT_PORT), CONNECT_TIMEOUT)
                true
            }
        } catch (e: IOException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    companion object {
        const val CONNECT_TIMEOUT = 500
    }
}
