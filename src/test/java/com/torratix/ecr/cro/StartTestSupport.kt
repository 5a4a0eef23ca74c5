package com.torratix.ecr.cro

import android.content.Intent
import android.os.Looper
import backoffice.BackOffice
import com.torratix.ecr.Application
import devicestubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The program's start under test: the key-store stand-in and the back office on loopback, with every server URL
 * pointed at it, before Robolectric creates CroApplication (call from @BeforeClass).
 */
object StartTestSupport {
    private var backOffice: BackOffice? = null

    fun startBackOffice(): BackOffice {
        AndroidKeyStoreStandIn.install()
        val office = backOffice ?: BackOffice().start().also { backOffice = it }
        System.setProperty(Application.SERVER_PROPERTY, office.url())
        return office
    }

    /** The next activity the program starts, running the main looper meanwhile; null when none comes in time. */
    fun awaitNextStartedActivity(timeoutMillis: Long = 30_000): Intent? {
        val shadowApplication = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowApplication.nextStartedActivity?.let { return it }
            idleMain()
        }
        return null
    }

    /** Runs the main looper until [done] holds. */
    fun idleMainUntil(timeoutMillis: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idleMain()
        }
    }

    private fun idleMain() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
