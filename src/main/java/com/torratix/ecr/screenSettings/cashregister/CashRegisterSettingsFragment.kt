/*
 * Runs the cash register settings screen as the view half of a presenter pair. The presenter is
 * created in onCreate, and onViewCreated locks the main drawer and hands control to
 * presenter.onViewCreated. The spinner-building and listener-setting methods fill widgets from the
 * model, and keep the spinner lists in fields so the presenter can read them back with the
 * selected items when saving. onResume re-selects the spinners from the model's current settings
 * and asks the presenter to refresh both switches.
 */
package com.torratix.ecr.screenSettings.cashregister

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import com.torratix.ecr.Application
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.cashRegister.CashRegisterService
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptNumberBuilder
import com.google.android.material.button.MaterialButton

open class CashRegisterSettingsFragment : BaseViewStubFragment(),
                                     AddHeaderFooterDialogFragment.OnHeaderFooterDialogClosed,
                                     CashRegisterSettingsView {

    /**
     * Set either through setPresenter or by createPresenter in onCreate, and used from
     * onViewCreated onward.
     */
    private lateinit var presenter: CashRegisterSettingsPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        // The guard keeps a presenter injected through setPresenter before onCreate instead of
        // replacing it. The presenter is assigned before super.onCreate runs.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource() = R.layout.fragment_cash_register_settings

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity(this).mainDrawer.configure(MainDrawer.Behavior.LOCKED)
        presenter.onViewCreated()
    }

    override fun onResume() {
        super.onResume()
        // Re-selects from the model's stored strings so the spinners match the saved settings on
        // every return to the screen. The view!! calls throw if the view has already been
        // destroyed.
        view!!.findViewById<Spinner>(R.id.cashRegisterMainPageSpinner)
            .selectItem(ecrModel.cashRegisterService.getMainScreenSelectionInString())
        view!!.findViewById<Spinner>(R.id.handingOverSpinner)
            .selectItem(ecrModel.cashRegisterService.getHandingOverMethodInString())
        presenter.setTakeawaySwitchChecked()
        presenter.setLoginBeforePrintingSwitchChecked()
    }

    /**
     * Labels in the order ORDERS, TABLES, CASH_REGISTER, returned unchanged by
     * getCashRegisterMainPageElementList.
     */
    var cashRegisterMainPageSpinnerElementList = arrayListOf<String>()

    override fun createCashRegisterMainPageAdapter() {
        // If the fragment has no context, nothing is built and the list keeps its previous value.
        context?.let { context ->
            CashRegisterService.ScreenSelection.setContext(context.resources)
            cashRegisterMainPageSpinnerElementList = arrayListOf(
                CashRegisterService.ScreenSelection.ORDERS.showLabel(),
                CashRegisterService.ScreenSelection.TABLES.showLabel(),
                CashRegisterService.ScreenSelection.CASH_REGISTER.showLabel()
            )

            view!!.findViewById<Spinner>(R.id.cashRegisterMainPageSpinner)
                .setList(cashRegisterMainPageSpinnerElementList)
            view!!.findViewById<Spinner>(R.id.cashRegisterMainPageSpinner)
                .selectItem(ecrModel.cashRegisterService.getMainScreenSelectionInString())
        }
    }

    companion object {
        const val TAG = "CashRegisterSettingsFragment"
    }

    /**
     * Holds every ResetPeriod except NONE once createNumberResetAdapter has run, and is returned
     * by getResetPeriodList.
     */
    var resetPeriodSpinnerElementList = arrayListOf<ReceiptNumberBuilder.ResetPeriod>()
    var handingOverSpinnerElementList = arrayListOf<String>()

    override fun createHandingOverAdapter() {
        context?.let { context ->
            if (((activity?.application) as? Application)?.receiptPublisherEnabled == true) {
                view!!.findViewById<Spinner>(R.id.handingOverSpinner)?.visibility = View.VISIBLE
                CashRegisterService.HandingOverMethod.setContext(context)
                handingOverSpinnerElementList = arrayListOf(
                    CashRegisterService.HandingOverMethod.PRINT.showLabel(),
                    CashRegisterService.HandingOverMethod.EMAIL.showLabel(),
                    CashRegisterService.HandingOverMethod.PROMPT.showLabel()
                )
                view!!.findViewById<Spinner>(R.id.handingOverSpinner)
                    ?.setList(handingOverSpinnerElementList)
                view!!.findViewById<Spinner>(R.id.handingOverSpinner)
                    ?.selectItem(ecrModel.cashRegisterService.getHandingOverMethodInString())
            } else {
                // In this branch the handing-over list is left as it was, which is empty unless it
                // was filled earlier.
                view!!.findViewById<Spinner>(R.id.handingOverSpinner)?.visibility = View.GONE
            }
        }
    }

    override fun createNumberResetAdapter() {
        context?.let { context ->
            ReceiptNumberBuilder.ResetPeriod.setResetPeriodContext(context)
            // Copies all enum values and then drops NONE, so NONE can never be picked in the
            // spinner.
            resetPeriodSpinnerElementList = ArrayList(ReceiptNumberBuilder.ResetPeriod.values().toMutableList())
            resetPeriodSpinnerElementList.remove(ReceiptNumberBuilder.ResetPeriod.NONE)
            view!!.findViewById<Spinner>(R.id.resetPeriodSpinner)
                .setList(resetPeriodSpinnerElementList)
            // Preselects the reset period currently stored on the model's receipt number builder.
            view!!.findViewById<Spinner>(R.id.resetPeriodSpinner)
                .selectItem(ecrModel.receiptProvider.receiptNumberBuilder.resetPeriod)
        }
    }

    /**
     * Called back by AddHeaderFooterDialogFragment, and shows its message in a success-coloured
     * snack.
     */
    override fun onHeaderFooterDialogClosed(message: String) {
        context?.let { context ->
            Snack.build(context).setBackgroundColor(Snack.COLOR_SUCCESS).setText(message).show()
        }
    }


    /**
     * Exposes the fragment's ecrModel to the presenter.
     */
    override fun getModel(): Model = ecrModel

    override fun setInvoiceTypSpinner() {}

    override fun setResetPeriodVisibility() {
        // The presenter alone decides whether the reset period spinner is shown.
        if (presenter.useResetPeriod()) {
            view!!.findViewById<Spinner>(R.id.resetPeriodSpinner).visibility = View.VISIBLE
        } else {
            view!!.findViewById<Spinner>(R.id.resetPeriodSpinner).visibility = View.GONE
        }
    }

    override fun setTakeawaySwitchChecked(checked: Boolean) {
        view!!.findViewById<Switch>(R.id.takeawaySwitch).isChecked = checked
    }

    override fun getTakeawayCheckedState(): Boolean {
        return view!!.findViewById<Switch>(R.id.takeawaySwitch).isChecked
    }

    override fun setTakeawayTouchListener() {
        // Returning true for ACTION_MOVE consumes drags, so the switch cannot be toggled by
        // sliding. Other touch events return false and still reach the switch.
        view!!.findViewById<Switch>(R.id.takeawaySwitch).setOnTouchListener { _, event ->
            event.actionMasked == MotionEvent.ACTION_MOVE
        }
    }

    override fun setInfoTakeAwayClickListener() {
        view!!.findViewById<View>(R.id.infoTakeAway)?.setOnClickListener { _ ->
            context?.let { context ->
                Snack.build(context).setBackgroundColor(Snack.COLOR_INFO)
                    .setText(getString(R.string.takeaway_info)).setTextCentered().show()
            }
        }
    }

    override fun setLoginBeforePrintingSwitchChecked(checked: Boolean) {
        view!!.findViewById<Switch>(R.id.loginPrintingSwitch).isChecked = checked
    }

    override fun getLoginBeforePrintingCheckedState(): Boolean {
        return view!!.findViewById<Switch>(R.id.loginPrintingSwitch).isChecked
    }

    override fun setLoginBeforePrintingTouchListener() {
        // Same drag-blocking rule as the takeaway switch.
        view!!.findViewById<Switch>(R.id.loginPrintingSwitch).setOnTouchListener { _, event ->
            event.actionMasked == MotionEvent.ACTION_MOVE
        }
    }

    override fun setSearchProductCodeListSwitchChecked(isChecked: Boolean) {}

    override fun setCashPopupSwitchChecked(checked: Boolean) {}

    override fun setCashPopupTouchListener() {}

    override fun getCashPopupCheckedState(): Boolean {
        return true
    }

    override fun getSearchProductCodeListCheckedState(): Boolean {
        return true
    }

    override fun setManualReceiptNumberStart(value: Int?) {}

    override fun getManualReceiptNumberStart(): Int? {
        return null
    }

    override fun setAddHeaderListener() {
        view!!.findViewById<MaterialButton>(R.id.addHeader).setOnClickListener {
            // The constructor argument is true for a header and false for a footer. The target
            // fragment is set to this, which gives the dialog a reference to this fragment's
            // OnHeaderFooterDialogClosed implementation.
            val dialogFragment = AddHeaderFooterDialogFragment(true)
            dialogFragment.setTargetFragment(this, 0)
            // The header and footer dialogs share the same tag.
            dialogFragment.show(parentFragmentManager, "CashRegisterSettingsFragmentAddHeaderFooterDialogFragment")
        }
    }

    override fun setAddFooterListener() {
        view!!.findViewById<MaterialButton>(R.id.addFooter).setOnClickListener {
            val dialogFragment = AddHeaderFooterDialogFragment(false)
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(parentFragmentManager, "CashRegisterSettingsFragmentAddHeaderFooterDialogFragment")
        }
    }

    override fun getSelectedInvoiceType(): ReceiptEntity.Companion.InvoiceType? {
        return null
    }

    override fun setSaveReceiptListener() {
        view!!.findViewById<MaterialButton>(R.id.saveReceipt).setOnClickListener {
            presenter.saveReceipt()
        }
    }

    override fun getResetPeriodList(): ArrayList<ReceiptNumberBuilder.ResetPeriod> {
        return resetPeriodSpinnerElementList
    }

    override fun getResetPeriodSelectedItem(): ReceiptNumberBuilder.ResetPeriod {
        // The cast throws if the spinner has no ResetPeriod selected.
        return view!!.findViewById<Spinner>(R.id.resetPeriodSpinner).getSelectedItem<ReceiptNumberBuilder.ResetPeriod>() as ReceiptNumberBuilder.ResetPeriod
    }

    override fun getHandingOverElementList(): ArrayList<String> {
        return handingOverSpinnerElementList
    }

    override fun getHandingOverSelectedItem(): String {
        // The cast throws if nothing is selected, so the caller needs a populated, visible
        // spinner.
        return view!!.findViewById<Spinner>(R.id.handingOverSpinner).getSelectedItem<String>() as String
    }

    override fun setSaveCashRegisterListener() {
        view!!.findViewById<MaterialButton>(R.id.saveCashRegister).setOnClickListener {
            presenter.saveCashRegister()
        }
    }

    override fun getCashRegisterMainPageElementList(): ArrayList<String> {
        return cashRegisterMainPageSpinnerElementList
    }

    override fun getCashRegisterMainPageSelectedItem(): String {
        // The returned label can be compared against cashRegisterMainPageSpinnerElementList to
        // find which screen was chosen.
        return view!!.findViewById<Spinner>(R.id.cashRegisterMainPageSpinner).getSelectedItem<String>() as String
    }

    override fun showSnackWithMessage(message: String?, color: Int) {
        context?.let { context ->
            Snack.build(context)
                .setBackgroundColor(color)
                .setText(message ?: getString(R.string.dash))
                .show()
        }
    }

    /**
     * The resource id is resolved with getString before display, and nothing is shown when there
     * is no context.
     */
    override fun showSnackWithResource(messageId: Int, color: Int) {
        context?.let { ctx ->
            Snack.build(ctx).setBackgroundColor(color).setText(getString(messageId)).show()
        }
    }

    override fun setPresenter(presenter: CashRegisterSettingsPresenter) {
        this.presenter = presenter
    }

    /**
     * Default factory, and the class is open so subclasses can supply another presenter.
     */
    override fun createPresenter(): CashRegisterSettingsPresenter {
        return CashRegisterSettingsPresenterImpl(this)
    }
}
