/*
 * Adapts the cash register settings screen by inflating its layout into a view stub and binding
 * switches for the cash popup and the product code list view. It also shows an admin-only field
 * for the manual receipt number start, a reset period spinner offering only yearly reset, and an
 * invoice type spinner limited to R, R1 and R2. The takeaway hooks are empty, and the takeaway
 * state always reads false. presenterCro is created in createPresenter and must exist before
 * onResume, which asks it to push the cash popup state back into the switch. Each getter and
 * setter looks its view up through requireView, so they work only while the fragment's view
 * exists.
 */
package com.torratix.ecr.cro.screenSettings.cashregister

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Switch
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenSettings.cashregister.CashRegisterSettingsFragment
import com.torratix.ecr.screenSettings.cashregister.CashRegisterSettingsPresenter
import com.torratix.ecr.screenSettings.cashregister.CashRegisterSettingsView
import com.torratix.ecr.views.Spinner
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity.Companion.InvoiceType
import com.torratix.ecrmodel.entity.receipt.ReceiptNumberBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class CashRegisterSettingsFragmentCro : CashRegisterSettingsFragment() {

    private var receiptTypesList: ArrayList<InvoiceType> = ArrayList()
    /**
     * lateinit: reading it before createPresenter has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenterCro: CashRegisterSettingsPresenterImplCro

    override fun createPresenter(): CashRegisterSettingsPresenter {
        presenterCro = CashRegisterSettingsPresenterImplCro(this)
        return presenterCro
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_viewstub, container, false)
        val viewStub = view.findViewById<ViewStub>(R.id.fragmentViewStub)
        // The stub must get its layout before inflate, and afterViewStubInflated runs only once
        // the stub's views are in the hierarchy.
        viewStub.layoutResource = getViewStubLayoutResource()
        viewStub.inflate()
        afterViewStubInflated(view)
        return view
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_cash_register_settings
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The role must equal the exact string "admin"; for any other role or no user, the field
        // keeps the visibility set in the layout.
        if (ecrModel.userService.currentUser?.role == "admin") {
            view.findViewById<TextInputLayout>(R.id.cashRegisterManualReceiptNumberStartEditTextLayout)?.apply { visibility = View.VISIBLE }
        }
    }

    override fun onResume() {
        super.onResume()
        presenterCro.setCashPopupSwitchChecked()
    }

    override fun setManualReceiptNumberStart(value: Int?) {
        // A null value leaves whatever text the field already holds.
        if (value != null) {
            requireView().findViewById<TextInputEditText>(R.id.cashRegisterManualReceiptNumberStartEditText).setText(value.toString())
        }
    }

    /**
     * Blank text gives null; other text is trimmed and parsed, and non-numeric or overflowing
     * input gives null too, so no start number is saved.
     */
    override fun getManualReceiptNumberStart(): Int? {
        return requireView().findViewById<TextInputEditText>(R.id.cashRegisterManualReceiptNumberStartEditText).text?.let {
            if (it.isNotBlank()) {
                // For example, " 42 " trims to "42" and gives 42, while "4a" or "3000000000"
                // (above Int.MAX_VALUE, 2147483647) gives null.
                it.trim().toString().toIntOrNull()
            } else null
        }
    }

    /**
     * Takeaway is not offered here, so its setters and listener hooks do nothing.
     */
    override fun setTakeawaySwitchChecked(checked: Boolean) {}

    override fun setTakeawayTouchListener() {}

    override fun setCashPopupSwitchChecked(checked: Boolean) {
        requireView().findViewById<Switch>(R.id.cashPopupSwitch).isChecked = checked
    }

    override fun setCashPopupTouchListener() {
        // Returning true for ACTION_MOVE consumes drag events, so the switch cannot be slid; taps
        // still reach it and toggle it.
        requireView().findViewById<Switch>(R.id.cashPopupSwitch).setOnTouchListener { _, motionEvent ->
            motionEvent.actionMasked == MotionEvent.ACTION_MOVE
        }
    }

    override fun setInfoTakeAwayClickListener() {

    }

    override fun getTakeawayCheckedState(): Boolean {
        return false
    }

    override fun getCashPopupCheckedState(): Boolean {
        return requireView().findViewById<Switch>(R.id.cashPopupSwitch).isChecked
    }

    override fun setSearchProductCodeListSwitchChecked(isChecked: Boolean) {
        requireView().findViewById<Switch>(R.id.enableListViewSwitch).isChecked = isChecked
    }

    override fun getSearchProductCodeListCheckedState(): Boolean {
        return requireView().findViewById<Switch>(R.id.enableListViewSwitch).isChecked
    }

    override fun createNumberResetAdapter() {
        // Without an attached context, no reset period list is set up at all.
        context?.also {
            ReceiptNumberBuilder.ResetPeriod.setResetPeriodContext(it)
            // Only yearly reset is offered; the spinner is then asked to select the receipt number
            // builder's current reset period.
            resetPeriodSpinnerElementList = arrayListOf(ReceiptNumberBuilder.ResetPeriod.YEARLY)
            requireView().findViewById<Spinner>(R.id.resetPeriodSpinner).setList(resetPeriodSpinnerElementList)
            requireView().findViewById<Spinner>(R.id.resetPeriodSpinner).selectItem(ecrModel.receiptProvider.receiptNumberBuilder.resetPeriod)
        }
    }

    override fun setInvoiceTypSpinner() {
        //Invoice types
        receiptTypesList = arrayListOf(InvoiceType.R, InvoiceType.R1, InvoiceType.R2)
        requireView().findViewById<Spinner>(R.id.invoiceTypeSpinner)?.apply {
            setList(receiptTypesList)
        }
        //Select invoice type
        val invoiceTypeName = ecrModel.configService.config.receipts.invoiceType
        requireView().findViewById<Spinner>(R.id.invoiceTypeSpinner)?.apply {
            // Matches the configured name against the enum names, e.g. "R1" selects R1; an unknown
            // or null name falls back to the first entry, R.
            selectItem(receiptTypesList.firstOrNull { invoiceTypeName == it.name } ?: receiptTypesList.first())
        }
    }

    override fun getSelectedInvoiceType(): InvoiceType? {
        // The safe call returns null instead of failing when the spinner is absent from the
        // layout.
        return requireView().findViewById<Spinner>(R.id.invoiceTypeSpinner)?.getSelectedItem<InvoiceType>()
    }
}
