/*
 * Drives the home dashboard of the cash register: it shows whether a shift is open, the last shift
 * event, the cash balance in the default currency and in each active foreign currency, the
 * fiscalization state, an icon for unfiscalized receipts and an optional messages button. It also
 * runs the shift flow: opening goes through the deposit dialog, and closing goes through a
 * confirmation and a report-type choice. A HomeFragmentPresenter is created in onCreateView unless
 * one was injected first, and the presenter calls back into the view methods here. Slow lookups
 * run in GlobalScope and switch to MainScope inside accessView before touching widgets. onCreate
 * must run before onViewCreated, because onViewCreated relies on the handler and the view model. A
 * broadcast receiver registered in onViewCreated and unregistered in onDestroyView refreshes the
 * receipt icon after synchronization.
 */
package com.torratix.ecr.screenHome.home

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torratix.ecr.R
import com.torratix.ecr.Device
import com.torratix.ecr.DeviceDataInit
import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.Navigator
import com.torratix.ecr.SharedPreferencesUtils
import com.torratix.ecr.hostActivity
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.notificationMessages.MessageNotificationDialogFragment
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenCashRegister.foreignCurrencies.ActiveForeignCurrenciesViewModel
import com.torratix.ecr.screenHome.CashInHandsAdapter
import com.torratix.ecr.screenHome.cashBalanceDialog.CashBalanceDialogFragment
import com.torratix.ecr.screenHome.home.checkUpdatesDialog.CheckUpdatesDialogFragment
import com.torratix.ecr.screenSettings.screenSettingsCompany.SettingsCompanyTabFragment
import com.torratix.ecr.screenStatistics.StatisticsFragment
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogFragment
import com.torratix.ecr.utils.NetworkConnection
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.eventLog.EventLogAdapter
import com.torratix.ecrmodel.entity.eventLog.EventLogEntity
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.textview.MaterialTextView

import java.math.BigDecimal
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Implements OnShiftOpenedListener so that a CashBalanceDialogFragment, shown with this fragment
 * as its target, can report an opened shift back through onShiftOpened. The class is open, and
 * isTimeCorrect, showTimeError, proceedWithShiftProcess and findAndDisplayTotalCashInRegister can
 * be overridden.
 */
open class HomeFragment : BaseFragment(), CashBalanceDialogFragment.OnShiftOpenedListener, HomeFragmentView {

    /**
     * Can be injected through setPresenter before the view exists. Otherwise onCreateView creates
     * it, and it must be set before onViewCreated, which calls it.
     */
    private lateinit var presenter: HomeFragmentPresenter
    /**
     * Built in onCreate. Only its activeCurrencies stream is used, observed in
     * createForeignCashInHandsAdapter.
     */
    private  lateinit var activeForeignCurrenciesViewModel: ActiveForeignCurrenciesViewModel
    override fun setPresenter(presenter: HomeFragmentPresenter) {
        this.presenter = presenter
    }
    override fun createPresenter(): HomeFragmentPresenter {
        return HomeFragmentPresenterImpl(this)
    }

    /**
     * Bound to the looper of ecrModel.fiscThread, so anything posted to it runs on that thread
     * rather than the main thread. It is passed to DeviceDataInit.
     */
    lateinit var handler: Handler

    /**
     * Shows the wizard at most once: the shared-preferences flag is written right after the dialog
     * is shown, so a later call finds it set and does nothing.
     */
    override fun openSettingWizard() {
        if (!SharedPreferencesUtils.isSettingWizardShown(ecrModel.applicationContext)) {
            val settingWizardDialog = SettingWizardDialogFragment()
            settingWizardDialog.show(parentFragmentManager, "HomeFragmentSettingWizardDialogFragment")
            settingWizardDialog.setTargetFragment(this, 0)
            SharedPreferencesUtils.setSettingWizardPassed(ecrModel.applicationContext)
        }
    }

    /**
     * Uses the safe call, so a layout without buttonDownloadApk is ignored. requireView still
     * throws if the view is gone.
     */
    override fun setUpdateButtonVisibility(visible: Boolean) {
        if (visible)
            requireView().findViewById<Button>(R.id.buttonDownloadApk)?.visibility = View.VISIBLE
        else
            requireView().findViewById<Button>(R.id.buttonDownloadApk)?.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before onViewCreated, because saveDeviceData passes this handler on.
        handler = Handler(ecrModel.fiscThread.looper)
        activeForeignCurrenciesViewModel = ActiveForeignCurrenciesViewModel(ecrModel)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Keeps a presenter that was injected earlier and creates the default one only when none
        // is set.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        // The drawer is locked on the home screen.
        hostActivity.mainDrawer.configure(MainDrawer.Behavior.LOCKED)
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home_screen, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Gives an immediate indicator from the shift flag. updateView later rewrites the same
        // widgets from the last shift log when its callback arrives.
        if (!ecrModel.cashRegisterService.isCurrentShiftOpen) {
            indicateShiftClosed()
        } else {
            indicateShiftOpened()
        }
        presenter.setUpdateButtonVisibility()
        requireView().findViewById<Button>(R.id.buttonDownloadApk)?.setOnClickListener {
            openUpdateDialog()
        }
        updateView()
        requireView().findViewById<Button>(R.id.shiftButton)?.setOnClickListener {
            onShiftButtonClicked()
        }

        // The layout params are captured before findAndDisplayTotalCashInRegister runs, because
        // checkAndAdjustBalanceInHandText restores these originals before deciding whether to
        // rearrange the layout.
        originalBalanceInHandLayoutParams = requireView().findViewById<MaterialTextView>(R.id.balanceInHand)?.layoutParams as? RelativeLayout.LayoutParams
        originalCashBalanceButtonLayoutParams = requireView().findViewById<Button>(R.id.cashBalanceButton)?.layoutParams as? RelativeLayout.LayoutParams

        findAndDisplayTotalCashInRegister()
        createForeignCashInHandsAdapter()
        requireView().findViewById<Button>(R.id.buttonFiscalizationSettings).setOnClickListener {
            val navigator = hostActivity.navigator

            navigator.navigateTo(
                SettingsCompanyTabFragment.SCREEN_FISCALIZATION
            )
        }
        setupShorcutBoxListeners()

        // Runs after indicateShiftOpened, which enables the balance button unconditionally. This
        // narrows that to an open shift plus the CHANGE_BALANCE_IN_HAND permission.
        enableBalanceInHandButton()

        // Users without the READ_FISCALIZATION permission lose the shortcut to the fiscalization
        // settings. The click listener set above stays attached to the hidden button.
        if(!ecrModel.userService.currentUserHasPermission("READ_FISCALIZATION")) {
            requireView().findViewById<Button>(R.id.buttonFiscalizationSettings)?.visibility = View.GONE
        }

        requireView().findViewById<Button>(R.id.cashBalanceButton).setOnClickListener {
            showDepositDialog()
        }
        // Registers the sync receiver. It is paired with the unregister call in onDestroyView, so
        // every view creation adds exactly one registration.
        startMonitoringSynchronizationStatus()

        presenter.openSettingWizard()

        // The unread count is filled in right away, and the presenter can still hide the button
        // afterwards through showNotificationsButton.
        if (presenter.useMessaging()) {
            requireView().findViewById<Button>(R.id.messageNotifications)?.visibility = View.VISIBLE

            showUnreadMessages()

            presenter.showNotificationsButton()

            requireView().findViewById<Button>(R.id.messageNotifications)?.setOnClickListener {
                MessageNotificationDialogFragment().apply {
                    setTargetFragment(this@HomeFragment, 0)
                    show(this@HomeFragment.parentFragmentManager, "HomeFragment MessageNotificationDialog")
                }
            }
        } else {
            requireView().findViewById<Button>(R.id.messageNotifications)?.visibility = View.GONE
        }

        // Runs last, after all widgets are wired. It does nothing when the fragment has no
        // context.
        saveDeviceData()
    }

    /**
     * The provider answers through a callback, so the widget is looked up through view?, which
     * yields null once the view is destroyed. Three unread messages show as "(3)". A null or empty
     * list hides the counter.
     */
    open fun showUnreadMessages() {
        ecrModel.messageProvider.getAllUnreadMessages { unreadList ->
            if (!unreadList.isNullOrEmpty()){
                view?.findViewById<MaterialTextView>(R.id.unreadMessagesNumber)?.visibility = View.VISIBLE
                view?.findViewById<MaterialTextView>(R.id.unreadMessagesNumber)?.text = "(" + unreadList.size.toString() + ")"
            }
            else{
                view?.findViewById<MaterialTextView>(R.id.unreadMessagesNumber)?.visibility = View.GONE
            }
        }
    }

    /**
     * Both conditions are required. A closed shift disables the button even for users who have the
     * permission.
     */
    fun enableBalanceInHandButton() {
        requireView().findViewById<Button>(R.id.cashBalanceButton)?.isEnabled = ecrModel.cashRegisterService.isCurrentShiftOpen && ecrModel.userService.currentUserHasPermission(AppPermission.CHANGE_BALANCE_IN_HAND)
    }


    /**
     * The device model name is upper-cased with the default locale. DeviceDataInit is only
     * constructed when an activity is attached, and its instance is not kept here.
     */
    private fun saveDeviceData() {
        context?.let { context ->
            val model = android.os.Build.MODEL.uppercase(Locale.getDefault())
            val currentVariant = (activity as? MainActivity)?.currentVariant
            activity?.let { DeviceDataInit(ecrModel, model, context.applicationContext, handler, currentVariant) }
        }
    }

    override fun onShiftButtonClicked() {
        // In this class isTimeCorrect always returns true, so the dialog path is reached only in
        // subclasses that override it. The shift proceeds only when the user presses continue.
        if (isTimeCorrect()) proceedWithShiftProcess()
        else showTimeError { isContinue ->
            if (isContinue) proceedWithShiftProcess()
        }
    }

    /**
     * A closed shift opens the deposit dialog, which reports back through onShiftOpened. An open
     * shift asks for confirmation before closing.
     */
    open fun proceedWithShiftProcess() {
        if (!ecrModel.cashRegisterService.isCurrentShiftOpen) {
            showDepositDialog()
        } else{
            openShiftClosingDialog()
        }
    }

    open fun isTimeCorrect() = true

    /**
     * completion gets true from the positive button and false from the negative one. If the dialog
     * is dismissed any other way, for example with the back key, completion is never called.
     */
    open fun showTimeError(completion: (Boolean) -> Unit) {
        AlertDialog.Builder(requireContext(), R.style.ECRAlertDialogs)
            .setMessage(getString(R.string.time_alert_message))
            .setTitle(getString(R.string.time_alert_title))
            .setIcon(resources.getDrawable(R.drawable.ic_warning, null))
            .setPositiveButton(activity?.applicationContext?.getString(R.string.time_alert_continue), DialogInterface.OnClickListener { dialog, _ ->
                completion(true)
                dialog.dismiss()
            })
            .setNegativeButton(getString(R.string.time_alert_cancel), DialogInterface.OnClickListener { dialog, _ ->
                completion(false)
                dialog.dismiss()
            })
            .create()
            .showWithFlags()
    }

    /**
     * The dialog is shown before its target fragment is set. Both calls happen in the same block,
     * before the dialog's own lifecycle starts.
     */
    override fun openUpdateDialog() {
        CheckUpdatesDialogFragment().apply {
            show(this@HomeFragment.parentFragmentManager, "HomeFragmentCheckUpdatesDialog")
            setTargetFragment(this@HomeFragment, 0)
        }
    }

    protected fun showDepositDialog() {
        // The cash drawer is sent its open broadcast before the dialog appears, whether or not the
        // dialog can be shown.
        PrintingBroadcasts.openDrawer(ecrModel)
        CashBalanceDialogFragment().apply {
            // The dialog is shown only when fragmentManager is non-null. setTargetFragment below
            // runs either way.
            this@HomeFragment.fragmentManager?.let{
                show(it, "HomeFragmentCashBalanceDialogFrag")
            }
            setTargetFragment(this@HomeFragment, 0)
        }
    }

    /**
     * Always enables the balance button. Callers that need the permission check follow this with
     * enableBalanceInHandButton.
     */
    private fun indicateShiftOpened() {
        requireView().findViewById<Button>(R.id.cashBalanceButton)?.isEnabled = true
        requireView().findViewById<ImageView>(R.id.homeCashRegisterIcon)?.setImageResource(R.drawable.ic_indicator_green)
        requireView().findViewById<MaterialTextView>(R.id.clientTitleTextView)?.setText(getString(R.string.cash_register_opened_log_message))
    }

    /**
     * Used right after a close is requested, so the red indicator appears without waiting for
     * updateView.
     */
    private fun indicateShiftClosed() {
        requireView().findViewById<Button>(R.id.cashBalanceButton)?.isEnabled = false
        requireView().findViewById<ImageView>(R.id.homeCashRegisterIcon)?.setImageResource(R.drawable.ic_indicator_red)
        requireView().findViewById<MaterialTextView>(R.id.clientTitleTextView)?.setText(getString(R.string.cash_register_closed_log_message))
    }


    private fun setupShorcutBoxListeners() {

        val navigator: Navigator = hostActivity.navigator

        // Go to cash register to "make" a receipt
        requireView().findViewById<View>(R.id.homeBoxReceipt)?.setOnClickListener {
            val section = Navigator.Section.CASH_REGISTER
            // The existing cash register section is removed before it is opened again, so the
            // receipt box opens that section anew instead of returning to its previous state.
            navigator.removeSection(section).open(section)
        }

        // Go to Goods Warehouse page
        requireView().findViewById<View>(R.id.homeBoxGoods).setOnClickListener {
            navigator.open(Navigator.Section.WAREHOUSE)
        }

        // Go to Statistic page
        requireView().findViewById<View>(R.id.homeBoxReceiptStatistic).setOnClickListener {
            navigator.open(Navigator.Section.STATISTICS)
        }

        // Go to the Shift Summary screen
        requireView().findViewById<View>(R.id.homeBoxShiftOverview).setOnClickListener {
            navigator.navigateTo(
                StatisticsFragment.SCREEN_SHIFT_SUMMARY
            )
        }



    }

    /**
     * Exposes the shared ecrModel to the presenter through HomeFragmentView.
     */
    override val model: Model
        get() = ecrModel


    override fun showNotificationsButton(show: Boolean) {
        if (show)
            requireView().findViewById<Button>(R.id.messageNotifications)?.visibility = View.VISIBLE
        else
            requireView().findViewById<Button>(R.id.messageNotifications)?.visibility = View.GONE
    }

    /**
     * When the PKI is not initialized, the text is left as the layout defines it. The string is
     * formatted from the PKI identity and the application's versionName.
     */
    override fun setVersion() {
        if (ecrModel.isPkiInitialized()) {
            requireView().findViewById<MaterialTextView>(R.id.appInfoTextView)?.text = getString(
                R.string.client_id, ecrModel.ecrPki.getIdentity(), (hostActivity.application as com.torratix.ecr.Application).versionName )
        }
    }

    /**
     * Fills the shift widgets from the last shift log, which arrives through a callback. The
     * presenter and receipt-icon calls at the end run right after the request, not after that
     * callback, so they may finish first.
     */
    private fun updateView() {
        ecrModel.cashRegisterService.getLastShiftLogData { isOpen, lastShiftLog ->
            context?.let { context ->

                // No shift has been logged yet.
                if (lastShiftLog == null) {
                    requireView().findViewById<Button>(R.id.shiftButton)?.text = getString(R.string.open)
                    requireView().findViewById<Button>(R.id.shiftButton)?.visibility = View.VISIBLE

                    requireView().findViewById<MaterialTextView>(R.id.lastShiftEventText)
                        ?.setText(
                            getString(R.string.shift_not_opened_yet)
                        )
                    requireView().findViewById<ImageView>(R.id.homeCashRegisterIcon)?.setImageResource(R.drawable.ic_indicator_red)
                    requireView().findViewById<MaterialTextView>(R.id.clientTitleTextView)?.setText(getString(R.string.cash_register_closed_log_message))
                }

                else {
                    // A missing event time is shown as "?". Its length of 1 is then what
                    // decorateShiftText uses to bold the end of the text.
                    val lastEventTimeFormatted = lastShiftLog.eventTime?.let {
                        dateFormatter.formatLongDateTime(context, it)
                    } ?: "?"
                    // A log without a userId updates nothing, so the widgets keep whatever
                    // onViewCreated set.
                    lastShiftLog.userId?.let { userId ->

                        val user = ecrModel.userService.getUserFromId(userId)
                        if (!isOpen) {
                            requireView().findViewById<Button>(R.id.shiftButton)?.text = getString(R.string.open)
                            requireView().findViewById<Button>(R.id.shiftButton)?.visibility = View.VISIBLE
                            requireView().findViewById<MaterialTextView>(R.id.lastShiftEventText)?.apply {
                                // The name length and the date length tell decorateShiftText which
                                // leading and trailing characters to bold. A null user gives
                                // length 0, so only the date is bolded.
                                text = decorateShiftText(getString(R.string.user_closed_shift, user?.name, lastEventTimeFormatted), user?.name?.length
                                    ?: 0, lastEventTimeFormatted.length)
                            }
                            requireView().findViewById<ImageView>(R.id.homeCashRegisterIcon)?.setImageResource(R.drawable.ic_indicator_red)
                            requireView().findViewById<MaterialTextView>(R.id.clientTitleTextView)?.setText(getString(R.string.cash_register_closed_log_message))
                        }
                        else {
                            requireView().findViewById<Button>(R.id.shiftButton)?.text = getString(R.string.button_close)
                            // Without CLOSE_SHIFT the close button is hidden. This branch never
                            // sets it back to VISIBLE, so it relies on the layout default or on an
                            // earlier call.
                            if(!ecrModel.userService.currentUserHasPermission(AppPermission.CLOSE_SHIFT)) {
                                requireView().findViewById<Button>(R.id.shiftButton)?.visibility = View.GONE
                            }
                            requireView().findViewById<MaterialTextView>(R.id.lastShiftEventText)?.apply {
                                text = decorateShiftText(getString(R.string.user_opened_shift, user?.name, lastEventTimeFormatted), user?.name?.length
                                    ?: 0, lastEventTimeFormatted.length)
                            }
                            requireView().findViewById<ImageView>(R.id.homeCashRegisterIcon)?.setImageResource(R.drawable.ic_indicator_green)
                            requireView().findViewById<MaterialTextView>(R.id.clientTitleTextView)?.setText(getString(R.string.cash_register_opened_log_message))

                        }
                    }
                }
            }
        }

        presenter.setVersion()

        presenter.prepareFiscalizationLayout(ecrModel)
        presenter.showCertificateStatus(ecrModel)
        presenter.hideFiscalizationLayout()
        updateFiscalizationReceiptIcon()
    }
    /**
     * SCREEN_HOME holds the route array resource id of this screen, and TAG labels the log
     * entries.
     */
    companion object {
        const val TAG = "HomeFragment"
        val SCREEN_HOME = R.array.route_home
    }

    /**
     * Switches the fiscalization icon and status text between the active and inactive variants.
     */
    override fun prepareFiscalizationLayout(fiscalizationActive: Boolean) {
        if(fiscalizationActive) {
            requireView().findViewById<ImageView>(R.id.homeFiscalizationIcon)?.setImageResource(R.drawable.ic_indicator_green)
            requireView().findViewById<MaterialTextView>(R.id.certificateStatusText)?.text = getString(R.string.home_fiscalization_active_label)
        }
        else {
            requireView().findViewById<ImageView>(R.id.homeFiscalizationIcon)?.setImageResource(R.drawable.ic_indicator_red)
            requireView().findViewById<MaterialTextView>(R.id.certificateStatusText)?.text = getString(R.string.home_fiscalization_inactive_label)
        }
    }

    /**
     * Hides the icon and the subtitle, and replaces the status text with the generic fiscalization
     * label. If it runs after prepareFiscalizationLayout, it overwrites that method's text.
     */
    override fun hideFiscalizationLayout() {
        requireView().findViewById<ImageView>(R.id.homeFiscalizationIcon)?.visibility = View.GONE
        requireView().findViewById<MaterialTextView>(R.id.homeFiscalizationSubtitle)?.visibility = View.GONE
        requireView().findViewById<MaterialTextView>(R.id.certificateStatusText)?.text = getString(R.string.fiscalization_label)
    }

    /**
     * The subtitle is visible only when there is no soft certificate.
     */
    override fun showCertificateStatus(hasSoftCert: Boolean) {
        if (hasSoftCert
        ) {
            requireView().findViewById<MaterialTextView>(R.id.homeFiscalizationSubtitle)?.visibility = View.GONE
        }
        else {
            requireView().findViewById<MaterialTextView>(R.id.homeFiscalizationSubtitle)?.visibility = View.VISIBLE
        }
    }

    private fun openShift() {
        ecrModel.cashRegisterService.openShift { log, error ->
            if (error != null) {
                context?.let {
                    Snack.build(it).setBackgroundColor(Snack.COLOR_ERROR).setText(error.message.toString()).show()
                }
            } else if (log != null) {
                hostActivity.navigator.open(Navigator.Section.CASH_REGISTER)
                context?.let {
                    Snack.build(it).setBackgroundColor(Snack.COLOR_SUCCESS).setText(
                        getString(
                            R.string.user_opened_shift,
                            ecrModel.eventLogProvider.getEventUser(log)?.name,
                            log.eventTime?.let { eventTime -> dateFormatter.formatLongDateTime(it, eventTime) }
                                ?: "?"
                        )
                    ).show()
                }
            }
        }
    }

    /**
     * Does nothing without a context. Confirming leads to the choice between the full and the
     * simplified report, not to the close itself.
     */
    fun openShiftClosingDialog() {
        context?.let {
            val confirmDialog = ConfirmDialog(it)
            confirmDialog.setMessage(it.getString(R.string.msg_close_shift))
            confirmDialog.onConfirm = { prepareForShiftPrint()}
            confirmDialog.show()
        }
    }

    /**
     * isShortReport is used only after a successful close: it picks the report the presenter
     * prints. updateView then refreshes the shift widgets. On an error only the error snack is
     * shown, and nothing is printed.
     */
    private fun closeShift(isShortReport: Boolean) {
        ecrModel.cashRegisterService.closeShift { log, error ->
            if (error != null) {
                context?.let {
                    Snack.build(it).setBackgroundColor(Snack.COLOR_ERROR).setText(error.message.toString()).show()
                }
            } else if (log != null) {
                context?.let {
                    Snack.build(it).setBackgroundColor(Snack.COLOR_SUCCESS).setText(
                        getString(
                            R.string.user_closed_shift,
                            ecrModel.eventLogProvider.getEventUser(log)?.name,
                            log.eventTime?.let { eventTime -> dateFormatter.formatLongDateTime(it, eventTime) }
                                ?: "?"
                        )
                    ).show()
                }
                presenter.printShiftReport(isShortReport)
                updateView()
            }
        }
    }
    private fun prepareForShiftPrint() {
        // The buttons get null listeners here. Real listeners are attached after the dialog is
        // shown, so pressing a button runs the code below instead of the builder's automatic
        // dismiss.
        val builder = AlertDialog.Builder(context, R.style.ECRAlertDialogs)
            .setMessage(getString(R.string.msg_choose_full_simplified_print))
            .setTitle(getString(R.string.lbl_report_print_title))
            .setPositiveButton(getString(R.string.lbl_full_report_print), null)
            .setNeutralButton(getString(R.string.lbl_simplified_report_print), null)

        // If showWithFlags does not return an AlertDialog, the cast fails, no listeners are
        // attached, and the shift is never closed from this dialog.
        val dialog = builder.create().showWithFlags(true)
        (dialog as? AlertDialog)?.let { alertDialog ->
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The positive button means the full report, so the flag is false. The balance
                // refresh and the red indicator follow immediately, not after the close callback.
                closeShift(false)
                findAndDisplayTotalCashInRegister()
                indicateShiftClosed()
                dialog.dismiss()
            }

            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                // The neutral button means the simplified report, so closeShift gets true. The
                // rest mirrors the full-report branch.
                closeShift(true)
                findAndDisplayTotalCashInRegister()
                indicateShiftClosed()
                dialog.dismiss()
            }
        }
    }
    /**
     * A broadcast with SYNC_IN_PROGRESS set to false, without that extra, or with a null intent
     * refreshes the receipt icon. A broadcast with the flag set to true is ignored until
     * synchronization ends.
     */
    private val syncNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent != null) {
                val inProgress = intent.getBooleanExtra("com.torratix.ecrmodel.SYNC_IN_PROGRESS", false)
                if (!inProgress) updateFiscalizationReceiptIcon()
            } else updateFiscalizationReceiptIcon()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the registration from startMonitoringSynchronizationStatus, so the receiver
        // cannot reach a destroyed view.
        context?.unregisterReceiver(syncNotificationReceiver)
    }

    private fun updateFiscalizationReceiptIcon() {
        // The count query runs off the main thread. The widget is changed only inside MainScope
        // and accessView.
        GlobalScope.launch {
            val count = ecrModel.receiptProvider.getUnfiscalizedReceiptsCount()
            MainScope().launch {
                accessView {
                    // Only an exact count of 0 shows the OK icon. Any other value, such as 3
                    // pending receipts, shows the error icon.
                    if (count == 0L) requireView().findViewById<ImageView>(R.id.fiscalisedReceiptIcon)?.setImageResource(R.drawable.ic_fiskal_ok)
                    else requireView().findViewById<ImageView>(R.id.fiscalisedReceiptIcon)?.setImageResource(R.drawable.ic_fiskal_error)
                }
            }
        }
    }

    /**
     * Bolds two ranges: the first userLength characters and the last dateLength characters. This
     * assumes the formatted sentence starts with the user name and ends with the date. For a
     * 30-character text with userLength 4 and dateLength 10, the bold ranges are 0 to 4 and 20 to
     * 30. A userLength of 0 gives an empty first span.
     */
    private fun decorateShiftText(text: String, userLength: Int, dateLength: Int): SpannableString {
        val decoratedText = SpannableString(text)
        decoratedText.setSpan(StyleSpan(Typeface.BOLD), 0, userLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        decoratedText.setSpan(StyleSpan(Typeface.BOLD), text.length - dateLength, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return decoratedText
    }

    /**
     * Refreshes the balance only on success. When an error is passed, the displayed balance is
     * left as it was.
     */
    fun onComplete(error: Error?) {
        if (error == null) findAndDisplayTotalCashInRegister()
    }


    /**
     * Both checks stop early with a log entry and an error snack, and the balance text keeps its
     * previous value. A blank currency code or a missing symbol takes the same path.
     */
    open fun findAndDisplayTotalCashInRegister() {
        val defCurrencyCode = ecrModel.configService.config.currency.defaultCurrencyCode
        if (defCurrencyCode.isNullOrBlank()) {
            Log.e(TAG, "defaultCurrencyCode was empty")
            context?.let { Snack.build(it).setBackgroundColor(Snack.COLOR_ERROR).setText(
                getString(R.string.error_no_default_currency))
                .show()
            }
            return
        }

        val defaultCurrencySymbol = ecrModel.currenciesManager.getFromCode(defCurrencyCode)?.symbol
        if (defaultCurrencySymbol.isNullOrBlank()) {
            Log.e(TAG, "Couldn't get currencySymbol from defaultCurrencyCode")
            context?.let { Snack.build(it).setBackgroundColor(Snack.COLOR_ERROR).setText(
                getString(R.string.error_no_default_currency))
                .show()
            }
            return
        }
        val eventLogAdapter = EventLogAdapter(ecrModel)
        // The time of the newest "shift" event log is taken as the start of the current shift. It
        // is null when no shift was ever logged, and it is still passed on.
        val lastShiftLog = eventLogAdapter.findNewestLogOfAType("shift")
        val shiftOpenTime = lastShiftLog?.eventTime
        // Training mode is mapped to the non-production balance, so training sales are counted
        // separately.
        val isProduction = !ecrModel.settingsProvider.trainingMode

        GlobalScope.launch {
            ecrModel.reportProvider.
            getCurrentShiftBaseCurrencyCashBalance(isProduction, shiftOpenTime) { balance ->
                if (balance != null) {
                    // The amount is formatted with two decimals, followed by a space and the
                    // currency symbol, and the whole string is bolded. A null balance leaves the
                    // text untouched.
                    val balanceString = priceFormatter.getString(balance, DEFAULT_DECIMAL_FOR_DASHBOARD_BALANCE)
                    val spannableString = SpannableString("$balanceString $defaultCurrencySymbol")
                    spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    MainScope().launch {
                        accessView {
                            requireView().findViewById<MaterialTextView>(R.id.balanceInHand)?.let {
                                it.text = spannableString
                            }
                            // Runs after the new text is set, because whether the text wraps
                            // depends on its length.
                            checkAndAdjustBalanceInHandText()
                        }
                    }
                }
            }
        }
    }

    /**
     * The number of decimals used when formatting the dashboard balance.
     */
    val DEFAULT_DECIMAL_FOR_DASHBOARD_BALANCE = 2

    /**
     * The adapter gets the model and the shift start time before any list is submitted, since it
     * needs both to compute each currency's balance.
     */
    private fun createForeignCashInHandsAdapter() {
        val eventLogAdapter = EventLogAdapter(ecrModel)
        val lastShiftLog = eventLogAdapter.findNewestLogOfAType("shift")
        val shiftOpenTime = lastShiftLog?.eventTime
        val adapter = CashInHandsAdapter()
        adapter.ecrModel = ecrModel
        adapter.shiftOpenTime = shiftOpenTime

        // Observed with viewLifecycleOwner, so updates stop when the view is destroyed. A null or
        // empty list is not submitted, so the previous list stays on screen.
        activeForeignCurrenciesViewModel.activeCurrencies.observe(viewLifecycleOwner) { currencies ->
            if (!currencies.isNullOrEmpty()) {
                adapter.submitList(currencies)
            }
                // show the foreign balance layout once any active currency has a non-zero cash balance in the current shift
                if (currencies != null) {
                    for (currency in currencies) {
                        // This balance is read synchronously on the main thread for each currency
                        // until the first non-zero total.
                        val balance = ecrModel.reportProvider.getCurrentShiftSpecifiedCurrencyCashBalanceTotal(shiftOpenTime, currency.code)
                        // compareTo is used because BigDecimal.equals also compares scale, so 0.00
                        // would not equal ZERO. Here any zero value counts as zero. The layout is
                        // only ever shown here, never hidden again.
                        if (balance.compareTo(BigDecimal.ZERO) != 0) {
                            requireView().findViewById<LinearLayout>(R.id.foreignCashBalanceLayout)?.apply {
                                visibility = View.VISIBLE
                            }
                            break
                        }
                    }
                }
            }


        // The RecyclerView gets the adapter and a vertical LinearLayoutManager only when a context
        // is available.
        context?.let { context ->
            requireView().findViewById<RecyclerView>(R.id.balanceInHandRecyclerView)?.apply {
                setAdapter(adapter)
                layoutManager = LinearLayoutManager(context)
            }
        }
    }
    /**
     * Captured in onViewCreated. They stay null if a view is missing or is not in a
     * RelativeLayout, and then nothing is restored.
     */
    var originalBalanceInHandLayoutParams: RelativeLayout.LayoutParams? = null
    var originalCashBalanceButtonLayoutParams: RelativeLayout.LayoutParams? = null


    fun checkAndAdjustBalanceInHandText() {
        // The rearrangement applies only to phones. On other devices the balance and button keep
        // their layout positions.
        if (!Device.isPhone()) return
        val balanceInHand = requireView().findViewById<MaterialTextView>(R.id.balanceInHand)
        balanceInHand?.let { bih ->
            originalBalanceInHandLayoutParams?.let { bih.layoutParams = it }
            originalCashBalanceButtonLayoutParams?.let {
                requireView().findViewById<Button>(R.id.cashBalanceButton)?.layoutParams = it
            }

            // Posted so that it runs after the text has been laid out. Before that, layout can be
            // null, and the check then fails without change.
            bih.post {
                // When the balance wraps to two or more lines, the text moves below its label and
                // the button below the text. The new params carry only these BELOW rules, not the
                // other rules of the originals.
                if (bih.layout?.lineCount?.let { it > 1 } == true) {
                    // adjust the layout
                    val layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.BELOW, requireView().findViewById<MaterialTextView>(R.id.balanceInHandLabel).id)
                    }

                    bih.layoutParams = layoutParams

                    val buttonLayoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.BELOW, bih.id)
                    }
                    requireView().findViewById<Button>(R.id.cashBalanceButton)?.layoutParams = buttonLayoutParams

                }
            }
        }
    }

    /**
     * On an error, only the error snack is shown and the user stays on the home screen. On
     * success, the snack names the user and the time, with "?" when the time is missing, and then
     * the cash register section opens.
     */
    override fun onShiftOpened(shiftOpenEvent: EventLogEntity, error: ECRError?) {
        if (error != null) {
            context?.let {
                Snack.build(it).setBackgroundColor(Snack.COLOR_ERROR).setText(error.message.toString()).show()
            }
            return
        }
        context?.let {
            Snack.build(it).setBackgroundColor(Snack.COLOR_SUCCESS).setText(
                    getString(
                        R.string.user_opened_shift,
                        shiftOpenEvent?.let { log -> ecrModel.eventLogProvider.getEventUser(log)?.name },
                        shiftOpenEvent?.eventTime?.let { eventTime -> dateFormatter.formatLongDateTime(it, eventTime) }
                            ?: "?"
                    )
            ).show()
        }
        // Navigation and the success snack happen only when no error is reported.
        hostActivity.navigator.open(Navigator.Section.CASH_REGISTER)
    }

    /**
     * The filter matches the outbound-sync progress action. From Android 13 a runtime-registered
     * receiver must state whether it is exported, and this one is registered as exported. Older
     * versions use the two-argument call.
     */
    private fun startMonitoringSynchronizationStatus() {
        val filter = IntentFilter().apply {
            addCategory("com.torratix.ecrmodel.OUTBOUND_SYNC")
            addAction("com.torratix.ecrmodel.OUTBOUND_SYNC_IN_PROGRESS")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.registerReceiver(syncNotificationReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context?.registerReceiver(syncNotificationReceiver, filter)
        }
    }

    private fun isConnectedToNetwork(context: Context) =
        NetworkConnection.isConnectedToNetwork(context)


}
