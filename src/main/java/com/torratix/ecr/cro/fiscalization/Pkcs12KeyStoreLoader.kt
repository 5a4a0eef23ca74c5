/*
 * Reads the whole PKCS#12 input into memory once so that both loading attempts can parse the same
 * bytes. The SDK level decides which provider is tried first. Each branch logs its timing under
 * the fiscal perf tag, then falls back to the other provider. If both fail, it rethrows the second
 * exception with the first attached as suppressed. Only Exception triggers a fallback; an Error
 * propagates at once.
 */
package com.torratix.ecr.cro.fiscalization

import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.KeyStore
import java.security.Provider
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Opens PKCS#12 key stores.
 *
 * On **API 29+** the platform `PKCS12` implementation is tried **first**. On **API < 29** Bouncy Castle is tried **first**
 * (older platforms often lack support for modern PKCS#12/OpenSSL output). Misses fall back to the other loader.
 */
object Pkcs12KeyStoreLoader {

    /** Platform keystore before BC from API 29 (Android 10+). */
    private const val PLATFORM_FIRST_MIN_SDK: Int = 29

    /**
     * Kotlin's default lazy is synchronized, so the provider object is built once, on the first BC
     * load or bouncyCastleProvider() call, and then shared.
     */
    private val bouncyCastleProvider: BouncyCastleProvider by lazy { BouncyCastleProvider() }

    /** The shared, lazily created Bouncy Castle provider instance. */
    fun bouncyCastleProvider(): Provider = bouncyCastleProvider

    fun loadPkcs12(certBytes: ByteArray, password: CharArray): KeyStore =
        loadPkcs12(certBytes.inputStream(), password)

    fun loadPkcs12(certStream: InputStream, password: CharArray): KeyStore {
        // use closes the caller's stream even if reading fails. Copying into an array is required
        // because each attempt opens a fresh ByteArrayInputStream; a consumed stream could not be
        // retried.
        val bytes = certStream.use { it.readBytes() }
        val sdk = Build.VERSION.SDK_INT
        val sizeB = bytes.size
        // The total timer starts after the bytes are read, so reading time is not included in any
        // logged total.
        val tTotalStart = SystemClock.elapsedRealtime()
        // For example, API 28 tries Bouncy Castle first, and API 29 and above try the platform
        // first.
        return if (sdk >= PLATFORM_FIRST_MIN_SDK) {
            loadPlatformFirstThenBc(bytes, password, sdk, sizeB, tTotalStart)
        } else {
            loadBcFirstThenPlatform(bytes, password, sdk, sizeB, tTotalStart)
        }
    }

    private fun loadPlatformFirstThenBc(
        bytes: ByteArray,
        password: CharArray,
        api: Int,
        sizeB: Int,
        tTotalStart: Long,
    ): KeyStore {
        val tPlatform = SystemClock.elapsedRealtime()
        try {
            // Without a provider argument, getInstance uses the highest-priority installed
            // provider offering PKCS12.
            val ks = KeyStore.getInstance("PKCS12").apply {
                load(ByteArrayInputStream(bytes), password)
            }
            val platformMs = SystemClock.elapsedRealtime() - tPlatform
            val totalMs = SystemClock.elapsedRealtime() - tTotalStart
            Log.i(
                FISCAL_CERT_PERF_LOG_TAG,
                "PKCS12 load: api=$api size=${sizeB}B | order=platform_first | platform_KeyStore=${platformMs}ms OK | " +
                    "path=android_default total=${totalMs}ms (legacy/modern accepted by platform — typical old cert or newer OS)",
            )
            return ks
        } catch (e: Exception) {
            val platformMs = SystemClock.elapsedRealtime() - tPlatform
            Log.i(
                FISCAL_CERT_PERF_LOG_TAG,
                "PKCS12 load: api=$api size=${sizeB}B | order=platform_first | platform_KeyStore=${platformMs}ms FAIL " +
                    "${e.javaClass.simpleName}: ${e.message?.take(120)} | trying BouncyCastle fallback (typical for OpenSSL 3 / modern encryption on old API)",
            )
            val tBc = SystemClock.elapsedRealtime()
            return try {
                // A wrong password makes this second attempt fail as well, so the caller waits for
                // two full loads before seeing the error.
                val ks = KeyStore.getInstance("PKCS12", bouncyCastleProvider).apply {
                    load(ByteArrayInputStream(bytes), password)
                }
                val bcMs = SystemClock.elapsedRealtime() - tBc
                val totalMs = SystemClock.elapsedRealtime() - tTotalStart
                Log.i(
                    FISCAL_CERT_PERF_LOG_TAG,
                    "PKCS12 load: api=$api size=${sizeB}B | order=platform_first | bc_KeyStore=${bcMs}ms OK | " +
                        "path=bouncycastle_fallback total=${totalMs}ms (platform+BC; bottleneck often PBKDF2/decrypt in bc step)",
                )
                ks
            } catch (b: Exception) {
                val bcMs = SystemClock.elapsedRealtime() - tBc
                val totalMs = SystemClock.elapsedRealtime() - tTotalStart
                Log.w(
                    FISCAL_CERT_PERF_LOG_TAG,
                    "PKCS12 load: api=$api size=${sizeB}B | order=platform_first | bc_KeyStore=${bcMs}ms FAIL " +
                        "${b.javaClass.simpleName}: ${b.message?.take(120)} | total=${totalMs}ms (both paths failed)",
                )
                // The caller receives the Bouncy Castle failure and can still reach the platform
                // failure through getSuppressed.
                b.addSuppressed(e)
                throw b
            }
        }
    }

    private fun loadBcFirstThenPlatform(
        bytes: ByteArray,
        password: CharArray,
        api: Int,
        sizeB: Int,
        tTotalStart: Long,
    ): KeyStore {
        val tBc = SystemClock.elapsedRealtime()
        try {
            // Here the provider is passed as an object rather than looked up by name.
            val ks = KeyStore.getInstance("PKCS12", bouncyCastleProvider).apply {
                load(ByteArrayInputStream(bytes), password)
            }
            val bcMs = SystemClock.elapsedRealtime() - tBc
            val totalMs = SystemClock.elapsedRealtime() - tTotalStart
            Log.i(
                FISCAL_CERT_PERF_LOG_TAG,
                "PKCS12 load: api=$api size=${sizeB}B | order=bc_first | bc_KeyStore=${bcMs}ms OK | " +
                    "path=bouncycastle total=${totalMs}ms (typical for OpenSSL 3 on API < 29)",
            )
            return ks
        } catch (e: Exception) {
            val bcMs = SystemClock.elapsedRealtime() - tBc
            Log.i(
                FISCAL_CERT_PERF_LOG_TAG,
                "PKCS12 load: api=$api size=${sizeB}B | order=bc_first | bc_KeyStore=${bcMs}ms FAIL " +
                    "${e.javaClass.simpleName}: ${e.message?.take(120)} | trying platform PKCS12 fallback",
            )
            val tPlat = SystemClock.elapsedRealtime()
            return try {
                val ks = KeyStore.getInstance("PKCS12").apply {
                    load(ByteArrayInputStream(bytes), password)
                }
                val platMs = SystemClock.elapsedRealtime() - tPlat
                val totalMs = SystemClock.elapsedRealtime() - tTotalStart
                Log.i(
                    FISCAL_CERT_PERF_LOG_TAG,
                    "PKCS12 load: api=$api size=${sizeB}B | order=bc_first | platform_KeyStore=${platMs}ms OK | " +
                        "path=android_default_fallback total=${totalMs}ms (bc+platform)",
                )
                ks
            } catch (f: Exception) {
                val platMs = SystemClock.elapsedRealtime() - tPlat
                val totalMs = SystemClock.elapsedRealtime() - tTotalStart
                Log.w(
                    FISCAL_CERT_PERF_LOG_TAG,
                    "PKCS12 load: api=$api size=${sizeB}B | order=bc_first | platform_KeyStore=${platMs}ms FAIL " +
                        "${f.javaClass.simpleName}: ${f.message?.take(120)} | total=${totalMs}ms (both paths failed)",
                )
                // This mirrors the other branch: the platform failure is thrown and the earlier
                // Bouncy Castle failure is attached as suppressed.
                f.addSuppressed(e)
                throw f
            }
        }
    }
}
