/*
 * Robolectric shadow that replaces PingNetworkAddress.byCmd. While reachable is set, it resolves
 * the host through Application.serverUrl and asks InetAddress whether that host answers within the
 * timeout.
 */
package com.torratix.ecr.cro

import com.torratix.ecr.Application
import com.torratix.ecrmodel.utils.PingNetworkAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the device's ping utility (/system/bin/ping, which the desktop host lacks), for every test and the start
 * (robolectric.properties): it reaches the host the server setting (Application.serverUrl, "ecr.server") puts in place
 * of the pinged address, as the program's server URLs are. A test takes the device offline by making that target
 * unreachable ([reachable]); StartTestSupport.stopApplication makes it reachable again.
 */
@Implements(PingNetworkAddress::class)
class DevicePing {
    companion object {
        @Volatile
        @JvmStatic
        var reachable = true
    }

    /**
     * For example, a timeout of 5 in SECONDS becomes 5000 ms. A cleared flag returns false before
     * any lookup.
     */
    @Implementation
    fun byCmd(networkAddress: String?, timeout: Long, timeUnit: TimeUnit): Boolean = reachable &&
        InetAddress.getByName(URI(Application.serverUrl("http://$networkAddress")).host).isReachable(timeUnit.toMillis(timeout).toInt())
}
