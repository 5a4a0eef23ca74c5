/*
 * Adapts the shared home screen to fiscalization. It shows or hides the tips panel and redraws the
 * fiscalization layout when the settings listener reports setup. While the register may not be
 * used, it points at the settings. It loads three balance figures in the background and posts each
 * one to the view, and it holds back shift closing while unfiscalized receipts remain.
 * createPresenter creates the specialised presenter and keeps it in presenterCro for the
 * fiscalization layout.
 */
package com.torratix.ecr.cro.screenHome.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torratix.ecr.MainActivity
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenHome.home.checkUpdatesDialog.CheckUpdatesDialogFragmentCro
import com.torratix.ecr.cro.utils.FiscalizationSetupListener
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.screenHome.home.HomeFragment
import com.torratix.ecr.screenHome.home.HomeFragmentPresenter
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Home screen of the Croatian build: shows the shift's balance, cash in hand (with cash tips), the
 * deposits and the tips, and offers to fiscalize the receipts still left unfiscalized before a
 * shift is closed.
 */
class HomeFragmentCro : HomeFragment() {

    /**
     * Created on first use, which is the observer set up in onViewCreated.
     */
    internal val fiscalizationSetupListener: FiscalizationSetupListener by lazy(
        FiscalizationSetupListenerProvider(this, null, null)
    )

    /**
     * Assigned in createPresenter. The isInitialized check keeps the observer from touching it
     * before then.
     */
    private lateinit var presenterCro: HomeFragmentPresenterCroImpl

    override fun createPresenter(): HomeFragmentPresenter =
        HomeFragmentPresenterCroImpl(this).also { presenterCro = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the layout has no such view, nothing is changed.
        requireView().findViewById<LinearLayout>(R.id.tipsBalanceLayout)?.visibility =
            if (showTipFeature()) View.VISIBLE else View.GONE

        // Once the fiscalization is set up in the settings, the home screen shows the new state.
        fiscalizationSetupListener.liveDataListener.observe(viewLifecycleOwner) { isSetUp ->
            if (isSetUp == true && ::presenterCro.isInitialized) {
                // Only a true value redraws. False or null leave the layout as it is.
                accessView { presenterCro.prepareFiscalizationLayout(ecrModel) }
            }
        }

        showFiscalizationSettingsArrow()
    }

    /**
     * While the device may not be used yet (the migration is not finished), an animated arrow
     * points at the fiscalization settings button.
     */
    private fun showFiscalizationSettingsArrow() {
        context?.let { ctx ->
            val arrow = requireView().findViewById<AppCompatImageView>(R.id.arrowImageViewHome) ?: return
            val mainActivity = activity as? MainActivity
            // Outside MainActivity the arrow is hidden, just as it is once canUseEcr returns true.
            if (mainActivity == null || mainActivity.canUseEcr()) {
                arrow.visibility = View.GONE
            } else {
                arrow.visibility = View.VISIBLE
                // If the animated drawable cannot be created, the arrow stays visible with no new
                // image.
                val animation = AnimatedVectorDrawableCompat.create(ctx, R.drawable.ic_home_arrow_anim) ?: return
                animation.registerAnimationCallback(AnimationRestartCallback(Handler(Looper.getMainLooper()), animation))
                arrow.setImageDrawable(animation)
                animation.start()
            }
        }
    }

    /**
     * True only when the app is a CroApplication that says so. A detached fragment gets false.
     */
    fun showTipFeature(): Boolean =
        (context?.applicationContext as? CroApplication)?.shouldShowTipFeature() == true

    override fun openUpdateDialog() {
        CheckUpdatesDialogFragmentCro().apply {
            show(this@HomeFragmentCro.parentFragmentManager, "HomeFragmentCheckUpdatesDialog")
            // The dialog reaches this fragment through targetFragment.
            setTargetFragment(this@HomeFragmentCro, 0)
        }
    }

    /**
     * The shift's balance, cash in hand and deposits are read by the shift id of the current
     * shift.
     */
    override fun findAndDisplayTotalCashInRegister() {
        val defCurrencyCode = ecrModel.configService.config.currency.defaultCurrencyCode
        val defaultCurrencySymbol =
            if (defCurrencyCode.isNullOrBlank()) null else ecrModel.currenciesManager.getFromCode(defCurrencyCode)?.symbol
        // Both failures log different messages, show an error snack if the fragment is attached,
        // and load no balance.
        if (defaultCurrencySymbol.isNullOrBlank()) {
            Log.e(TAG, if (defCurrencyCode.isNullOrBlank()) "defaultCurrencyCode was empty" else "Couldn't get currencySymbol from defaultCurrencyCode")
            context?.let { Snack.build(it).setBackgroundColor(Snack.COLOR_ERROR).setText(getString(R.string.error_no_default_currency)).show() }
            return
        }
        // Training mode makes the balance queries use non-production data.
        val isProduction = !ecrModel.settingsProvider.trainingMode

        // GlobalScope without a dispatcher runs on Dispatchers.Default, and the three reports are
        // requested in order from that one coroutine, independent of the fragment's lifecycle.
        GlobalScope.launch {
            ecrModel.reportProvider.getCurrentShiftBaseCurrencyBalanceCro(
                CashBalanceCallback(this@HomeFragmentCro, defaultCurrencySymbol)
            )
            ecrModel.reportProvider.getCurrentShiftBaseCurrencyCashBalanceCro(
                isProduction, CashAndTipsCallback(this@HomeFragmentCro, defaultCurrencySymbol)
            )
            ecrModel.reportProvider.getDepositShiftBaseCurrencyBalanceCro(isProduction) { deposit ->
                val strVal = priceFormatter.getString(deposit, DEFAULT_DECIMAL_FOR_DASHBOARD_BALANCE)
                // The text is the formatted value, a space and the symbol, with all of it in bold.
                val totalDeposit = SpannableString("$strVal $defaultCurrencySymbol").apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // MainScope uses the main dispatcher, so the view is updated on the UI thread
                // whatever thread the report callback ran on.
                MainScope().launch {
                    displayTotalCashInRegister(totalDeposit)
                }
            }
        }
    }

    /**
     * Before an open shift is closed, receipts that are still unfiscalized are offered for
     * fiscalization.
     */
    override fun proceedWithShiftProcess() {
        // Only an open shift is checked. Otherwise the base flow runs directly.
        if (ecrModel.cashRegisterService.isCurrentShiftOpen) {
            // The dialog appears only when at least one unfiscalized receipt exists.
            val unfiscalizedCount = ecrModel.receiptProvider.getUnfiscalizedReceiptsCount(false).toInt()
            if (unfiscalizedCount > 0) {
                showUnfiscalizedReceiptsDialog(unfiscalizedCount)
                return
            }
        }
        super.proceedWithShiftProcess()
    }

    private fun showUnfiscalizedReceiptsDialog(unfiscalizedCount: Int) {
        // The positive and neutral buttons get null listeners here and real ones after showing,
        // because a listener set on the Button itself keeps the dialog from closing on its own
        // when clicked.
        val dialog = AlertDialog.Builder(context, R.style.ECRAlertDialogs)
            .setTitle(getString(R.string.warning_label))
            .setMessage(getString(R.string.unfiscalized_receipts_existing, unfiscalizedCount.toString()))
            .setIcon(context?.getDrawable(R.drawable.ic_warning))
            .setPositiveButton(getString(R.string.fiscalize), null)
            .setNeutralButton(getString(R.string.close_shift_anyway), null)
            .setNegativeButton(getString(R.string.button_cancel)) { d, _ -> d.dismiss() }
            .create()
            .showWithFlags()

        (dialog as? AlertDialog)?.let { alertDialog ->
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                // The dialog stays open while the receipts are fiscalized, and it is handed to the
                // result display.
                fiscalizeUnfiscalizedReceipts(alertDialog)
            }
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
                alertDialog.dismiss()
                // Closing anyway skips the fiscalization and goes straight to the shift closing
                // dialog.
                openShiftClosingDialog()
            }
        }
    }

    /**
     * The receipts are fiscalized one after another on the fiscalization thread; the result is
     * shown on the main thread once all of them have been tried.
     */
    private fun fiscalizeUnfiscalizedReceipts(dialog: AlertDialog) {
        // All three buttons stay disabled for the rest of the run, so the dialog cannot be closed
        // or started again from its buttons.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = false
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled = false

        // One counter is shared by every ReceiptFiscalizedCallback and read later by
        // showFiscalizationResult.
        val fiscalizedReceiptsCount = Ref.IntRef()
        // The background fiscalization is stopped meanwhile, so no receipt is sent twice at once.
        ecrModel.fiscalizationService.stop()
        handler.post {
            // toList takes a snapshot of the receipts, so the total shown later is the number
            // found at this moment.
            val unfiscalizedReceipts = ecrModel.receiptProvider.findNonFiscalizedReceipts().toList()
            unfiscalizedReceipts.forEach { unfiscalizedReceipt ->
                val receiptNumber = unfiscalizedReceipt.closedReceiptNumber ?: return@forEach
                val closedAt = unfiscalizedReceipt.closedAt ?: return@forEach
                ecrModel.fiscalizationService.fiscalize(
                    unfiscalizedReceipt,
                    receiptNumber,
                    closedAt,
                    ReceiptFiscalizedCallback(unfiscalizedReceipt, fiscalizedReceiptsCount, this)
                )
            }
            // The background service is restarted once every fiscalize call has been issued.
            ecrModel.fiscalizationService.start()
            MainThreadExecutor().execute {
                showFiscalizationResult(fiscalizedReceiptsCount, unfiscalizedReceipts.size, dialog)
            }
        }
    }
}
