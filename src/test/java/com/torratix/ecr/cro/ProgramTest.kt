/*
 * Base for the program tests: the back office starts once per class, before Robolectric makes the
 * application, and each test's application is torn down after the test.
 */
package com.torratix.ecr.cro

import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A job test of the program: the back office starts before the application; each test gets its own application. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CroApplication::class)
abstract class ProgramTest {
    companion object {
        @BeforeClass @JvmStatic fun backOffice() { StartTestSupport.startBackOffice() }
    }

    @After fun stopApplication() = StartTestSupport.stopApplication()
}
