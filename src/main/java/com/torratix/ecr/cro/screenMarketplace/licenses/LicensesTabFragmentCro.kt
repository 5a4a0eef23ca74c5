/*
 * Shows a list of licences and reloads it on a timer while the fragment is resumed. onCreate
 * builds a main-looper handler, onResume posts the self-rescheduling runner, and onPause and
 * onDestroyView remove it; isLicenseRefreshStarted keeps onResume from starting a second chain.
 * Option actions on licence rows go to the presenter. The confirm dialogs pass one of the
 * companion status strings to updateLicenseState, and the same strings pick the success message.
 */
package com.torratix.ecr.cro.screenMarketplace.licenses

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardState
import com.torratix.ecr.screenMarketplace.licenses.LicensesTabFragment
import com.torratix.ecr.screenMarketplace.licenses.LicensesTabPresenter
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.license.LicenseEntityCro
import org.koin.java.KoinJavaComponent

class LicensesTabFragmentCro: LicensesTabFragment(), LicensesTabViewCro {

    /**
     * Set only by startLicenseRefreshRunner and cleared only by stopLicenceRefreshRunner, so it
     * tracks whether a runner chain is queued on the handler.
     */
    var isLicenseRefreshStarted = false
    /**
     * Assigned in onCreate; starting or stopping the runner before that throws because the
     * property is uninitialised.
     */
    lateinit var handler: Handler

    private val wizardState: WizardState by KoinJavaComponent.inject(WizardState::class.java)
    /**
     * Assigned only in createPresenter, which must run before any click handler or runner tick
     * uses it.
     */
    private lateinit var presenter: LicensesTabPresenterCroImpl

    // Reschedules itself every three minutes and reloads licences while a token is present
    private val loadLicenceRunner: Runnable by lazy { object : Runnable {
        override fun run() {
            // The next run is queued before the load, so the 180000 ms cadence (3*60*1000)
            // continues even when the token check skips loading.
            handler.postDelayed(this, 3*60*1000L)

            MainThreadExecutor().execute {
                Log.d("TAG", "load licence data")
                // An empty token skips only this tick. Loading starts on a later tick once a token
                // is present.
                if (wizardState.token.isNotEmpty()) {
                    presenter.loadData()
                }
            }
        }
    }}

    override fun createPresenter(): LicensesTabPresenter {
        presenter = LicensesTabPresenterCroImpl(this)
        return presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler(Looper.getMainLooper())
    }

    /**
     * Inflates a generic wrapper containing a ViewStub, sets the stub's layout from
     * getViewStubLayoutResource, then runs afterViewStubInflated on the wrapper before returning
     * it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_viewstub, container, false)
        val stub = view.findViewById<View>(R.id.fragmentViewStub) as ViewStub
        stub.layoutResource = getViewStubLayoutResource()
        stub.inflate()
        afterViewStubInflated(view)
        return view
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_licences
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe call leaves things unchanged if the inflated layout has no exit button.
        requireView().findViewById<Button>(R.id.exitButton)?.visibility = View.GONE

        // A manual refresh calls loadData directly, without the token check the timer applies.
        requireView().findViewById<Button>(R.id.refreshLicenses)?.setOnClickListener {
            presenter.loadData()
        }
    }

    private fun startLicenseRefreshRunner() {
        Log.d("TAG", "licence runner started $isLicenseRefreshStarted")
        // Each posted copy reschedules itself, so posting a second one would double the reload
        // rate.
        if(isLicenseRefreshStarted) {
            return
        }
        isLicenseRefreshStarted = true
        // post rather than postDelayed, so the first load happens at once on resume and later ones
        // every three minutes.
        handler.post(loadLicenceRunner)
    }

    private fun stopLicenceRefreshRunner() {
        // Removing the pending callback breaks the chain, and it has no effect when nothing is
        // queued.
        handler.removeCallbacks(loadLicenceRunner)
        isLicenseRefreshStarted = false
    }

    override fun onDestroyView() {
        stopLicenceRefreshRunner()
        super.onDestroyView()
    }

    override fun onPause() {
        Log.d("tag", "onPause")
        stopLicenceRefreshRunner()
        super.onPause()
    }

    override fun onResume() {
        Log.d("tag", "onResume")
        startLicenseRefreshRunner()
        super.onResume()
    }

    override fun loadLicenses(licenses: List<LicenseEntityCro>, tenantId: String) {
        // A new adapter is built on every load, replacing the previous list and its handlers.
        val adapter = LicenseAdapter(licenses, false, tenantIdStr = tenantId)
        // Without a context, the adapter is not attached to the RecyclerView, although its
        // handlers are still assigned below.
        context?.also { ctx ->
            getRecyclerView().adapter = adapter
            getRecyclerView().layoutManager = LinearLayoutManager(ctx)
        }

        // Plain row clicks are ignored; only option actions do something.
        adapter.onItemClicked = { _: LicenseEntityCro, _: Int -> }
        // Maps each action to its presenter call. Any other action value is ignored.
        adapter.onOptionItemClicked = { license, action ->
            if(action == LicenseAdapter.Actions.WAKEUP){
               presenter.onAwakeClicked(license)
            } else if(action == LicenseAdapter.Actions.SLEEP) {
                presenter.onSleepClicked(license)
            } else if(action == LicenseAdapter.Actions.RENEW) {
                presenter.onRenewClicked(license)
            }
        }
    }

    override fun licenseSleep(license: LicenseEntityCro){
        // If the fragment has no context, no dialog is shown and the request is dropped.
        val ctx = context ?: return
        with (ConfirmDialog(ctx)) {
            setMessage(ctx.getString(R.string.license_go_to_sleep))
            // Confirming sends "SLEEP", the status string, to the presenter. Cancelling just
            // dismisses the dialog.
            onConfirm = {
                presenter.updateLicenseState(license, ACTION_NEW_STATUS_SLEEP)
            }
            onCancel = {
                dismiss()
            }
            show()
        }
    }

    override fun licenseAwake(license: LicenseEntityCro){
        val ctx = context ?: return
        with (ConfirmDialog(ctx)) {
            setMessage(ctx.getString(R.string.license_go_to_awake))
            onConfirm = {
                presenter.updateLicenseState(license, ACTION_NEW_STATUS_AWAKE)
            }
            onCancel = {
                dismiss()
            }
            show()
        }
    }

    override fun licenseRenew(license: LicenseEntityCro) {
        val ctx = context ?: return
        with (ConfirmDialog(ctx)) {
            setMessage(ctx.getString(R.string.license_go_to_renew))
            onConfirm = {
                presenter.updateLicenseState(license, ACTION_NEW_STATUS_RENEW)
            }
            onCancel = {
                dismiss()
            }
            show()
        }
    }

    /**
     * For example, "WAKEUP" selects the awake text, while "RENEW" or any unknown state falls
     * through to the generic success text.
     */
    override fun statusUpdatedSuccessfully(state: String) {
        accessView { ctx ->
            Snack.build(ctx)
                .setText(when(state) {
                    ACTION_NEW_STATUS_AWAKE -> getString(R.string.license_state_awake_successfully)
                    ACTION_NEW_STATUS_SLEEP -> getString(R.string.license_state_sleep_successfully)
                    else -> getString(R.string.license_state_update_successfully)
                })
                .setDuration(5000L)
                .setBackgroundColor(Snack.COLOR_SUCCESS)
                .show()
        }
    }

    override fun error2075() {
        context?.also{
            // Shown for five seconds in the warning colour, and only while a context exists.
            Snack.build(it).setText(it.getString(R.string.licence_grace_period_error))
                .setDuration(5000L)
                .setBackgroundColor(Snack.COLOR_WARNING)
                .show()
        }
    }

    override fun removeLoading() {
        // requireView throws if this is called after the view has been destroyed.
        requireView().findViewById<View>(R.id.progressBarOverlay)?.visibility = View.GONE
    }

    /**
     * Any non-null state selects the action error text, and null selects the generic server
     * failure. Both are shown through MainThreadExecutor.
     */
    override fun errorSubmittingLicense(state: String?) {
        MainThreadExecutor().execute {
            showErrorSnack(getString(if (state != null) {
                R.string.error_submitting_licence_any_action
            }else {
                R.string.server_error_failure
            }))
        }
    }

    override fun errorParsingLicense() {

        // Reading resources throws if the fragment is not attached.
        showErrorSnack(resources.getString(R.string.error_parsing_licences))
    }

    override fun error500() {
        showErrorSnack(resources.getString(R.string.error_500))
    }

    companion object {

        fun newInstance(): LicensesTabFragmentCro = LicensesTabFragmentCro()

        private const val TOKEN = "token"
        /**
         * These status strings are shared by the dialog confirm actions and the success-message
         * switch, so a change must keep both in step.
         */
        const val ACTION_NEW_STATUS_AWAKE = "WAKEUP"
        const val ACTION_NEW_STATUS_SLEEP = "SLEEP"
        const val ACTION_NEW_STATUS_RENEW = "RENEW"
    }
}
