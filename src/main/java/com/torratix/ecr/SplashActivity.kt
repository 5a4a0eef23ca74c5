/*
 * Runs the startup screen: unless the application is a demo build, it migrates the database in the
 * background, then waits for the PKI identity before choosing the next screen. That next screen is
 * the wizard on first activation, or the main activity once every sync service has fully
 * synchronized, with an inbound sync forced and awaited first if they have not. The identity wait
 * both listens for a local broadcast and polls every second. Meanwhile onlineRunner refreshes the
 * identity text every two seconds until an identity id is shown. safeStartActivity lets only the
 * first navigation request through.
 */
package com.torratix.ecr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.utils.NetworkConnection
import com.torratix.ecrmodel.Model
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Subclasses can override onCreateInit, startMainActivity, isFirstActivation and
 * didEverFullySynchronize to change the startup flow.
 */
open class SplashActivity : BaseActivity() {

    /**
     * Assigned in onCreate, so it must not be read before onCreate runs.
     */
    protected lateinit var ecrModel: Model
    /**
     * Set by the first safeStartActivity call and never reset, so each instance launches at most
     * one activity.
     */
    private var isExiting: Boolean = false
    /**
     * Nulled by stopOnlineRunner, which turns every later handler?.postDelayed into a no-op and
     * ends the refresh loop.
     */
    private var handler: Handler? = Handler()

    /**
     * Reposts itself every 2000 ms; the loop ends once getIdentityMessage finds an identity id and
     * calls stopOnlineRunner.
     */
    private val onlineRunner: Runnable = object : Runnable {
        override fun run() {
            val online = isConnectedToNetwork()
            Log.d(TAG, "online $online")
            if (online) {
                findViewById<MaterialTextView>(R.id.text_identity)?.run {
                    text = getIdentityMessage(getString(R.string.msg_waiting_for_identity))
                }
            } else {
                findViewById<MaterialTextView>(R.id.text_identity)?.run {
                    text = getIdentityMessage(getString(R.string.device_offline))
                }
            }

            // If getIdentityMessage stopped the runner during this run, handler is now null and
            // nothing is reposted.
            handler?.postDelayed(this, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the application is not this app's Application
        // class.
        ecrModel = (applicationContext as Application).ecrModel

        // Force portrait and hide status bar
        if (Device.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        // requestWindowFeature must come before setContentView, which is why onCreateInit runs
        // after this.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        onCreateInit(savedInstanceState)
    }

    open fun onCreateInit(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_splash)

        val app = application
        // A demo build skips migration and the identity wait and goes straight to the main screen.
        if (app is Application && app.isDemoApp) {
            // We can avoid all this ceremonial stuff if it's a demo app... Just start the app already.
            startMainActivity()
        } else {
            // Real deal production stuff - takes some time to initialize all the moving parts...

            showIdentity()

            // Migration runs off the main thread; lifecycleScope then resumes on the main thread
            // for UI work and is cancelled if the activity is destroyed.
            GlobalScope.launch {
                // Migrate DB
                ecrModel.migrations.migrate()
                // Once done, launch the Main thread operations
                lifecycleScope.launch {
                    onMigrationCompleted()
                }
            }
        }
    }

    internal fun onMigrationCompleted() {
        Log.d(TAG, "awaitEcrPkiCert")

        // The completion runs on the main thread, from either the broadcast receiver or the
        // main-thread polling handler.
        awaitEcrPkiCert {
            showIdentity()

            // Stops here if the activity was destroyed while waiting for the identity.
            if (isDestroyed) return@awaitEcrPkiCert

            // Reads the stored flag, which defaults to true until something stores false.
            if (isFirstActivation()) {
                // GUARD: Is this is the first ever activation
                safeStartActivity((applicationContext as Application).viewRegistry.wizardActivity)
            } else {
                if (didEverFullySynchronize()) {
                    // GUARD: Everything has been fully synchronized before
                    showConfigInitialized()
                    if (!isDestroyed) {
                        startMainActivity()
                    }
                } else {
                    // GUARD: This is not an initial activation but we are waiting for the first full inbound sync
                    ecrModel.forceAndAwaitInboundSync {
                        showConfigInitialized()
                        if (!isDestroyed) {
                            startMainActivity()
                        }
                    }
                }
            }
        }
    }

    open fun startMainActivity() {
        safeStartActivity(MainActivity::class.java)
    }

    private fun awaitEcrPkiCert(completion: () -> Unit) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Unregistering first means a repeated broadcast cannot call completion a second
                // time.
                localBroadcastManager.unregisterReceiver(this)
                completion()
            }
        }
        val intentFilter = IntentFilter().apply {
            addCategory("com.torratix.ecrmodel.category.ECRPKI")
            addAction("IDENTITY_ENROLLED")}
        localBroadcastManager.registerReceiver(receiver, intentFilter)

        // The first check runs immediately, then once every second while the closure returns true.
        doUntilFalse(1000) {
            if (!ecrModel.isPkiInitialized() || ecrModel.ecrPki.getCertificate() == null) {
                Log.d(TAG, "pki not initialized yet")
                true
            } else if (ecrModel.ecrPki.identityId.isNullOrEmpty() ||
                ecrModel.ecrPki.identityId.equals("null")) {
                Log.d(TAG, "pki not initialized yet")
                true
            } else {
                // Removes the receiver so a later broadcast does not repeat completion; returning
                // false ends the polling.
                localBroadcastManager.unregisterReceiver(receiver)
                Log.d(TAG, "pki initialized")
                completion()
                false
            }
        }
    }

    protected fun showConfigInitialized() {
        findViewById<ProgressBar>(R.id.progress_configuration).visibility = View.INVISIBLE
        findViewById<MaterialTextView>(R.id.text_configuration_success)
                .visibility = View.VISIBLE
    }

    /**
     * Called once at startup and again after the identity arrives; each call posts onlineRunner
     * again.
     */
    protected fun showIdentity() {
        findViewById<MaterialTextView>(R.id.text_identity_header)?.run {
            text = getString(R.string.splash_identity_loaded)
        }
        findViewById<ProgressBar>(R.id.progress_identity)?.run {
            visibility = View.INVISIBLE
        }
        onlineRunner?.run {
            handler?.postDelayed(this, 2000)
        }
        findViewById<MaterialTextView>(R.id.text_identity)?.run {
            visibility = View.VISIBLE
        }
    }

    /**
     * Returns the identity id when the PKI is initialized and the id is usable, and stops the
     * refresh loop; otherwise returns the fallback text, e.g. the offline message while the PKI is
     * uninitialized.
     */
    private fun getIdentityMessage(fallBackMessage: String): String {
        var message = fallBackMessage
        if (ecrModel.isPkiInitialized()) {
            if (!ecrModel.ecrPki.identityId.isNullOrEmpty()  &&
                !ecrModel.ecrPki.identityId.equals("null")
            ) {
                message = ecrModel.ecrPki.identityId.toString()
                stopOnlineRunner()
            }
        }
        return message
    }

    /**
     * Removes the runner and every other pending post on this handler, then drops the handler so
     * later posts are ignored.
     */
    private fun stopOnlineRunner() {
        onlineRunner?.let {
            handler?.removeCallbacks(it)
        }
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    private fun isConnectedToNetwork(): Boolean = NetworkConnection.isConnectedToNetwork(this)

    open fun isFirstActivation(): Boolean {
        return applicationContext.getSharedPreferences(
            "SHARED_PREFERENCES",
            android.content.Context.MODE_PRIVATE,
        ).getBoolean("FIRST_ACTIVATION", true)
    }

    /**
     * The first caller wins; later calls, such as a second completion, do nothing. The splash
     * activity itself is not finished here.
     */
    protected fun safeStartActivity(cls: Class<*>) {
        if (isExiting) {
            return
        }
        isExiting = true
        startActivity(Intent(this, cls))
    }

    /**
     * Creates a handler on the calling thread's looper; e.g. a closure that returns true, true,
     * false runs at 0, 1000 and 2000 ms and then stops.
     */
    private fun doUntilFalse(period: Long, closure: () -> Boolean) {
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (closure()) {
                    handler.postDelayed(this, period)
                }
            }
        }, 0)
    }

    /**
     * True only when all five services report a past sync; evaluation stops at the first false.
     */
    protected fun didEverSynchronize(): Boolean {
        return ecrModel.catalogSyncService.didEverSynchronize()
                && ecrModel.warehouseSyncService.didEverSynchronize()
                && ecrModel.configService.didEverSynchronize()
                && ecrModel.ledgerSyncService.didEverSynchronize()
                && ecrModel.partnerSyncService.didEverSynchronize()
    }

    /**
     * When message sync is used, its result is part of the returned value, together with the five
     * services below.
     */
    open fun didEverFullySynchronize(): Boolean {
        if (ecrModel.useMessageSyncService) {
            if (!ecrModel.messageSyncService.didEverFullySynchronize()) return false
        }
        return ecrModel.catalogSyncService.didEverFullySynchronize()
                && ecrModel.warehouseSyncService.didEverFullySynchronize()
                && ecrModel.configService.didEverFullySynchronize()
                && ecrModel.ledgerSyncService.didEverFullySynchronize()
                && ecrModel.partnerSyncService.didEverFullySynchronize()
    }

    companion object {
        /**
         * Log tag for this activity's debug messages.
         */
        const val TAG = "SplashActivity"
    }
}
