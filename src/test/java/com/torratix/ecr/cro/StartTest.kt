/*
 * Checks the first start of a new device end to end: the launcher, then the splash, then the
 * onboarding wizard, each identified by the class name of the next activity the previous one
 * requests.
 */
package com.torratix.ecr.cro

import com.torratix.ecr.cro.StartTestSupport.awaitNextStartedActivity
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardActivityCro
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** The program as Android starts it: the launcher's update gate, the splash waiting for the PKI identity, the wizard. */
class StartTest : ProgramTest() {
    @Test
    fun aNewDeviceGoesFromTheLauncherThroughTheSplashToTheWizard() {
        // Only the launcher is built by hand; its start request for the splash is read from
        // Robolectric's record of started activities.
        Robolectric.buildActivity(UpdateActivityCro::class.java).setup()
        val splash = awaitNextStartedActivity()
        assertEquals(SplashActivityCro::class.java.name, splash?.component?.className)

        // The splash is built with the launcher's own intent, so any extras the launcher sent
        // reach it.
        Robolectric.buildActivity(SplashActivityCro::class.java, splash).setup()
        // the splash hands on once the back office has signed the device's certificate request
        val next = awaitNextStartedActivity()
        assertEquals(WizardActivityCro::class.java.name, next?.component?.className)
    }
}
