/*
 * Runs a multi-page onboarding wizard in a ViewPager whose pages change only through the Next and
 * Back buttons, collecting each page's answers into one JSON object. On the last page, Next posts
 * that JSON to the onboarding put endpoint. While a progress overlay blocks touches, a runner on
 * the model's fiscalization thread refreshes the connection status every two seconds. A 200 reply
 * starts a second runner that polls the onboarding get endpoint until it answers 200; the wizard
 * then may show a backup secret, marks first activation done, pushes config values and opens the
 * splash activity. Failed puts are retried after a 20 second wait, and handler work runs on the
 * fiscalization looper, so view changes go through runOnUiThread or MainThreadExecutor.
 */
package com.torratix.ecr.wizardOnboarding.wizardBase

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.torratix.ecr.Application
import com.torratix.ecr.Device
import com.torratix.ecr.DeviceDataInit
import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.wizardOnboarding.WizardAdapter
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.ecrPki.NetworkConnection
import com.torratix.ecrmodel.utils.MasterKey
import com.google.android.material.textview.MaterialTextView
import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.get
import java.io.IOException
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

open class WizardActivity : AppCompatActivity(), WizardView {

    /**
     * Resolved from Koin on first access under a lock, and this is the instance onCreate hands the
     * activity to.
     */
    val presenter: WizardPresenter by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        get<WizardPresenter>()
    }


    /**
     * Ignores the given presenter; the lazy presenter property above is the only one this class
     * uses.
     */
    override fun setPresenter(presenter: WizardPresenter) {

    }

    /**
     * Set in onCreate from the Application, before any handler work, so the runners and
     * onWizardEnd can use it.
     */
    protected lateinit var ecrModel: Model
    /**
     * Answers from every page. Next calls storeData on the page being left, Back stores nothing,
     * and the whole object is saved and restored across recreation as a string.
     */
    var jsonObjectWizard: JSONObject = JSONObject()

    /**
     * Builds a new presenter on each call; the presenter property does not go through it.
     */
    override fun createPresenter(): WizardPresenter {
        return WizardPresenterImpl()
    }

    override fun getWizardViewPager(): ViewPager = findViewById(R.id.wizard_pager)

    /**
     * Null when the adapter's current fragment is not a BaseWizardFragment; the adapter cast
     * itself throws if the pager holds another adapter type.
     */
    open fun getCurrentFragment(): BaseWizardFragment? {
        return (getWizardViewPager().adapter as WizardAdapter).currentFragment as? BaseWizardFragment
    }

    companion object {
        /**
         * onWizardEnd writes FIRST_ACTIVATION as false into the SHARED_PREFERENCES file once
         * onboarding completes.
         */
        const val SHARED_PREFERENCES = "SHARED_PREFERENCES"
        const val FIRST_ACTIVATION = "FIRST_ACTIVATION"
        const val PARTIAL_ACTIVATION = "PARTIAL_ACTIVATION"
        /**
         * Field of the onboarding get reply that getSecretKey reads.
         */
        const val KEY_BACKUP_SECRET = "backup_secret"

        const val TAG = "WizardActivity"

        /**
         * Bundle keys for the current page index and the JSON answers, written by
         * doOnSaveInstanceState and read back on restore.
         */
        const val EXTRA_WIZARD_ADAPTER_CURRENT_POSITION =
            "com.torratix.ecr.extra.EXTRA_WIZARD_ADAPTER_CURRENT_POSITION"
        const val EXTRA_JSON_OBJECT = "com.torratix.ecr.extra.EXTRA_JSON_OBJECT"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.setView(this)
        ecrModel = (applicationContext as Application).ecrModel
        // The handler must exist before any runnable is posted, so it is created here, before the
        // content view and its button listeners are set up.
        handler = Handler(ecrModel.fiscThread.looper)
        if (Device.isPhone()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // This must come before setContentView, which initContentView calls below; Android rejects
        // window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays, and
        // KEEP_SCREEN_ON stops the screen from sleeping while the wizard is open.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE
        )

        this.supportActionBar?.hide()
        setWindowDecor()

        // Keeps the soft keyboard hidden when the window first gains focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)


        initContentView()
    }

    /**
     * Subclasses can swap the layout, but it must still contain wizard_pager, the two buttons, the
     * title and the loading views that this class looks up by id.
     */
    open fun initContentView() {
        setContentView(R.layout.container_wizard)
        initWizardPager()
    }

    open fun createAdapter(): WizardAdapter = WizardAdapter(supportFragmentManager, this)

    open fun initWizardPager() {
        getWizardViewPager().adapter = createAdapter()

        setTitle()

        // Consuming every touch disables swiping, so pages change only through the buttons below,
        // which keeps validation and storeData on the Next path.
        getWizardViewPager().setOnTouchListener { _, _ -> true }


        // If the current page is invalid or not a BaseWizardFragment, the pager stays where it is;
        // the keyboard is hidden either way.
        findViewById<View>(R.id.button_next).setOnClickListener {
            if (getCurrentFragment()?.areRequiredFieldsValid() == true) {
                onNextButtonAction()
            }
            hideKeyboard(findViewById<ConstraintLayout>(R.id.wizardView))
        }

        // Back neither validates nor stores the page being left. The button is invisible on page
        // 0, so it cannot be clicked there.
        findViewById<View>(R.id.button_back).setOnClickListener {
            getWizardViewPager().setCurrentItem(getWizardViewPager().currentItem - 1)
            // Landing on the first page hides Back again.
            if (getWizardViewPager().currentItem == 0) {
                findViewById<View>(R.id.button_back).visibility = View.INVISIBLE
            }
            setTitle()
            hideKeyboard(findViewById<ConstraintLayout>(R.id.wizardView))
            // Called after the pager has moved and the title is updated, so the page sees itself
            // as current.
            getCurrentFragment()?.onNavigatedTo()

        }
    }

    /**
     * Stores the page's answers before the last-page check, so the final page's data is in the
     * JSON that finishWizard sends.
     */
    open fun onNextButtonAction() {
        getCurrentFragment()?.storeData(jsonObjectWizard)


        // It is the last page when the index equals count minus one, e.g. 4 pages and currentItem
        // 3. If the adapter is not a WizardAdapter, the right side is null and the wizard always
        // advances.
        if (getWizardViewPager().currentItem == (getWizardViewPager().adapter as? WizardAdapter)?.count?.minus(1)) {
            finishWizard(jsonObjectWizard)

            val connectingMessage = getApplicationContext().getString(R.string.connecting_to_server)
            showProgressBar(connectingMessage)
            // Removing before posting leaves only one two-second chain of the status runner, even
            // if this path runs again.
            handler.removeCallbacks(onlineWizardRunner)
            handler.post(onlineWizardRunner)
        } else {
            getWizardViewPager().setCurrentItem(getWizardViewPager().currentItem + 1)
            setTitle()
            getCurrentFragment()?.onNavigatedTo()
        }

        // Shows Back once past page 0. On the last page the index does not change, so this only
        // repeats the current state.
        if (getWizardViewPager().currentItem > 0) {
            findViewById<View>(R.id.button_back).visibility = View.VISIBLE
        }
    }

    /**
     * Bound to the fiscalization thread's looper in onCreate. Every runnable this class posts goes
     * here, so its run method executes off the main thread.
     */
    lateinit var handler: Handler

    /**
     * Reposts itself every 2000 ms before doing its work, so it keeps running until onWizardEnd or
     * onDestroy removes it; each pass checks connectivity and updates the loading text on the main
     * thread.
     */
    open val onlineWizardRunner: Runnable = object : Runnable {
        override fun run() {

            handler.postDelayed(this, 2000)

            MainThreadExecutor().execute {

                // When connected, it shows the connected message and hides the offline status.
                // When offline, it shows the status and the connecting message again.
                if (NetworkConnection.isConnectedToNetwork(applicationContext)) {
                    showFakePercentage()
                    val connected = applicationContext.getString(R.string.connected_to_server)
                    showNewMessage(connected)
                    findViewById<MaterialTextView>(R.id.onlineStatusText)?.visibility = View.GONE
                } else {
                    findViewById<MaterialTextView>(R.id.onlineStatusText)?.visibility = View.VISIBLE
                    val connectingToServer = applicationContext.getString(R.string.connecting_to_server)
                    showNewMessage(connectingToServer)
                }
            }
        }
    }

    /**
     * Empty hook called on each connected pass of the status runner; subclasses can override it.
     */
    open fun showFakePercentage() {
    }

    open fun showNewMessage(message: String) {
        findViewById<MaterialTextView>(R.id.textLoading)?.text = message
    }

    /**
     * When overridden to return true, a backup_secret in the onboarding get reply is shown in a
     * dialog before the wizard ends.
     */
    open fun showSecretKey(): Boolean {
        return false
    }


    /**
     * Also sets FLAG_NOT_TOUCHABLE, so the window ignores touches until removeProgressBar clears
     * it. It touches views directly, so it must be called on the main thread.
     */
    open fun showProgressBar(text: String) {
        findViewById<View>(R.id.loadingProgressBar)?.visibility = View.VISIBLE
        findViewById<MaterialTextView>(R.id.textLoading).text = text
        // block user input while loading
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }


    /**
     * Runs through MainThreadExecutor, so background callbacks can call it directly.
     */
    open fun removeProgressBar() = MainThreadExecutor().execute {
        findViewById<View>(R.id.loadingProgressBar)?.visibility = View.GONE
        findViewById<MaterialTextView>(R.id.onlineStatusText)?.visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }


    /**
     * Upper-cased with Locale.ROOT, so the title does not change with the device language.
     */
    protected open fun setTitle() {
        findViewById<MaterialTextView>(R.id.wizard_title).text =
            (getWizardViewPager().adapter as WizardAdapter).getPageTitle(getWizardViewPager().currentItem).toString()
                .toUpperCase(Locale.ROOT)
    }

    override fun onBackPressed() {
        // Do nothing. Back is blocked.
    }


    override fun onResume() {
        super.onResume()
        // Resyncs Back's visibility with the current page, e.g. after being restored on a later
        // page.
        hideBackButton()
        // On non-phones, the immersive flags are checked 100 ms after resume and reapplied if the
        // system changed them. The delay runs on the handler thread, and the view work is sent
        // back to the UI thread.
        if (!Device.isPhone()) {
            handler.postDelayed({
                runOnUiThread {
                    if (window != null && window.decorView.systemUiVisibility != wizardSystemVisibility) {
                        setWindowDecor()
                    }
                }
            }, 100)
        }
    }

    /**
     * Removing the status runner stops its two-second reposting once the activity is gone.
     */
    override fun onDestroy() {
        handler.removeCallbacks(onlineWizardRunner)
        super.onDestroy()
    }

    protected open fun hideBackButton() {
        findViewById<View>(R.id.button_back).visibility =
            if (getWizardViewPager().currentItem > 0) View.VISIBLE else View.INVISIBLE
    }

    /**
     * When offline, it drops the overlay and shows a device-offline snack without retrying. When
     * online, it posts the JSON and, on 200, starts syncRunner. Non-200 replies and transport
     * failures show an error and go through onOnboardingFailed, which waits and calls this again,
     * so the post repeats until it succeeds or the device is found offline.
     */
    open fun finishWizard(jsonObject: JSONObject) {

        if (NetworkConnection.isConnectedToNetwork(applicationContext)) {

            val ecrModel = (applicationContext as Application).ecrModel

            Log.d(TAG, "onboarding payload $jsonObject")
            // The payload is the whole collected JSON, serialized again on each attempt.
            ecrModel.apiManager.postJson(APIEndpoints.onboardingPut(), jsonObject.toString(), object : Callback {
                override fun onResponse(call: Call, res: Response) {
                    try {
                        // Any status other than 200, including other 2xx codes, counts as failure.
                        if (res.code != 200) {
                            Log.e(TAG, "Error response from onboarding endpoint: " + res.code)
                            runOnUiThread {
                                Snack.build(this@WizardActivity)
                                    .setText(this@WizardActivity.getString(R.string.wizard_onboarding_error))
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .show()
                            }
                            Log.d(TAG, "onboarding put failed - code  " + res.code)

                            // Called on the callback's thread, which it then holds for the 20
                            // second wait before resending.
                            onOnboardingFailed()
                            return
                        }

                        Log.d(TAG, "onboarding put 200")

                        // Success hands over to syncRunner, which polls until the get endpoint
                        // answers 200.
                        startRunner()

                    } finally {
                        // Runs on both the early return and the success path, closing the body's
                        // source.
                        res.body?.source()?.close()
                    }
                }


                // Unlike the non-200 path, this also removes the progress overlay before the
                // retry, so the screen is touchable during the wait.
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        removeProgressBar()
                        Snack.build(this@WizardActivity)
                            .setText(this@WizardActivity.getString(R.string.wizard_onboarding_error))
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .show()
                    }
                    Log.e(TAG, "Failed to request onboarding endpoint: $e")

                    onOnboardingFailed()
                }
            })
        } else {
            removeProgressBar()
            runOnUiThread {
                Snack.build(this)
                    .setText(this.getString(R.string.device_offline))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
        }
    }


    // waits and then sends the onboarding data again
    open fun onOnboardingFailed() {

        Log.d(TAG, "Onboarding failed, retry again ")

        // Sleeps on whatever thread calls it, which in this class is a network callback thread,
        // holding that thread for the full 20 seconds before the resend.
        Thread.sleep(20000)

        // Resends the current jsonObjectWizard rather than a passed-in object.
        finishWizard(jsonObjectWizard)
    }


    /**
     * Immersive-sticky full screen with hidden navigation. setWindowDecor applies it, and onResume
     * compares the decor's current flags against it.
     */
    private val wizardSystemVisibility =
        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)


    /**
     * True from startRunner until stopRunner. syncRunner checks it on each run, so stopRunner ends
     * polling without removing queued posts.
     */
    var isStarted = false
        private set
    /**
     * Polls the onboarding get endpoint. Non-200 replies repost after syncDelayMillis, a 200 reply
     * ends the wizard, and parse or transport errors stop it with an error.
     */
    private val syncRunner: Runnable = object : Runnable {

        override fun run() {
            if (!isStarted) {
                return
            }

            val ecrModel = (applicationContext as Application).ecrModel
            // Kept so the Callback object below, where this refers to the callback, can repost the
            // runner.
            val syncRunner = this
            ecrModel.apiManager.get(APIEndpoints.onboardingGet(), object : Callback {

                override fun onResponse(call: Call, res: Response) {
                    try {
                        if (res.code != 200) {
                            // isStarted stays true, so the reposted run goes ahead.
                            handler.postDelayed(syncRunner, syncDelayMillis)
                            Log.d(TAG, "onboarding get - retry again")
                            Log.e(TAG, "Error response from onboarding/get endpoint: " + res.code)
                            return
                        }
                        Log.d(TAG, "onboarding get 200")

                        // A missing body becomes the text null, which is not a JSON object, so it
                        // ends in the JSONException branch.
                        val obj = res.body?.string()
                        val jsonObj = JSONObject(obj.toString())

                        val secretKey = getSecretKey(jsonObj)

                        // The certificate is reset here and again in onWizardEnd.
                        ecrModel.fiscalizationService.resetCertificate()
                        // Stopped before the dialog or wizard end, so any queued run returns at
                        // the isStarted check.
                        stopRunner()
                        // A secret is shown only when showSecretKey is true and the reply has one,
                        // and the wizard then ends after OK; otherwise it ends right away.
                        // releaseLicense is false on every path, so afterAllSynced is skipped.
                        if (showSecretKey()) {
                            if (secretKey != null) {
                                showSecretDialog(secretKey) {
                                    onWizardEnd(releaseLicense = false)
                                }
                            } else {
                                onWizardEnd(releaseLicense = false)
                            }
                        } else {
                            onWizardEnd(releaseLicense = false)
                        }
                    } catch (e: JSONException) {
                        Log.e(TAG, "Can't parse the response: $e")
                        stopRunner()
                        runOnUiThread {
                            removeProgressBar()
                            Snack.build(this@WizardActivity)
                                .setText(getString(R.string.wizard_onboarding_error))
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .show()
                        }
                    } catch (e: IOException) {
                        // A read failure shows the error but, unlike the JSON case, neither calls
                        // stopRunner nor reposts.
                        Log.e(TAG, "Can't read the response: $e")
                        runOnUiThread {
                            removeProgressBar()
                            Snack.build(this@WizardActivity)
                                .setText(getString(R.string.wizard_onboarding_error))
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .show()
                        }
                    } finally {
                        // Closes the body on every path, including the early retry return.
                        res.body?.close()
                    }
                }

                // Stops polling, then resends the onboarding put after the 20 second wait; the
                // progress overlay is removed only after that resend call returns.
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Failed to request onboarding status: $e")

                    stopRunner()
                    onOnboardingFailed()
                    removeProgressBar()
                }
            })
        }
    }

    /**
     * Delay before the next poll after a non-200 reply. The first poll is posted without delay by
     * startRunner.
     */
    var syncDelayMillis: Long = 2000

    /**
     * A call while already running returns without posting a second chain.
     */
    fun startRunner() {
        if (isStarted) {
            return
        }
        isStarted = true
        handler.post(syncRunner)
    }

    /**
     * Only clears the flag; a run already queued sees it and returns.
     */
    fun stopRunner() {
        isStarted = false
    }


    /**
     * JSONObject.getString throws when the key is absent, and that becomes null here; a non-string
     * value such as a number comes back as its text.
     */
    open fun getSecretKey(responseJsonObj: JSONObject): String? {
        return try {
            responseJsonObj.getString(KEY_BACKUP_SECRET)
        } catch (e: JSONException) {
            Log.w(TAG, "Backup secret is not present in the response.")
            null
        }
    }

    /**
     * Built and shown on the UI thread because callers are network callbacks. It is not
     * cancelable, so only OK closes it and then runs onDismiss.
     */
    protected fun showSecretDialog(secret: String, onDismiss: () -> Unit) {
        runOnUiThread {
            AlertDialog.Builder(this@WizardActivity, R.style.ECRAlertDialogs)
                .setTitle(R.string.company_backup_secret_dialog_title)
                .setMessage(secret)
                .setCancelable(false)
                .setIcon(resources.getDrawable(R.drawable.ic_warning, null))
                .setPositiveButton(R.string.button_ok) { di, _ ->
                    di.dismiss()
                    onDismiss()
                }
                .show()
        }
    }


    /**
     * The default releaseLicense is true, but syncRunner always passes false.
     */
    open fun onWizardEnd(releaseLicense: Boolean = true) {


        ecrModel.fiscalizationService.resetCertificate()
        // Everything below runs in the completion given to forceAndAwaitInboundSync, so the wizard
        // stays open until that completion runs.
        ecrModel.forceAndAwaitInboundSync {
            handler.removeCallbacks(onlineWizardRunner)
            // Clears FIRST_ACTIVATION with apply, which writes asynchronously, before the splash
            // activity is started.
            getApplicationContext().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(FIRST_ACTIVATION, false).apply()

            saveInitialDataToConfig()

            val intent = Intent(this@WizardActivity, (getApplicationContext() as Application).viewRegistry.splashActivity)
            // With releaseLicense, starting the splash activity waits for afterAllSynced, and its
            // success flag is ignored.
            if (releaseLicense) {
                afterAllSynced {
                    callIntent(intent)

                    Log.d("inbound", "all synced lice released " + Date())
                    finish()
                }
            } else {
                Log.d("inbound", "all synced " + Date())

                callIntent(intent)
                finish()
            }

        }


    }

    /**
     * Removes the overlay before starting the next activity; removeProgressBar posts its view work
     * to the main thread.
     */
    internal fun callIntent(intent: Intent) {
        removeProgressBar()
        startActivity(intent)
    }

    /**
     * Queues config writes on the handler and starts DeviceDataInit. Each write runnable reposts
     * itself 10 seconds after an error until the setValues callback reports none.
     */
    private fun saveInitialDataToConfig() {
        val submitPubkeyRunner = object : Runnable {
            override fun run() {
                ecrModel.configService.config.general.setValues(mapOf("masterKeyPublic" to MasterKey.getPublicKeyBase64())) { e ->
                    e?.also { handler.postDelayed(this, 10000) }
                }
            }
        }
        val submitVersionName = object : Runnable {
            override fun run() {
                ecrModel.configService.config.device.setValues(mapOf("appVersion" to ecrModel.versionName)) { e ->
                    e?.also { handler.postDelayed(this, 10000) }
                }
            }
        }

        if (ecrModel.configService.config.general.getMasterKeyPublic() == null) {
            // Posts only when no public key is stored. The outer post just queues the inner one,
            // so the submit runs one queue pass later.
            handler.post { handler.post(submitPubkeyRunner) }
        }

        val ver = ecrModel.configService.config.device.appVersion
        // A stored version that differs is replaced, e.g. stored 1.2 while 1.3 is running; null
        // and empty values also trigger it.
        if (ver == null || ver.isEmpty() || ver != ecrModel.versionName) {
            handler.post { handler.post(submitVersionName) }
        }

        // The DeviceDataInit instance is not kept, and the device model name is upper-cased with
        // the default locale.
        DeviceDataInit(ecrModel, android.os.Build.MODEL.toUpperCase(Locale.getDefault()), applicationContext, handler)
    }


    /**
     * By default it reports success at once; onWizardEnd waits on it only when releaseLicense is
     * true.
     */
    open fun afterAllSynced(completion: (success: Boolean) -> Unit) {
        completion(true)
    }


    /**
     * Uses the focused view's window token and does nothing when no view has focus.
     */
    fun hideKeyboard() {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocus = currentFocus
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(
                currentFocus
                    .windowToken, 0
            )
        }
    }

    /**
     * A null view is a no-op.
     */
    fun hideKeyboard(view: View?) {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        view?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /**
     * State is written before super here and read before super on restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        doOnSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        doOnRestoreInstanceState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    protected open fun doOnSaveInstanceState(outState: Bundle) {
        outState.putInt(EXTRA_WIZARD_ADAPTER_CURRENT_POSITION, getWizardViewPager().currentItem)
        outState.putString(EXTRA_JSON_OBJECT, jsonObjectWizard.toString())
    }

    /**
     * The page index defaults to 0 when absent, and a stored JSON string that fails to parse
     * throws JSONException. Title and onNavigatedTo follow so the UI matches the restored page.
     */
    protected open fun doOnRestoreInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.run {
            getWizardViewPager().currentItem = getInt(EXTRA_WIZARD_ADAPTER_CURRENT_POSITION)
        }
        savedInstanceState?.getString(EXTRA_JSON_OBJECT)?.also {
            jsonObjectWizard = JSONObject(it)
        }
        setTitle()
        getCurrentFragment()?.onNavigatedTo()
    }

    /**
     * Reapplies the flags whenever the system reports the fullscreen flag cleared, e.g. when the
     * user swipes the system bars into view.
     */
    private fun setWindowDecor() {
        window.decorView.apply {
            systemUiVisibility = wizardSystemVisibility
            setOnSystemUiVisibilityChangeListener { visibility ->
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    setSystemUiVisibility(wizardSystemVisibility)
                }
            }
        }
    }
}

/**
 * Throws if the fragment's activity is null or not a WizardActivity, so call it only while
 * attached to one.
 */
fun Fragment.wizardActivity() = activity as WizardActivity
