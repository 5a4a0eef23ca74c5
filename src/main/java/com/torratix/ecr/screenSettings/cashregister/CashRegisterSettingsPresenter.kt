/*
 * Declares what the settings fragment can ask of its presenter, bound through BasePresenter to a
 * nullable CashRegisterSettingsView. The fragment itself calls onViewCreated, useResetPeriod, the
 * takeaway and login-before-printing refreshes, saveReceipt and saveCashRegister.
 */
package com.torratix.ecr.screenSettings.cashregister

import com.torratix.ecr.BasePresenter

interface CashRegisterSettingsPresenter : BasePresenter<CashRegisterSettingsView?> {
    fun setLoginBeforePrintingSwitchChecked()
    fun getIsLoginBeforePrintingEnable(): Boolean
    fun saveIsLoginBeforePrintingEnable()
    fun setTakeawaySwitchChecked()
    fun getIsTakeawayAvailable(): Boolean
    fun saveIsTakeawayAvailable()
    fun setCashPopupSwitchChecked()
    fun getCashPopupEnable(): Boolean
    fun saveCashPopupEnable()
    fun setManualReceiptNumberStart()
    fun getManualReceiptNumberStart(): Int?
    fun saveManualReceiptNumberStart()
    fun saveReceipt()
    fun saveCashRegister()
    fun saveCashRegisterMainPageSelection()
    /**
     * Decides whether the fragment shows or hides its reset period spinner.
     */
    fun useResetPeriod() : Boolean

    fun onViewCreated()
}
