/*
 * Runs the onboarding wizard as pages in a non-scrollable pager, saving each page into the shared
 * wizard JSON as the user moves forward. On the last page, or through startMigration, the selected
 * license goes to the presenter, and its callback posts the online wizard runner on the UI thread.
 * During syncing, a full-screen overlay blocks touch and shows one combined percentage. The sum
 * comes from six local-broadcast receivers, each worth up to REALMS_PART points, plus a fake
 * counter that creeps upward until the first real broadcast arrives. Presenter error callbacks
 * hide the overlay and show an error snack.
 */
package com.torratix.ecr.cro.wizardOnBoarding.wizardBase

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.viewpager.widget.ViewPager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.CompanyDataResponse
import com.torratix.ecr.cro.wizardOnBoarding.CompanyAddressFragmentCro
import com.torratix.ecr.cro.wizardOnBoarding.CompanyTypeFragmentCro
import com.torratix.ecr.cro.wizardOnBoarding.WizardAdapterCro
import com.torratix.ecr.cro.wizardOnBoarding.loginOnboarding.LoginOnboardingView
import com.torratix.ecr.settingwizard.settingWizardDialog.NonScrollableViewPager
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.wizardOnboarding.WizardAdapter
import com.torratix.ecr.wizardOnboarding.wizardBase.BaseWizardFragment
import com.torratix.ecr.wizardOnboarding.wizardBase.WizardActivity
import com.torratix.ecr.wizardOnboarding.wizardBase.WizardPresenter
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.license.LicenseEntityCro
import com.google.android.material.textview.MaterialTextView
import org.koin.android.ext.android.inject
import java.util.Date

class WizardActivityCro : WizardActivity(), WizardViewCro {

    /**
     * Set up by onCreate through setView before any other presenter call, so presenter callbacks
     * into this view find it attached.
     */
    private val presenterCro: WizardPresenterCro by inject()
    companion object {
        const val KEY_TOKEN = "KEY_TOKEN"
        const val TAG = "WizardActivityCro"
        // One sixth of 100, because six sync streams share the bar. All six at their full share
        // give about 100.0.
        const val REALMS_PART = 16.6666667
        const val LICENSE_ID = "LICENSE_ID"
    }

    /**
     * Starts at 8, so the first call to showFakePercentage raises it to 9 and the second to 10,
     * which takes the first fake step; after that a step happens on every tenth call.
     */
    private var callCount = 8
    /**
     * Whole-number fake progress, capped at 95. It stays in the real total after real broadcasts
     * stop it from growing.
     */
    private var fakePercentage = 0

    /**
     * Turned off by the first matching progress broadcast, which freezes fakePercentage at its
     * current value.
     */
    var useFakePercentage = true
    /**
     * Each sync stream's share of the bar, from 0 up to about REALMS_PART, computed by
     * bytesToPercentage.
     */
    var percentageMessages = 0.0
    var percentageWarehouse = 0.0
    var percentageConfig = 0.0
    var percentageLedger = 0.0
    var percentageCatalog = 0.0
    var percentagePartners = 0.0

    /**
     * Running sums of the progress increments received for each stream; broadcasts add to them and
     * nothing here resets them.
     */
    var currentProgressMessages = 0.0
    var currentProgressWarehouse = 0.0
    var currentProgressConfig = 0.0
    var currentProgressLedger = 0.0
    var currentProgressCatalog = 0.0
    var currentProgressPartners = 0.0

    var selectedLicense: LicenseEntityCro? = null
    var resultId : String = ""
    var companyData: CompanyDataResponse? = null
    var licenceMigrationStarted = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenterCro.setView(this)
        presenterCro.onViewCreated()
        // The login step disables Next in onNextButtonAction; this observer turns it back on only
        // when the presenter emits true.
        presenterCro.observeNavigationChange().observe(this) {
            if(it)
                findViewById<View>(R.id.button_next).isEnabled = true
        }
        // Set when the wizard is opened after a logout, so the reason is shown once on top of the
        // first page.
        intent?.getStringExtra("com.torratix.ecr.LOGOUT_MESSAGE")?.let {
            showLogoutMessage(it)
        }
    }

    private fun showLogoutMessage(message: String) {
        AlertDialog.Builder(this, R.style.ECRAlertDialogs).setMessage(message)
                .setPositiveButton(R.string.button_ok) { _, _ -> }
                .setIcon(android.R.drawable.ic_dialog_alert).show()
    }

    override fun createAdapter() = WizardAdapterCro(supportFragmentManager, this)

    override fun createPresenter(): WizardPresenter = WizardPresenterCroImpl()

    override fun getWizardViewPager(): ViewPager = findViewById<NonScrollableViewPager>(R.id.wizard_pager_cro)

    /**
     * The adapter cast is unchecked. A page that is not a BaseWizardFragment gives null, so
     * callers use safe calls on the result.
     */
    override fun getCurrentFragment(): BaseWizardFragment? {
        val currentFragment = (getWizardViewPager().adapter as WizardAdapterCro).currentFragment
        return if (currentFragment is BaseWizardFragment)
            currentFragment
        else
            null
    }

    /**
     * Advances the fake value by one per ten calls until it reaches 95. From then on, every call
     * sets the status text to the finalizing message.
     */
    override fun showFakePercentage() {
        callCount++
        if(useFakePercentage && callCount % 10 == 0) {
            if (fakePercentage < 95) {
                fakePercentage += 1
                Log.d("WizardActivity", "fakePercentage showing $fakePercentage")
                findViewById<View?>(R.id.loadingProgressBar)
                    ?.findViewById<ProgressBar>(R.id.syncProgressPercentage)?.progress = fakePercentage

                findViewById<View?>(R.id.loadingProgressBar)
                    ?.findViewById<MaterialTextView>(R.id.percentageNumber)?.text = "$fakePercentage %"
            }
        }
        // Checked outside the throttled branch, so once the cap is reached the finalizing text is
        // reapplied on every call.
        if(fakePercentage >= 95){
            fakePercentage = 95
            findViewById<View?>(R.id.loadingProgressBar)
                ?.findViewById<MaterialTextView>(R.id.textSyncProgress)?.text = getString(R.string.sync_progress_finalizing)
        }
    }

    /**
     * Every call registers six new receivers, and all of them write to the same
     * syncProgressPercentage bar.
     */
    override fun showProgressBar(text: String) {
        findViewById<View?>(R.id.loadingProgressBar)?.isVisible = true
        findViewById<View?>(R.id.loadingProgressBar)
            ?.findViewById<MaterialTextView>(R.id.textLoading)?.text = text
        findViewById<View?>(R.id.loadingProgressBar)
                ?.findViewById<MaterialTextView>(R.id.textSyncProgress)?.text =
                    getString(R.string.msg_sync_dont_stop)
        // Blocks all touch input to the window so the wizard cannot be used while syncing; nothing
        // in this method clears the flag.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)


        showRealmProgress(
            action = "com.torratix.ecrmodel.ACTION_LEDGER_PROGRESS",
            category = "com.torratix.ecrmodel.LEDGER_SYNC_SERVICE",
            extraProgress = "com.torratix.ecrmodel.EXTRA_ACTION_LEDGER_PROGRESS",
            extraProgressInitial = "com.torratix.ecrmodel.EXTRA_ACTION_LEDGER_INITIAL_PROG",
            progressBarView = findViewById<View?>(R.id.loadingProgressBar)?.findViewById(R.id.syncProgressPercentage)
        )

        showRealmProgress(
            action = "com.torratix.ecrmodel.ACTION_PARTNER_PROGRESS",
            category = "com.torratix.ecrmodel.PARTNER_SYNC_SERVICE",
            extraProgress = "com.torratix.ecrmodel.EXTRA_ACTION_PARTNER_PROGRESS",
            extraProgressInitial = "com.torratix.ecrmodel.EXTRA_ACTION_PARTNER_INITIAL_PROG",
            progressBarView = findViewById<View?>(R.id.loadingProgressBar)?.findViewById(R.id.syncProgressPercentage)
        )

        showRealmProgress(
            action = "com.torratix.ecrmodel.ACTION_CATALOG_PROGRESS",
            category = "com.torratix.ecrmodel.CATALOG_SYNC_SERVICE",
            extraProgress = "com.torratix.ecrmodel.EXTRA_CATALOG_PROGRESS",
            extraProgressInitial = "com.torratix.ecrmodel.EXTRA_CATALOG_PROGRESS_INITIAL",
            progressBarView = findViewById<View?>(R.id.loadingProgressBar)?.findViewById(R.id.syncProgressPercentage)
        )

        showRealmProgress(
            action = "com.torratix.ecrmodel.ACTION_CONFIG_PROGRESS",
            category = "com.torratix.ecrmodel.CONFIG_SYNC_SERVICE",
            extraProgress = "com.torratix.ecrmodel.EXTRA_CONFIG_PROGRESS",
            extraProgressInitial = "com.torratix.ecrmodel.EXTRA_CONFIG_PROGRESS_INITIAL",
            progressBarView = findViewById<View?>(R.id.loadingProgressBar)?.findViewById(R.id.syncProgressPercentage)
        )

        showRealmProgress(
            action = "com.torratix.ecrmodel.ACTION_WAREHOUSE_PROGRESS",
            category = "com.torratix.ecrmodel.WAREHOUSE_SYNC_SERVICE",
            extraProgress = "com.torratix.ecrmodel.EXTRA_WAREHOUSE_PROGRESS",
            extraProgressInitial = "com.torratix.ecrmodel.EXTRA_WAREHOUSE_PROGRESS_INITIAL",
            progressBarView = findViewById<View?>(R.id.loadingProgressBar)?.findViewById(R.id.syncProgressPercentage)
        )

        showRealmProgress(
            action = "com.torratix.ecrmodel.ACTION_MESSAGE_PROGRESS",
            category = "com.torratix.ecrmodel.MESSAGE_SYNC_SERVICE",
            extraProgress = "com.torratix.ecrmodel.EXTRA_MESSAGE_PROGRESS",
            extraProgressInitial = "com.torratix.ecrmodel.EXTRA_MESSAGE_PROGRESS_INITIAL",
            progressBarView = findViewById<View?>(R.id.loadingProgressBar)?.findViewById(R.id.syncProgressPercentage)
        )


    }

    /**
     * Registers a receiver that matches only broadcasts with this action and category, adds each
     * increment to that stream's running sum, and redraws the bar with the sum of all six shares.
     */
    private fun showRealmProgress(action: String, category: String, extraProgress: String,
                                  extraProgressInitial: String, progressBarView: ProgressBar?){
        val localBroadcastManager =
            LocalBroadcastManager.getInstance(ecrModel.applicationContext)
        val actionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                // Runs for every delivered broadcast, before the action check and before the
                // zero-initial early return.
                findViewById<View?>(R.id.loadingProgressBar)
                    ?.findViewById<MaterialTextView>(R.id.textLoading)?.text =
                    getString(R.string.sync_in_progress)

                if (intent.action == action) {
                    useFakePercentage = false
                    var progress = 0.0
                    // Missing extras or a missing key give 0.0, so the increment adds nothing.
                    val extraBundleProgress = intent.extras?.getDouble(extraProgress, progress) ?: 0.0
                    val extraBundleInitialProgress =
                        intent.extras?.getDouble(extraProgressInitial, progress) ?:0.0

                    // An initial amount of zero or less would divide by zero in bytesToPercentage,
                    // so that broadcast changes no share. useFakePercentage has already been
                    // cleared by this point.
                    if (extraBundleInitialProgress <= 0)
                        return
                    when(action){

                        "com.torratix.ecrmodel.ACTION_PARTNER_PROGRESS" ->{
                            currentProgressPartners += extraBundleProgress
                            percentagePartners = bytesToPercentage(currentProgressPartners, extraBundleInitialProgress)
                        }

                        "com.torratix.ecrmodel.ACTION_MESSAGE_PROGRESS" ->{
                            currentProgressMessages += extraBundleProgress
                            // Message progress is doubled before conversion, so this stream
                            // reaches its full share at half the initial amount; for example, 250
                            // of 1000 gives 500/1000 × 16.67 ≈ 8.33.
                            percentageMessages = bytesToPercentage(currentProgressMessages * 2, extraBundleInitialProgress)

                        }

                        "com.torratix.ecrmodel.ACTION_WAREHOUSE_PROGRESS" ->{
                            currentProgressWarehouse += extraBundleProgress
                            percentageWarehouse = bytesToPercentage(currentProgressWarehouse, extraBundleInitialProgress)
                        }

                        "com.torratix.ecrmodel.ACTION_CONFIG_PROGRESS" ->{
                            currentProgressConfig += extraBundleProgress
                            percentageConfig = bytesToPercentage(currentProgressConfig, extraBundleInitialProgress)
                        }

                        "com.torratix.ecrmodel.ACTION_LEDGER_PROGRESS" ->{
                            currentProgressLedger += extraBundleProgress
                            percentageLedger = bytesToPercentage(currentProgressLedger, extraBundleInitialProgress)
                        }

                        "com.torratix.ecrmodel.ACTION_CATALOG_PROGRESS" ->{
                            currentProgressCatalog += extraBundleProgress
                            percentageCatalog = bytesToPercentage(currentProgressCatalog, extraBundleInitialProgress)
                        }
                    }

                    // The fake value is still part of the sum. For example, fake 10 plus five
                    // streams at full share (about 83.3) gives about 93.3.
                    var total = percentageCatalog + percentageConfig + percentageLedger +
                            percentageMessages + percentageWarehouse + percentagePartners + fakePercentage
                    // Clamped because the doubled message share and the fake value can push the
                    // sum past 100. toInt then truncates, so 99.9 shows as 99.
                    if(total > 100)
                        total = 100.0
                    val ttc = total.toInt()
                    progressBarView?.progress = ttc
                    findViewById<View?>(R.id.loadingProgressBar)
                        ?.findViewById<MaterialTextView>(R.id.percentageNumber)?.text = "$ttc %"

                }
            }
        }
        val ifilter = IntentFilter().apply {
            addAction(action)
            addCategory(category)
        }
        // The local broadcast manager comes from the model's application context, so broadcasts
        // sent through that same manager reach this receiver.
        localBroadcastManager.registerReceiver(actionReceiver, ifilter)
    }

    /**
     * Submits the license with the flag set to true. Only after the presenter calls back does it
     * end the wizard, hide both navigation buttons, show the overlay and post the runner, all on
     * the UI thread.
     */
    fun startMigration(license: LicenseEntityCro) {
        Log.d("inbound", "start migration ${Date()}")
        presenterCro.updateLicense(license, true) {
            runOnUiThread {
                onWizardEnd(true)
                findViewById<View?>(R.id.button_next)?.visibility = View.GONE
                findViewById<View?>(R.id.button_back)?.visibility = View.GONE
                showProgressBar(applicationContext.getString(R.string.connecting_to_server))
                handler.post(onlineWizardRunner)
            }
        }
    }

    override fun showNewMessage(message: String) {
        findViewById<View?>(R.id.loadingProgressBar)
                ?.findViewById<MaterialTextView>(R.id.textLoading)?.text = message
    }

    /**
     * On the login page, Next is disabled until the presenter's navigation LiveData emits true. If
     * authentication is needed, the base step runs only after it succeeds, and the method returns
     * without storing data or changing page.
     */
    override fun onNextButtonAction() {
        val currentF = getCurrentFragment()
        if (currentF is LoginOnboardingView){
            presenterCro.onNavigationStarted()
            findViewById<View>(R.id.button_next).isEnabled = false

            if(currentF.shouldAuth()){
                currentF.doAuthentication { isSuccess ->
                    if(isSuccess){  super.onNextButtonAction() }
                }
                return
            }

        }


        // Saves the current page into the shared JSON before the page changes or the wizard
        // finishes, so the final JSON includes the last page.
        getCurrentFragment()?.storeData(jsonObjectWizard)
        val current = getWizardViewPager().currentItem

        // True only on the last page. If the adapter is not a WizardAdapter, the comparison with
        // null is false and the pager moves forward instead.
        if (current == (getWizardViewPager().adapter as? WizardAdapter)?.count?.minus(1)) {
            showProgressBar(applicationContext.getString(R.string.connecting_to_server))
            // With no selected license, the overlay appears but nothing is submitted.
            selectedLicense?.let { license ->
                presenterCro.updateLicense(license) {
                    runOnUiThread {
                        Log.d("tag","jsonObjectWizard $jsonObjectWizard")
                        finishWizard(jsonObjectWizard)
                        // Removing the runner before posting it keeps a runner that is already
                        // queued from running twice.
                        handler.removeCallbacks(onlineWizardRunner)
                        handler.post(onlineWizardRunner)
                    }
                }
            }
        }
        else {
            getWizardViewPager().currentItem += 1
            val f = getCurrentFragment()
            // These two pages need a hook on arrival; other pages only get the title update.
            if (f is CompanyAddressFragmentCro) {
                f.onNavigatedTo()
            } else if (f is CompanyTypeFragmentCro) {
                f.onNavigatedTo()
            }

            setTitle()
        }
        // Back is shown once the pager is past the first page; this method never hides it again.
        if(getWizardViewPager().currentItem > 0){
            findViewById<View?>(R.id.button_back)?.visibility = View.VISIBLE
        }
    }


    /**
     * Sets the VAT-payer flag, hands the completion to releaseLicense together with resultId, and
     * then stores the license id without waiting for that completion.
     */
    override fun afterAllSynced(completion: (Boolean) -> Unit) {
        presenterCro.setVatPayer()
        presenterCro.releaseLicense(selectedLicense ,resultId, completion)
        saveLicenseData(selectedLicense?.id)
    }

    /**
     * Writes asynchronously through apply. A null id removes the LICENSE_ID key from the
     * preferences, because putString with null works as a remove.
     */
    private fun saveLicenseData(licenseId: String?){
        val sharedPref =
            applicationContext.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString(LICENSE_ID, licenseId)
        editor.apply()

    }

    override fun error500() {
        removeProgressBar()
        val titleText = resources.getString(R.string.error_500)
        showErrorSnack(titleText)
    }

    override fun errorParsingLicense() {
        removeProgressBar()
        val titleText = resources.getString(R.string.error_parsing_licences)
        showErrorSnack(titleText)
    }

    override fun licenseUnavailable() {
        removeProgressBar()
        val titleText = resources.getString(R.string.license_unavailable)
        showErrorSnack(titleText)
    }

    /**
     * Clears the selected license only when isMigration is exactly true. False or null keep it, so
     * the user can submit it again.
     */
    override fun errorSubmittingLicense(isMigration: Boolean?) {
        if(isMigration == true)
            selectedLicense = null
        removeProgressBar()
        val titleText = resources.getString(R.string.error_submitting_licence)
        showErrorSnack(titleText)

    }

    override val model: Model
        get() = ecrModel

    /**
     * Resets the migration flag, then shows the snack on the UI thread so presenter callbacks can
     * call this from any thread.
     */
    private fun showErrorSnack(text: String){
        licenceMigrationStarted = false
        this.runOnUiThread {
            Snack.build(
                    baseContext,
                    window
            ).setText(text).setBackgroundColor(Snack.COLOR_ERROR).show()
        }
    }


    /**
     * Appends "-E" to the application's versionCode. It gives "null-E" when the application is not
     * the ecr Application type.
     */
    fun getVersionNameWithFlavor(): String{
        val versionName = (application as? com.torratix.ecr.Application)?.versionCode
        return "$versionName-E"

    }

    /**
     * Converts a running amount into that stream's share of REALMS_PART; for example, 500 of 1000
     * gives 0.5 × 16.67 ≈ 8.33. startBytes must be positive, which the receiver checks first.
     */
    fun bytesToPercentage(currentBytes: Double, startBytes: Double): Double {
        return currentBytes / startBytes * REALMS_PART
    }
}
