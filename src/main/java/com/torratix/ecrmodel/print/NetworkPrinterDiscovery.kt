/*
 * Runs as a background loop that, every 30 seconds while on Wi-Fi, picks this device's IPv4
 * interface address and registers the device's other local addresses. It then probes every host of
 * that subnet for printers and reports the collected foundPrinters to the callback. The subnet
 * probe fans out CheckIPsForAppSocketPrinter tasks of four addresses each on a thread pool, and
 * blocks until they finish or two minutes pass.
 */
package com.torratix.ecrmodel.print

import android.content.Context
import android.util.Log
import com.torratix.ecrmodel.entity.printer.PrinterDiscoveryEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntityFactory
import com.torratix.ecrmodel.utils.Connectivity
import org.apache.commons.net.util.SubnetUtils
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class NetworkPrinterDiscovery(private val context: Context?,
                              _printerDiscoveryCallback: DiscoveryCallback,
                              registeredPrinters: List<PrinterDiscoveryEntity>,
                              private val printerNamePrefix: String) : PrinterDiscoveryRunnable(_printerDiscoveryCallback,registeredPrinters) {

    override fun run() {
        // The loop ends when the thread is interrupted or the device leaves Wi-Fi; an interrupt
        // during the 30 s sleep throws out of run instead.
        while (!Thread.interrupted() && networkIsWifi(context)) {
            Log.i(TAG, "Looking for network printers!")
            val localInetAddress = getLocalInterfaceAddress()

            // With no usable IPv4 address this round scans nothing and reports nothing, then
            // sleeps.
            if (localInetAddress != null) {
                val inetAddress = localInetAddress.address
                collectIPAddressesForPotentialPrinters(true, inetAddress)

                try {
                    detectAppSocketPrinters(localInetAddress)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                printerDiscoveryCallback.reportPrinters(foundPrinters)
            }

            Thread.sleep(30000)
        }
    }

    private fun networkIsWifi(context: Context?): Boolean {
        return context != null
                && Connectivity.isConnectedWifi(context)
                && !Connectivity.isConnectedMobile(context)
    }

    /**
     * Takes the first non-loopback IPv4 address on the first interface that has one, in the order
     * the platform enumerates interfaces. Returns null on SocketException.
     */
    private fun getLocalInterfaceAddress(): InterfaceAddress? {
        var address: InterfaceAddress? = null
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements() && address == null) {
                val networkInterface = interfaces.nextElement()
                if (networkInterface.isLoopback) continue

                for (currentAddress in networkInterface.interfaceAddresses) {
                    if (!currentAddress.address.isLoopbackAddress) {
                        if (currentAddress.address is Inet4Address) {
                            address = currentAddress
                            break
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            Log.d(TAG, "Socket exception in GetIP Address of Utilities $ex")
        }
        return address
    }

    private fun detectAppSocketPrinters(localInetAddress: InterfaceAddress) {
        val netPrefix = localInetAddress.networkPrefixLength
        val subnetInfo = SubnetUtils(localInetAddress.address.hostAddress + "/" +
                netPrefix).info

        val executorService: ExecutorService = Executors.newCachedThreadPool()
        var ips: MutableList<String> = ArrayList(4)
        // allAddresses lists the subnet's usable host addresses, which are batched four per task.
        // A /24 with 254 hosts gives 63 batches of four and a last batch of two: 64 tasks on a
        // cached pool.
        for (i in 0 until subnetInfo.allAddresses.size) {
            ips.add(subnetInfo.allAddresses[i])
            if (i % 4 == 3 || i == subnetInfo.allAddresses.size - 1) {
                executorService.submit(CheckIPsForAppSocketPrinter(this, ips, printerNamePrefix))
                ips = ArrayList(4)
            }
        }
        try {
            executorService.shutdown()
            // Waits at most THREAD_TIMEOUT (2 minutes) for the probes; after that the round
            // reports whatever has been found so far.
            executorService.awaitTermination(THREAD_TIMEOUT, TIME_UNIT)
        } catch (e: InterruptedException) {
            e.printStackTrace()
            executorService.shutdownNow()
            // Restores the interrupt flag so the while check in run stops further rounds.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Registers this device's own non-loopback addresses of the chosen family as potential
     * printers, except the address of the scanned interface; errors are only printed.
     */
    private fun collectIPAddressesForPotentialPrinters(useIPv4: Boolean, localInetAddress: InetAddress) {
        try {
            val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                for (address in Collections.list(intf.inetAddresses)) {
                    if (address != null) {
                        val sAddress = getHostAddressIfValid(address, useIPv4, localInetAddress)
                        if (sAddress.isNotEmpty())
                            addDeviceAsPotentialPrinter(printerNamePrefix, sAddress)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns an empty string for rejected addresses. With useIPv4 false, an IPv6 address is
     * upper-cased without its scope id, so fe80::1%wlan0 becomes FE80::1.
     */
    private fun getHostAddressIfValid(inetAddress: InetAddress, useIPv4: Boolean, localInetAddress: InetAddress): String {
        if (!inetAddress.isLoopbackAddress) {
            inetAddress.address?.let { ipAddress ->
                if (!Arrays.equals(ipAddress, localInetAddress.address)) {
                    val sAddr = inetAddress.hostAddress
                    val isIPv4 = sAddr.indexOf(':') < 0
                    if (useIPv4) {
                        if (isIPv4)
                            return sAddr
                    } else {
                        if (!isIPv4) {
                            val delim = sAddr.indexOf('%') // drop IPv6 scope id suffix
                            return if (delim < 0) sAddr.uppercase(Locale.ROOT) else sAddr.substring(0, delim).uppercase(Locale.ROOT)
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * Synchronized on this instance, so concurrent callers add printers one at a time.
     */
    @Synchronized
    fun addDeviceAsPotentialPrinter(namePrefix:String, hostAddress: String) {
        val printerEntity = PrinterEntityFactory.createNetworkPrinter(namePrefix, hostAddress)
        addNewPrinter(PrinterDiscoveryEntity(printerEntity))
    }

    companion object {
        const val THREAD_TIMEOUT = 2L
        val TIME_UNIT = TimeUnit.MINUTES
    }
}
