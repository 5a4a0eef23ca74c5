/*
 * Walks the program's start screen by screen as an exploratory run with no assertions. It builds
 * each activity the previous one asked for, prints what that activity shows, saves a picture of
 * it, then waits for the next start request. The loop ends when no request comes, when the screen
 * cap is reached, when an intent names no target class, or when an activity fails to build;
 * failures are printed, not thrown. Native graphics mode makes the views draw real pixels into the
 * screenshots. At the end it prints the back office's request log.
 */
package com.torratix.ecr.cro

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import backoffice.BackOffice
import com.torratix.ecr.Application
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the program as a device does at its first start, on this machine only: the key-store stand-in, the back
 * office stand-in on loopback (every server URL of the build points at it through Application.SERVER_PROPERTY), then
 * the launcher UpdateActivityCro. Follows each activity the program starts, printing its class and its visible texts,
 * and saves a screenshot of each under target/start/. Ends when no new screen comes within IDLE_MILLIS.
 *
 * Run: mvn -B test -Dtest=StartProgram   (or, with main and tests compiled: mvn -B -o -q surefire:test -Dtest=StartProgram)
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = CroApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {

    companion object {
        /** How long the program may take to start its next screen (the splash waits for the PKI identity). */
        const val IDLE_MILLIS = 60_000L
        /**
         * Caps the walk, so a program that keeps starting activities still ends after ten screens.
         */
        const val MAX_SCREENS = 10

        /**
         * Set by the class hook before the test runs; the test reads its URL, its time service and
         * its request log.
         */
        private lateinit var backOffice: BackOffice

        // Runs before Robolectric creates the application, whose onCreate builds the model and the clock
        @BeforeClass
        @JvmStatic
        fun startBackOffice() {
            // Returns the instance StartTestSupport already holds when an earlier class in this
            // JVM started one, so a run never starts a second back office.
            backOffice = StartTestSupport.startBackOffice()
        }

        /**
         * Only the server URL property is cleared; the back office itself keeps running, held by
         * StartTestSupport for the next class.
         */
        @AfterClass
        @JvmStatic
        fun stopBackOffice() {
            // the back office is the test process's own (StartTestSupport), as for the other start tests
            System.clearProperty(Application.SERVER_PROPERTY)
        }
    }

    @Test
    fun start() {
        println("back office stand-in at ${backOffice.url()} (time server: ${if (backOffice.servesTime()) "yes" else "no, port 123 not free"})")
        val application = RuntimeEnvironment.getApplication()
        val outDir = File("target/start").apply { mkdirs() }

        // Starts from the launcher; each turn replaces the intent with the next one the program
        // starts, or with null when none comes, which ends the loop.
        var intent: Intent? = Intent(application, UpdateActivityCro::class.java)
        var screen = 0
        while (intent != null && screen < MAX_SCREENS) {
            // An intent that names no component class cannot be built here, so the walk ends on
            // it.
            val name = intent.component?.className
            if (name == null) {
                println("the program leaves for another app: $intent")
                break
            }
            screen++
            println("screen $screen: $name")
            // Builds the activity from its class name with the very intent the program sent, so
            // its extras arrive; setup takes it through create, start, resume and visible.
            val activity = try {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(name) as Class<out Activity>
                Robolectric.buildActivity(cls, intent).setup().get()
            } catch (e: Throwable) {
                println("  could not start: $e")
                e.printStackTrace(System.out)
                break
            }
            // A 500 ms pause between two looper runs lets work from other threads post its
            // results, so the texts read next are the settled ones.
            StartTestSupport.idleMain(500)
            StartTestSupport.visibleTexts(activity.window.decorView).forEach { println("  text: $it") }
            val shot = try {
                // Files are numbered by screen, so the first screen lands in
                // target/start/1-<activity simple name>.png; a later run overwrites the files of
                // an earlier one.
                saveScreenshot(activity, File(outDir, "$screen-${activity.javaClass.simpleName}.png"))
            } catch (e: Exception) {
                "not saved: $e"
            }
            println("  screenshot: $shot")
            // Takes the next recorded start, running the main looper for up to IDLE_MILLIS while
            // it waits.
            intent = StartTestSupport.awaitNextStartedActivity(IDLE_MILLIS)
        }
        println("no further screen within ${IDLE_MILLIS / 1000} s")
        println("back office requests:")
        // Prints every request the back office recorded during the run, one per line.
        backOffice.requests().forEach { println("  $it") }
    }

    /** Draws the window's views into a bitmap and writes it as PNG. */
    private fun saveScreenshot(activity: Activity, file: File): String {
        val root = activity.window.decorView
        // A decor view that was never laid out has zero size, and a bitmap cannot be made with
        // zero width or height, so the view is first measured and laid out at the display's full
        // pixel size.
        if (root.width == 0 || root.height == 0) {
            val metrics = activity.resources.displayMetrics
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        // ARGB_8888 takes four bytes per pixel, so the bitmap holds width × height × 4 bytes in
        // memory.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The quality of 100 has no effect on PNG, which is lossless; use closes the stream even
        // when compression throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Any failure above propagates to the caller, which prints it as not saved.
        return file.path
    }
}
