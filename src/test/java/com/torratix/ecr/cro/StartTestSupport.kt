package com.torratix.ecr.cro

import android.content.Intent
import android.os.Looper
import backoffice.BackOffice
import com.torratix.ecr.Application
import devicestubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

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

    /** Each test gets its own application, as each start of the program does: the dependency graph goes with it. */
    fun stopApplication() {
        org.koin.core.context.GlobalContext.stopKoin()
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

    /**
     * Runs the main looper until [done] holds; with [clockStepMillis] the device clock moves on by that much each turn,
     * so that work the program schedules for later (its polling loops) comes due.
     */
    fun idleMainUntil(timeoutMillis: Long = 15_000, clockStepMillis: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (clockStepMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMillis))
            idleMain()
        }
    }

    fun idleMain(sleepMillis: Long = 20) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(sleepMillis)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
