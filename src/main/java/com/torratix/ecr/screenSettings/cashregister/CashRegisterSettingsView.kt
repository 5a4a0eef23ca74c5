/*
 * Contract that the cash-register settings screen fulfils for its presenter: it supplies the
 * model, builds the spinner adapters, reports labels, selections and switch states, and shows
 * result snacks.
 */
package com.torratix.ecr.screenSettings.cashregister

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptNumberBuilder

import java.util.ArrayList

interface CashRegisterSettingsView : BaseView<CashRegisterSettingsPresenter> {

    /**
     * Presenters reach config and services only through this model.
     */
    fun getModel(): Model

    fun createHandingOverAdapter()
    fun getHandingOverElementList(): ArrayList<String>
    /**
     * May be null, and the presenter then falls back to the enum's default label.
     */
    fun getHandingOverSelectedItem(): String?

    fun createCashRegisterMainPageAdapter()
    fun getCashRegisterMainPageElementList(): ArrayList<String>
    fun getCashRegisterMainPageSelectedItem(): String?


    fun createNumberResetAdapter()
    fun getResetPeriodList(): ArrayList<ReceiptNumberBuilder.ResetPeriod>
    /**
     * A null selection makes the presenter store YEARLY.
     */
    fun getResetPeriodSelectedItem(): ReceiptNumberBuilder.ResetPeriod?

    /**
     * Hide or show the receipt number reset section in the view
     * */
    fun setResetPeriodVisibility()

    fun setSaveCashRegisterListener()
    fun setSaveReceiptListener()
    fun setAddHeaderListener()
    fun setAddFooterListener()
    fun setCashPopupTouchListener()
    fun setCashPopupSwitchChecked(checked: Boolean)
    /**
     * Switch getters are read at save time and copied straight into config.
     */
    fun getCashPopupCheckedState(): Boolean
    fun setLoginBeforePrintingTouchListener()
    fun setTakeawayTouchListener()
    fun setInfoTakeAwayClickListener()
    fun setLoginBeforePrintingSwitchChecked(checked: Boolean)
    fun setTakeawaySwitchChecked(checked: Boolean)
    fun getLoginBeforePrintingCheckedState(): Boolean
    fun getTakeawayCheckedState(): Boolean
    fun setManualReceiptNumberStart(value: Int?)
    fun getManualReceiptNumberStart(): Int?
    fun setInvoiceTypSpinner()
    fun getSelectedInvoiceType(): ReceiptEntity.Companion.InvoiceType?
    fun setSearchProductCodeListSwitchChecked(isChecked: Boolean)
    fun getSearchProductCodeListCheckedState(): Boolean
    /**
     * The color is one of the Snack color constants, such as COLOR_SUCCESS or COLOR_ERROR.
     */
    fun showSnackWithResource(messageId: Int, color: Int)
    /**
     * The message can be null when it comes from an error without text.
     */
    fun showSnackWithMessage(message: String?, color: Int)
}
