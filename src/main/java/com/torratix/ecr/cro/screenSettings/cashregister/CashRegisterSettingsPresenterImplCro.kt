/*
 * Backs the cash register settings screen by copying settings from the model's config into the
 * view and writing the user's choices back. It reaches the same config object each time through
 * view.getModel().configService.config. onViewCreated builds the adapters, wires the listeners and
 * fills the switches. saveCashRegister and saveReceipt later read the view's current states and
 * store them. Takeaway support is switched off by no-op overrides.
 */
package com.torratix.ecr.cro.screenSettings.cashregister

import com.torratix.ecr.screenSettings.cashregister.CashRegisterSettingsPresenterImpl
import com.torratix.ecr.screenSettings.cashregister.CashRegisterSettingsView
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter

class CashRegisterSettingsPresenterImplCro(
    private val view: CashRegisterSettingsView
) : CashRegisterSettingsPresenterImpl(view) {

    /**
     * The number reset adapter is created only when useResetPeriod() is true. The stored receipt
     * number start is pushed into the view before the listeners are attached.
     */
    override fun onViewCreated() {
        view.createHandingOverAdapter()
        if (useResetPeriod()) {
            view.createNumberResetAdapter()
        }
        view.createCashRegisterMainPageAdapter()
        setManualReceiptNumberStart()
        view.setAddHeaderListener()
        view.setAddFooterListener()
        view.setSaveReceiptListener()
        view.setSaveCashRegisterListener()
        view.setResetPeriodVisibility()
        view.setInvoiceTypSpinner()
        setLoginBeforePrintingSwitchChecked()
        view.setLoginBeforePrintingTouchListener()
        setCashPopupSwitchChecked()
        view.setCashPopupTouchListener()
        // The result is discarded, and the call is made for its side effect: when the option is
        // unset, the switch is checked and true is persisted. The next line then reads the stored
        // value.
        getSearchProductCodeListView()
        setSearchProductCodeListSwitchChecked()
    }

    /**
     * Takeaway is always reported as unavailable, and the matching save and switch setup do
     * nothing.
     */
    override fun getIsTakeawayAvailable() = false

    override fun saveIsTakeawayAvailable() = Unit

    override fun setTakeawaySwitchChecked() = Unit

    override fun setLoginBeforePrintingSwitchChecked() {
        view.setLoginBeforePrintingSwitchChecked(getIsLoginBeforePrintingEnable())
    }

    override fun getIsLoginBeforePrintingEnable(): Boolean {
        // An unset (null) config value counts as disabled.
        return view.getModel().configService.config.businessOptions.loginBeforePrintingEnable ?: false
    }

    override fun saveIsLoginBeforePrintingEnable() {
        view.getModel().configService.config.businessOptions.loginBeforePrintingEnable = view
            .getLoginBeforePrintingCheckedState()
    }

    /**
     * When the view returns null, nothing is written. When the text is not numeric, toInt throws
     * NumberFormatException.
     */
    override fun saveManualReceiptNumberStart() {
        val model = view.getModel()
        val stringStart = view.getManualReceiptNumberStart()
        if (stringStart != null) {
            val start = stringStart.toInt()
            // Finds the last closed receipt for this POS and establishment mark between the last
            // and next reset dates, sorted by its "index" field. When no such receipt exists, 0 is
            // passed in place of its index.
            val lastDocument = ReceiptAdapter()
                .findOneLastClosed(
                    posMark = model.configService.config.establishment.posMark,
                    establishmentMark = model.configService.config.establishment.establishmentMark,
                    fromDate = model.receiptProvider.receiptNumberBuilder.getLastResetDate(),
                    toDate = model.receiptProvider.receiptNumberBuilder.getNextResetDate(),
                    sortFieldName = "index"
                )
            model.configService.config.receipts.setManualReceiptNumberStart(
                start,
                lastDocument?.index ?: 0
            )
        }
    }

    override fun setManualReceiptNumberStart() {
        view.setManualReceiptNumberStart(getManualReceiptNumberStart())
    }

    override fun getManualReceiptNumberStart(): Int? {
        return view
            .getModel()
            .configService
            .config
            .receipts
            .manualReceiptNumberStart
    }

    override fun setCashPopupSwitchChecked() {
        view.setCashPopupSwitchChecked(getCashPopupEnable())
    }

    override fun getCashPopupEnable(): Boolean {
        return view
            .getModel()
            .configService
            .config
            .businessOptions
            .cashPopupEnable
    }

    override fun saveCashPopupEnable() {
        view
            .getModel()
            .configService
            .config
            .businessOptions
            .cashPopupEnable = view.getCashPopupCheckedState()
    }

    /**
     * Each setting is written from the view's current state, in a fixed order: main page,
     * login-before-printing, receipt number start, cash popup, and product code list view.
     */
    override fun saveCashRegister() {
        saveCashRegisterMainPageSelection()
        saveIsLoginBeforePrintingEnable()
        saveManualReceiptNumberStart()
        saveCashPopupEnable()
        saveSearchProductCodeListView()
    }

    /**
     * setValues reports its outcome through the callback. A non-null value is an error, and its
     * message is shown as an error snack. Null means nothing is shown.
     */
    private fun saveReceiptType(invoiceType: String) {
        view.getModel().configService.config.receipts.setValues(
            mapOf("invoiceType" to invoiceType)
        ) {
            if (it != null) {
                view.showSnackWithMessage(it.message, Snack.COLOR_ERROR)
            }
        }
    }

    override fun saveReceipt() {
        // When no invoice type is selected, or it has no name, the stored invoice type is left as
        // it is. The base class save still runs either way.
        view.getSelectedInvoiceType()?.name?.let {
            saveReceiptType(it)
        }
        super.saveReceipt()
    }

    private fun saveSearchProductCodeListView() {
        view.getModel().configService
            .config
            .businessOptions
            .searchProductCodeListView = view.getSearchProductCodeListCheckedState()
    }

    // Defaults to enabled and persists that choice when nothing is configured yet
    private fun getSearchProductCodeListView(): Boolean {
        val isSearchProductCodeListView = view.getModel().configService.config.businessOptions.searchProductCodeListView
        return if (isSearchProductCodeListView != null) {
            isSearchProductCodeListView
        } else {
            // The switch must be checked before saving, because saveSearchProductCodeListView
            // reads the view's checked state rather than a passed-in value.
            view.setSearchProductCodeListSwitchChecked(true)
            saveSearchProductCodeListView()
            true
        }
    }

    private fun setSearchProductCodeListSwitchChecked() {
        view.setSearchProductCodeListSwitchChecked(getSearchProductCodeListView())
    }
}
