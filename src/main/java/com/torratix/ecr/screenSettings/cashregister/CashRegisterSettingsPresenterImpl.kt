/*
 * Presenter for the cash-register settings screen that moves values between the view's spinners
 * and switches and the model's cash-register service and configuration. onViewCreated builds the
 * adapters, pushes the takeaway and login-before-printing flags from config into their switches
 * and then attaches the listeners. saveReceipt stores the handing-over method and, when
 * useResetPeriod is true, the receipt-number reset period. saveCashRegister stores the main-page
 * selection and both flags. The class is open, and several hooks here return fixed values or do
 * nothing, so useResetPeriod being true decides that the reset-period adapter is always built and
 * saved.
 */
package com.torratix.ecr.screenSettings.cashregister

import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.cashRegister.CashRegisterService
import com.torratix.ecrmodel.entity.receipt.ReceiptNumberBuilder

open class CashRegisterSettingsPresenterImpl(private var view: CashRegisterSettingsView) :
    CashRegisterSettingsPresenter {

    override fun onViewCreated() {
        // The adapters are created before setResetPeriodVisibility runs at the end, and each
        // switch gets its value from config before its touch listener is attached.
        view.createHandingOverAdapter()
        if (useResetPeriod()) {
            view.createNumberResetAdapter()
        }
        view.createCashRegisterMainPageAdapter()
        setTakeawaySwitchChecked()
        view.setTakeawayTouchListener()
        view.setInfoTakeAwayClickListener()
        setLoginBeforePrintingSwitchChecked()
        view.setLoginBeforePrintingTouchListener()
        view.setAddHeaderListener()
        view.setAddFooterListener()
        view.setSaveReceiptListener()
        view.setSaveCashRegisterListener()
        view.setResetPeriodVisibility()
    }

    override fun getCashPopupEnable(): Boolean {
        return true
    }

    override fun saveCashPopupEnable() {
    }

    override fun setCashPopupSwitchChecked() {
    }

    override fun getManualReceiptNumberStart(): Int? {
        return null
    }

    /**
     * Pushes the config flag into the view, with an unset value shown as off.
     */
    override fun setTakeawaySwitchChecked() {
        view.setTakeawaySwitchChecked(getIsTakeawayAvailable())
    }

    override fun getIsTakeawayAvailable(): Boolean {
        // A null in config is read as false, so a flag that was never stored shows the switch
        // unchecked.
        return view.getModel().configService.config.takeaway.takeawayAvailable ?: false
    }


    override fun saveIsTakeawayAvailable() {
        // This copies the current switch state into the config field and does not reread it first.
        view.getModel().configService.config.takeaway.takeawayAvailable = view.getTakeawayCheckedState()
    }

    override fun saveManualReceiptNumberStart() {
    }

    override fun setLoginBeforePrintingSwitchChecked() {
        view.setLoginBeforePrintingSwitchChecked(getIsLoginBeforePrintingEnable())
    }

    override fun getIsLoginBeforePrintingEnable(): Boolean {
        return view.getModel().configService.config.businessOptions.loginBeforePrintingEnable ?: false
    }

    override fun saveIsLoginBeforePrintingEnable() {
        view.getModel().configService.config.businessOptions.loginBeforePrintingEnable =
            view.getLoginBeforePrintingCheckedState()
    }

    override fun setManualReceiptNumberStart() {
    }

    override fun useResetPeriod(): Boolean {
        return true
    }

    override fun saveReceipt() {
        val model = view.getModel()
        val handingOverStringList = view.getHandingOverElementList()
        val handingOverSelectedItem = view.getHandingOverSelectedItem()
        // This finds the selected label by string equality. It yields null when nothing is
        // selected or when the label is not in the list.
        var handingOverMethod =
            handingOverStringList.firstOrNull {
                it == handingOverSelectedItem
            }

        //set a default value if no value was selected
        if (handingOverMethod == null) handingOverMethod =
            CashRegisterService.HandingOverMethod.defaultValue().showLabel()

        // The label is turned into an enum by convertToEnum, then into a name by toString and back
        // into a constant by valueOf. With no selection, the label of defaultValue() goes through
        // the same path.
        model.cashRegisterService.setHandingOverMethod(
            CashRegisterService.HandingOverMethod.valueOf(
                CashRegisterService.HandingOverMethod.convertToEnum(handingOverMethod).toString()
            ))

        if (useResetPeriod()) {
            // select a default periodic reset if no value is selected
            val resetPeriodList = view.getResetPeriodList()
            val resetPeriodSelectedItem = view.getResetPeriodSelectedItem()
            // Enum constants are single instances, so === here matches ==. With no selected item
            // the period falls back to YEARLY.
            val resetPeriod = resetPeriodList.firstOrNull { it === resetPeriodSelectedItem }
                ?: ReceiptNumberBuilder.ResetPeriod.YEARLY

            //save the selected reset period to the configuration
            model.receiptProvider.receiptNumberBuilder.resetPeriod = resetPeriod
            // The period is stored by its enum name under "resetPeriod". The callback shows the
            // error message in an error snack, and a null error leads to the success snack
            // instead.
            model.configService.config.local.setValues(
                mapOf("resetPeriod" to resetPeriod.name)
            ) { error ->
                error?.let {
                    view.showSnackWithMessage(it.message, Snack.COLOR_ERROR)
                }
                    ?: run {
                        view.showSnackWithResource(
                            R.string.settings_general_receipt_reset_period_changed_successfully,
                            Snack.COLOR_SUCCESS
                        )
                    }
            }
        } else {
            // Without reset periods only the handing-over method was saved above, and the same
            // success message is shown at once.
            view.showSnackWithResource(
                R.string.settings_general_receipt_reset_period_changed_successfully,
                Snack.COLOR_SUCCESS
            )
        }


    }

    /**
     * Each of the three saves runs in this order. Only the main-page step shows a snack.
     */
    override fun saveCashRegister() {
        saveCashRegisterMainPageSelection()
        saveIsTakeawayAvailable()
        saveIsLoginBeforePrintingEnable()
    }

    override fun saveCashRegisterMainPageSelection() {
        val model = view.getModel()
        val cashRegisterMainPageStringList = view.getCashRegisterMainPageElementList()
        val cashRegisterMainPageSelectedItem = view.getCashRegisterMainPageSelectedItem()
        var cashRegisterMainPageMethod =
            cashRegisterMainPageStringList.firstOrNull {
                it == cashRegisterMainPageSelectedItem
            }

        //set a default value if no value was selected
        if (cashRegisterMainPageMethod == null) cashRegisterMainPageMethod =
            CashRegisterService.ScreenSelection.defaultValue().showLabel()

        // Same label-to-enum round trip as the handing-over method, with
        // ScreenSelection.defaultValue() as the fallback label.
        model.cashRegisterService.setMainScreenSelection(
                CashRegisterService.ScreenSelection.valueOf(
                    CashRegisterService.ScreenSelection.convertToEnum(
                        cashRegisterMainPageMethod
                    ).toString()
                )
        )
        view.showSnackWithResource(
            R.string.settings_general_cash_register_changed_successfully,
            Snack.COLOR_SUCCESS
        )
    }

    /**
     * A null view is ignored and the previous view stays bound.
     */
    override fun setView(view: CashRegisterSettingsView?) {
        view?.let {
            this.view = it
        }
    }
}
