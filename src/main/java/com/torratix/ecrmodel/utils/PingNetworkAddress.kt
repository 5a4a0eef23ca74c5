/*
 * Checks whether a host answers, either by the Java reachability probe or by running the device
 * ping binary once and reading its exit status. byCmd waits on the process directly when the
 * timeout is zero and otherwise polls it through waitForIpProcess; every failure path yields
 * false.
 */
package com.torratix.ecrmodel.utils

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

object PingNetworkAddress {
    fun byInetAddress(networkAddress: String?, timeoutMillis: Long = NO_TIMEOUT): Boolean {
        return try {
            // A name that cannot be resolved lands in the UnknownHostException branch and returns
            // false without any probe.
            val inetAddress = InetAddress.getByName(networkAddress)
            byInetAddress(inetAddress, timeoutMillis)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            false
        }
    }
    fun byInetAddress(address: InetAddress, timeoutMillis: Long = NO_TIMEOUT): Boolean {
        return try {
            // The Long timeout is narrowed to Int here, and any exception from the probe counts as
            // unreachable.
            address.isReachable(timeoutMillis.toInt())
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    fun byCmd(networkAddress: String?, timeout: Long = NO_TIMEOUT, timeUnit: TimeUnit = TimeUnit.MILLISECONDS): Boolean {
        val runtime = Runtime.getRuntime()
        try {
            val ipProcess = runtime.exec("""$PING_CMD $networkAddress""")
            val exitValue = if (timeout == NO_TIMEOUT)
                ipProcess.waitFor()
            else
                waitForIpProcess(ipProcess, timeout, timeUnit)
            // Only a zero exit status counts as reachable; a timed-out poll reports -1 and falls
            // through to false.
            if (exitValue == PROCESS_SUCCESS)
                return true
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return false
    }
    // Polls the process until it exits or the timeout elapses; returns PROCESS_FAIL on timeout.
    private fun waitForIpProcess(ipProcess: Process, timeout: Long, timeUnit: TimeUnit): Int {
        val startTime = System.nanoTime()
        var rem = timeUnit.toNanos(timeout)
        var exitValue = PROCESS_FAIL
        var finished = false;
        do {
            try {
                exitValue = ipProcess.exitValue()
                finished = true
            } catch (ex: IllegalThreadStateException) {
                if (rem > 0)
                    // Each pause is capped at 100 ms, so with 250 ms remaining it sleeps 100, then
                    // about 100, then about 51.
                    Thread.sleep(
                            Math.min(TimeUnit.NANOSECONDS.toMillis(rem) + 1, DEFAULT_THREAD_PAUSE_DURATION)
                    )
            }
            // Remaining time is recomputed from the start time, so a loop that times out exits
            // with exitValue still -1.
            rem = timeUnit.toNanos(timeout) - (System.nanoTime() - startTime)
        } while (!finished && rem > 0)
        return exitValue
    }
    private const val NO_TIMEOUT = 0L
    private const val PROCESS_SUCCESS = 0
    private const val PROCESS_FAIL = -1
    private const val DEFAULT_THREAD_PAUSE_DURATION = 100L
    private const val PING_CMD = """/system/bin/ping -c 1"""
}
