/*
 * Shows a wizard step that lists the tenant's licences, lets the user assign one or start its
 * migration, and puts a licence to sleep, wakes it up or renews it after a confirm dialog. The
 * presenter is created in onCreateView together with a main-thread Handler and reports back
 * through the view methods here, such as loadLicenses, showLoading and the error snacks. From
 * onViewCreated a self-reposting runnable reloads the data every three minutes. It stops when a
 * licence is confirmed or the fragment is destroyed. The chosen licence and the company data are
 * kept on the hosting WizardActivityCro, and areRequiredFieldsValid reads the chosen licence from
 * there.
 */
package com.torratix.ecr.cro.wizardOnBoarding.licensesOnboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torratix.ecr.MainActivity
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.CompanyDataResponse
import com.torratix.ecr.cro.screenMarketplace.licenses.LicenseAdapter
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardActivityCro
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.wizardOnboarding.wizardBase.BaseWizardFragment
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.license.LicenseEntityCro
import com.torratix.ecrmodel.entity.license.MigrationState

import org.json.JSONObject

import kotlin.system.exitProcess

class LicensesOnboardingFragmentCro : BaseWizardFragment(), LicensesOnboardingViewCro {

    /**
     * Assigns the field as well as returning the presenter, so every later call in this fragment
     * reaches the same instance.
     */
    override fun createPresenter(): LicensesOnboardingPresenterCro {
        presenter = LicensesOnboardingPresenterCroImpl(this)

        return presenter
    }

    /**
     * Every presenter call here needs this to be set first, through createPresenter or
     * setPresenter, or it throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: LicensesOnboardingPresenterCro

    override fun setPresenter(presenter: LicensesOnboardingPresenterCro) {
        this.presenter = presenter
    }

    override fun getModel(): Model {
        return ecrModel
    }

    /**
     * Becomes true only after a confirm in updateLicense stores a licence on the activity; it is
     * false when the host is not a WizardActivityCro.
     */
    override fun areRequiredFieldsValid(): Boolean {
        return (activity as? WizardActivityCro)?.selectedLicense != null
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The handler is assigned only in this branch, next to the presenter, and the refresh
        // runner needs it.
        if (!this::presenter.isInitialized) {
            handler = Handler(Looper.getMainLooper())
            createPresenter()
        }
        return inflater.inflate(R.layout.fragment_licences, container, false)
    }

    lateinit var handler: Handler
    /**
     * Stops onViewCreated from queuing a second polling chain when the view is created again.
     */
    var isLicenseRefreshStarted = false

    private fun startLicenseRefreshRunner() {
        Log.d("TAG", "licence runner started $isLicenseRefreshStarted")
        if (isLicenseRefreshStarted) return
        isLicenseRefreshStarted = true
        handler.post(loadLicenceRunner)
    }

    /**
     * removeCallbacks drops only pending posts of this exact Runnable, and the lazy delegate keeps
     * it a single instance.
     */
    private fun stopLicenceRefreshRunner() {
        handler.removeCallbacks(loadLicenceRunner)
        isLicenseRefreshStarted = false
    }


    // Reloads the licence data every three minutes while the tenant is known
    private val loadLicenceRunner by lazy {
        object : Runnable {
            override fun run() {
                // Reposts itself before loading, 3 * 60 * 1000 = 180000 ms ahead, so the polling
                // goes on even on runs that skip the load.
                handler.postDelayed(this, 3 * 60 * 1000)
                MainThreadExecutor().execute {
                    Log.d("TAG", "load licence data")
                    // While the tenant id is empty the load is skipped but the chain keeps
                    // running.
                    if (presenter.getTenantId().isNotEmpty()) {
                        presenter.loadData()
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        startLicenseRefreshRunner()

        requireView().findViewById<Button>(R.id.exitButton)?.apply {
            // Visible only when activeStatus is exactly true; both null and false hide the button.
            visibility = if (ecrModel.configService.config.licence.activeStatus != null && ecrModel.configService.config.licence.activeStatus!!) View.VISIBLE else View.GONE
        }

        requireView().findViewById<Button>(R.id.refreshLicenses)?.apply {
            setOnClickListener {
                presenter.loadData()
            }
        }

        requireView().findViewById<Button>(R.id.exitButton)?.apply {
            setOnClickListener {
                // finishAffinity closes this task's activity stack, and exitProcess(0) then ends
                // the process.
                activity?.finishAffinity()
                exitProcess(0)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Besides updateLicense, this is the other place that stops the polling.
        stopLicenceRefreshRunner()
    }

    /**
     * Reuses any existing "company" and "general" objects so their other keys survive, or creates
     * empty ones. With tenant T, {"general":{"x":1}} becomes
     * {"general":{"x":1,"company_id":T},"company":{"tenantId":T,"company_id":T}}.
     */
    override fun storeData(jsonObject: JSONObject) {
        var companyJsonObject = if (jsonObject.has("company")) jsonObject.getJSONObject(
            "company"
        ) else JSONObject()
        var generalJsonObject = if (jsonObject.has("general")) jsonObject.getJSONObject(
            "general"
        ) else JSONObject()

        generalJsonObject.put("company_id", presenter.getTenantId())
        companyJsonObject.put("tenantId", presenter.getTenantId())
        companyJsonObject.put("company_id", presenter.getTenantId())

        jsonObject.put("company", companyJsonObject)
        jsonObject.put("general", generalJsonObject)

    }

    override fun updateLicense(license: LicenseEntityCro) {
        context?.let {
            val dialog = ConfirmDialog(it)
            val isMigration =
                !license.deviceId.isNullOrEmpty() && license.deviceId != "null"
            val message =
                if (isMigration) it.getString(R.string.msg_license_already_assigned_confirmation)
                else it.getString(R.string.msg_assign_license_confirmation)
            dialog.setMessage(message)
            dialog.onConfirm = {
                (activity as? WizardActivityCro)?.let { wizardActivity ->
                    if (isMigration) {
                        Log.d(TAG, "license migration already started ${wizardActivity.licenceMigrationStarted}")
                        // The flag on the activity keeps a repeated confirm from starting a second
                        // migration.
                        if(!wizardActivity.licenceMigrationStarted) {
                            wizardActivity.selectedLicense = license
                            wizardActivity.startMigration(license)
                            wizardActivity.licenceMigrationStarted = true
                            Log.d(TAG, "license migration just started ${wizardActivity.licenceMigrationStarted}")
                        }
                    } else {
                        wizardActivity.selectedLicense = license
                        wizardActivity.onNextButtonAction()
                    }

                    // Runs after a confirm on either path, even when a migration had already
                    // started.
                    stopLicenceRefreshRunner()
                }
            }
            dialog.onCancel = {
                dialog.dismiss()
            }
            dialog.show()
        }
    }


    override fun loadLicenses(companyDataResponse: CompanyDataResponse) {
        // A null tenant id becomes an empty string.
        val deviceUuid = companyDataResponse.result.tenantId ?: ""

        // Every load builds a new adapter and replaces the old one.
        val adapter = LicenseAdapter(
            companyDataResponse.result.licenses,
            true,
            deviceUuid
        )
        // The adapter is attached only while a context exists, but the click callbacks below are
        // set either way.
        context?.let {
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(it)
        }

        adapter.onOptionItemClicked = { license, action ->
            if (action == LicenseAdapter.Actions.WAKEUP)
                presenter.onAwakeClicked(license)
            else if (action == LicenseAdapter.Actions.SLEEP)
                presenter.onSleepClicked(license)
            else if (action == LicenseAdapter.Actions.RENEW)
                presenter.onRenewClicked(license)
        }

        adapter.onItemClicked = onItemClicked@{ license, _ ->
            val isFirstLicenseActivation = isFirstActivation().not()
            // True when the licence's deviceId matches this device's PKI identity.
            val isDeviceMigrated =
                if (ecrModel.ecrPki.identityId == license.deviceId) true else false


            // Any of these four migration states blocks selection and shows a notice instead.
            val isMigrationInProgress =
                license.additional?.migrationState == MigrationState.REQUEST ||
                        license.additional?.migrationState == MigrationState.REQUESTED ||
                        license.additional?.migrationState == MigrationState.RUNNING ||
                        license.additional?.migrationState == MigrationState.ERROR

            if (isMigrationInProgress) {
                context?.let {
                    val dialog = ConfirmDialog(it)
                    val message = it.getString(R.string.msg_migration_still_in_progress)
                    dialog.setMessage(message)
                    dialog.onConfirm = {
                        dialog.dismiss()
                    }
                    dialog.onCancel = {
                        dialog.dismiss()
                    }
                    dialog.show()
                }
                return@onItemClicked
            }

            val isDeviceActive = ecrModel.configService.config.licence.activeStatus


            // A null activeStatus counts as active, since only false fails the check. With a
            // licence not on this device, selection goes to the presenter. With a licence on this
            // device, the stored flag false and an active device, a restart dialog is shown. All
            // other cases end in the else branch, which is an inactive device or this device's
            // licence without the stored flag.
            if (isDeviceMigrated.not() && isDeviceActive != false) {
                presenter.onLicenseClicked(license)  // Handle license selection if it's not migrated and device is active
            } else if (isDeviceMigrated && isFirstLicenseActivation && isDeviceActive != false) {
                context?.let {
                    val dialog = ConfirmDialog(it)
                    val message = it.getString(R.string.msg_application_will_close)
                    dialog.setMessage(message)
                    dialog.onConfirm = {
                        restartApplication()
                    }
                    dialog.onCancel = {
                        dialog.dismiss()
                    }
                    dialog.show()
                }
            } else {
                // A missing additional block or sleep value counts as not asleep, so the inactive
                // error is shown.
                val isSleepedDeviceActivation = license.additional?.sleep ?: false
                if (isSleepedDeviceActivation) {
                    context?.let {
                        Snack.build(it)
                            .setText(this.getString(R.string.device_sleep_message))
                            .setDuration(5000)
                            .setBackgroundColor(Snack.COLOR_WARNING)
                            .show()
                    }
                } else {
                    context?.let {
                        Snack.build(it)
                            .setText(getString(R.string.device_inactive_message))
                            .setDuration(5000)
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .show()
                    }
                }
            }
        }

        (activity as? WizardActivityCro)?.let {
            // The company data is replaced on every load, but resultId changes only when the
            // response carries a non-null id and otherwise keeps its earlier value.
            it.companyData = companyDataResponse
            companyDataResponse.result.id?.let { id -> it.resultId = id }
        }
    }

    private fun restartApplication() {
        // Builds the intent before finishing the activity. startActivity then launches
        // MainActivity through this fragment's host.
        val intent = Intent(activity, MainActivity::class.java)
        activity?.finish()
        startActivity(intent)
    }

    private fun isFirstActivation(): Boolean {
        // Returns true when there is no activity or the key has never been written.
        return activity?.getSharedPreferences(
            "SHARED_PREFERENCES",
            Context.MODE_PRIVATE
        )?.getBoolean("FIRST_ACTIVATION", true) ?: true
    }

    override fun showLicenseNotAvailableMessage() {
        // The message is resolved and shown on the main thread through MainThreadExecutor.
        MainThreadExecutor().execute {
            val message = resources.getString(R.string.error_license_not_available_msg)
            showErrorSnack(message)
        }
    }

    override fun showLoading() {
        requireView().findViewById<View>(R.id.progressBarOverlay)?.apply {
            visibility = View.VISIBLE
        }
    }

    override fun removeLoading() {
        requireView().findViewById<View>(R.id.progressBarOverlay)?.apply {
            visibility = View.GONE
        }
    }

    /**
     * The view is looked up on each access, and requireView throws when no view exists.
     */
    override val recyclerView: RecyclerView
        get() = requireView().findViewById<RecyclerView>(R.id.licensesRecyclerView)

    override fun unexpectedError() {
        val message = resources.getString(R.string.unexpected_error)
        showErrorSnack(message)
    }


    /**
     * On confirm the enum name "SLEEP" is passed as the state string, and
     * statusUpdatedSuccessfully later matches on that same name.
     */
    override fun licenseSleep(license: LicenseEntityCro) {
        context?.let {
            val dialog = ConfirmDialog(it)
            val message = it.getString(R.string.license_go_to_sleep)
            dialog.setMessage(message)
            dialog.onConfirm = {
                presenter.updateLicenseState(license, LicenseAdapter.Actions.SLEEP.name)
            }
            dialog.onCancel = {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    override fun licenseAwake(license: LicenseEntityCro) {
        context?.let {
            val dialog = ConfirmDialog(it)
            val message = it.getString(R.string.license_go_to_awake)
            dialog.setMessage(message)
            dialog.onConfirm = {
                presenter.updateLicenseState(license, LicenseAdapter.Actions.WAKEUP.name)
            }
            dialog.onCancel = {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    override fun licenseRenew(license: LicenseEntityCro) {
        context?.let {
            val dialog = ConfirmDialog(it)
            val message = it.getString(R.string.license_go_to_renew)
            dialog.setMessage(message)
            dialog.onConfirm = {
                presenter.updateLicenseState(license, LicenseAdapter.Actions.RENEW.name)
            }
            dialog.onCancel = {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    override fun errorSubmittingLicense(state: String?) {
        MainThreadExecutor().execute {
            val message = getString(
                when (state) {
                    // A null state gives the server failure message, and any non-null state gives
                    // the generic action error.
                    null -> R.string.server_error_failure
                    else -> R.string.error_submitting_licence_any_action
                }
            )
            showErrorSnack(message)
        }
    }

    override fun errorParsingLicense() {
        val message = resources.getString(R.string.error_parsing_licences)
        showErrorSnack(message)
    }

    override fun error500() {
        val message = resources.getString(R.string.error_500)
        showErrorSnack(message)
    }

    override fun statusUpdatedSuccessfully(state: String) {
        accessView {
            // The state is matched against the enum names sent from the dialogs above, and all
            // other values fall back to the generic text.
            val message = when (state) {
                LicenseAdapter.Actions.WAKEUP.name -> getString(R.string.license_state_awake_successfully)
                LicenseAdapter.Actions.SLEEP.name -> getString(R.string.license_state_sleep_successfully)
                else -> getString(R.string.license_state_update_successfully)
            }
            Snack.build(it)
                .setText(message)
                .setDuration(5000)
                .setBackgroundColor(Snack.COLOR_SUCCESS)
                .show()
        }
    }

    //in grace period
    override fun error2075() {
        context?.let {
            // Uses the warning colour, not the error colour, with the same 5000 ms length as the
            // other snacks.
            Snack.build(it)
                .setText(this.getString(R.string.licence_grace_period_error))
                .setDuration(5000)
                .setBackgroundColor(Snack.COLOR_WARNING)
                .show()
        }
    }

    override fun onNavigatedTo() {
        Log.i("TAG", "LicensesOnboardingFragmentCro.onNavigatedTo()")
        // The presenter is told about navigation first, and then an immediate load happens when
        // hosted in WizardActivityCro, without waiting for the next polling run.
        presenter.onNavigationFinished()

        if (activity is WizardActivityCro) {
            presenter.loadData()
        }
    }

    companion object {
        const val TAG: String = "LicensesOnboardingFragmentCro"
    }
}
