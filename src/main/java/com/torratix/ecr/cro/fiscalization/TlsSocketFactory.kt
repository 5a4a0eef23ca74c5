/*
 * Wraps another SSLSocketFactory. Every createSocket overload forwards its arguments to the
 * delegate and passes the returned socket through enableProtocols, which sets the protocol list on
 * SSL sockets and returns any other socket unchanged. Cipher-suite queries go straight to the
 * delegate, so protocol versions are the only thing that differs from it.
 */
package com.torratix.ecr.cro.fiscalization

import java.io.IOException
import java.net.InetAddress
import java.net.Socket

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Delegating socket factory that restricts SSL sockets to TLSv1.1 and TLSv1.2.
 */
class TlsSocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
    /**
     * Assigning these to an SSLSocket throws IllegalArgumentException if the JVM does not support
     * one of the names.
     */
    private val enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")

    @Throws(IOException::class)
    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        return enableProtocols(delegate.createSocket(s, host, port, autoClose))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int): Socket {
        return enableProtocols(delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return enableProtocols(delegate.createSocket(host, port, localHost, localPort))
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress?, port: Int): Socket {
        return enableProtocols(delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        return enableProtocols(delegate.createSocket(address, port, localAddress, localPort))
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    /**
     * The protocols parameter defaults to the field, so every caller here applies the fixed list.
     */
    private fun enableProtocols(socket: Socket, protocols: Array<String> = enabledProtocols): Socket {
        if (socket is SSLSocket) {
            socket.enabledProtocols = protocols
        }
        return socket
    }
}
