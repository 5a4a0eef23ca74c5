/*
 * Dialog where the user types a cash amount on a numpad and then deposits it, withdraws it, or,
 * when no shift is open, opens a shift with that amount as its opening deposit. Key presses go
 * through priceInputBuilder, and its text is copied into an input field that takes no keyboard
 * input. When the view is created, the current shift's cash total is loaded into totalCash, and
 * withdrawals above it are refused. A deposit passes through depositAmount, then saveDeposit
 * directly or openShift followed by saveDeposit(true, event). Results reach the home screen
 * through the presenter or the target fragment's listener interfaces, and totalCash and the typed
 * amount survive recreation through the instance state bundle.
 */
package com.torratix.ecr.screenHome.cashBalanceDialog

import android.graphics.Rect
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.screenCashRegister.viewModel.InputViewModel
import com.torratix.ecr.screenHome.home.HomeFragment
import com.torratix.ecr.screenSettings.userList.SwitchUsersFragment
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.eventLog.EventLogAdapter
import com.torratix.ecrmodel.entity.eventLog.EventLogEntity
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

/**
 * Acts as the presenter's view and as the callback for the switch-user dialog it opens, and
 * reports results back to its target fragment.
 */
class CashBalanceDialogFragment : BaseDialogFragment(), CashBalanceDialogView, SwitchUsersFragment.SwitchUserDialogCallback {

    private fun getCurrentUser() = ecrModel.userService.getCurrentUser()

    /**
     * Filled by setPresenter or, if nothing set it first, in onCreateView; the deposit and
     * withdraw callbacks use it to push the result to the home screen.
     */
    private lateinit var presenter: CashBalanceDialogPresenter

    override fun setPresenter(presenter: CashBalanceDialogPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): CashBalanceDialogPresenter {
        return CashBalanceDialogPresenterImpl(this)
    }

    /**
     * Holds the typed amount, starting at zero; output() is what the field shows and
     * toBigDecimal() is what is validated and posted.
     */
    private val priceInputBuilder = RateBuilder(BigDecimal.ZERO)
    /**
     * Stays zero until the balance callback in findCurrentShiftTotal assigns it, so until then any
     * non-zero withdrawal fails the limit check.
     */
    private var totalCash: BigDecimal = BigDecimal.ZERO

    /**
     * Null until onViewCreated reads it from config; depositAmount and withdraw stop early when it
     * is null or blank.
     */
    private var defaultCurrencyCode: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()

        // With multiple login enabled, the dialog is sized to 80% of the visible frame's width and
        // 90% of its height, e.g. a 1280x800 frame gives 1024x720.
        if ((context?.applicationContext as? Application)?.userMultipleLoginEnabled == true) {
            val rect = Rect()
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
            dialog?.window?.setLayout(
                (rect.width() * 0.8f).toInt(),
                (rect.height() * 0.9f).toInt()
            )
        }

        // Keeps a presenter already injected through setPresenter instead of replacing it.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        return inflater.inflate(R.layout.dialog_cash_balance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Captured once, so the button handlers below work from this snapshot, while depositAmount
        // checks the live shift state again.
        val currentShiftOpen = ecrModel.cashRegisterService.isCurrentShiftOpen
        defaultCurrencyCode = ecrModel.configService.getConfig().currency.defaultCurrencyCode

        // The user-name label shows only in multiple-login mode; tapping it opens the switch-user
        // dialog.
        context?.let { ctx ->
            if ((ctx.applicationContext as? Application)?.userMultipleLoginEnabled == true) {
                requireView().findViewById<MaterialTextView>(R.id.txtUserName)?.visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<MaterialTextView>(R.id.txtUserName)?.visibility =
                    View.GONE
            }
        }

        requireView().findViewById<MaterialTextView>(R.id.txtUserName)
            ?.let { it.text = getCurrentUser()?.name }
        requireView().findViewById<MaterialTextView>(R.id.txtUserName)?.setOnClickListener {
            showSwitchUserDialog()
        }

        // Shift state picks the mode: open shows deposit and withdraw, closed hides withdraw and
        // relabels deposit as opening the register.
        if (currentShiftOpen) {
            requireView().findViewById<MaterialButton>(R.id.withdrawButton).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.depositButton).text =
                context?.getString(R.string.button_deposit)
        } else {
            requireView().findViewById<MaterialButton>(R.id.withdrawButton).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.depositButton).text =
                context?.getString(R.string.open_cash_register)
        }

        // Input type TYPE_NULL plus hiding the keyboard on focus means digits can only come from
        // the numpad below.
        requireView().findViewById<TextInputEditText>(R.id.etCashBalanceInput)
            .setText(priceInputBuilder.output())
        requireView().findViewById<TextInputEditText>(R.id.etCashBalanceInput)
            ?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    view.hideKeyboard()
                }
            }
        requireView().findViewById<TextInputEditText>(R.id.etCashBalanceInput)?.inputType =
            InputType.TYPE_NULL
        // Starts loading the cash total that the withdraw limit check depends on.
        findCurrentShiftTotal()

        requireView().findViewById<Numpad>(R.id.cashBalanceInputNumpad).apply {
            // The key string "back" deletes the last digit; every other key string is appended
            // through addNumber.
            onKeyPressed = {
                if (it == "back") {
                    removeNumber()
                } else {
                    addNumber(it)
                }
            }
        }

        // In multiple-login mode the home screen's balance-in-hand button is re-enabled; if no
        // shift was open, the target is also told that opening was cancelled before the dialog
        // closes.
        requireView().findViewById<MaterialButton>(R.id.cancelBalance).setOnClickListener {
            if ((context?.applicationContext as? Application)?.userMultipleLoginEnabled == true) {
                (this.targetFragment as? HomeFragment)?.enableBalanceInHandButton()
            }

            if (currentShiftOpen) {
                dismiss()
            } else {
                (targetFragment as? OnShiftOpenCancelled)?.onShiftOpenCancelled()
                dismiss()
            }
        }

        // Resolved once here and captured by both click listeners.
        val balanceZeroPriceWarningMessage = getString(R.string.balance_cash_zero_price_message)
        val biggerAmountThanCashMessage =
            getString(R.string.balance_cash_bigger_amount_than_cash_amount)

        requireView().findViewById<MaterialButton>(R.id.depositButton).setOnClickListener {
            // A zero amount is refused only while a shift is open, so a shift can still be opened
            // with a zero opening amount.
            if (currentShiftOpen.and(priceInputBuilder.toBigDecimal().compareTo(BigDecimal.ZERO) == 0)) {
                showPriceWarningSnack(balanceZeroPriceWarningMessage)
                return@setOnClickListener
            }

            depositAmount()
        }
        requireView().findViewById<MaterialButton>(R.id.withdrawButton).setOnClickListener {
            // Zero is checked before the limit: with totalCash 100, an input of 150 shows the
            // too-large warning, and an input of 100 compares as 0 and goes on to withdraw.
            if (priceInputBuilder.toBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                showPriceWarningSnack(balanceZeroPriceWarningMessage)
            } else if (priceInputBuilder.toBigDecimal().compareTo(totalCash) > 0) {
                showPriceWarningSnack(biggerAmountThanCashMessage)
            } else {
                withdraw()
            }
        }
    }

    /**
     * Returns silently with no fragment manager; otherwise this dialog, which implements
     * SwitchUserDialogCallback, becomes the target of the shown switch-user dialog, tagged with
     * TAG plus "SwitchUsersFragment".
     */
    fun showSwitchUserDialog() {
        (fragmentManager ?: return).let { fm ->

            SwitchUsersFragment().apply {

                this.show(
                    fm, "${CashBalanceDialogFragment.TAG}SwitchUsersFragment")

                setTargetFragment(this@CashBalanceDialogFragment, 0)
            }

        }
    }

    private fun findCurrentShiftTotal() {
        // Holds true when training mode is off, and that negated flag is what both balance
        // queries receive. saveDeposit and withdraw pass the raw setting instead.
        val isProduction = !ecrModel.settingsProvider.getTrainingMode()

        // sortShiftByIndex picks the query: the Cro variant takes no date, the other takes the
        // time of the newest "shift" event log, or null if there is none.
        if (ecrModel.sortShiftByIndex) {
            ecrModel.reportProvider
                .getCurrentShiftBaseCurrencyCashBalanceCro(isProduction) { cashBalance ->
                    totalCash = cashBalance
                }
        } else {
            val lastShiftLog = EventLogAdapter(ecrModel).findNewestLogOfAType("shift")
            val date = lastShiftLog?.eventTime

            ecrModel.reportProvider.getCurrentShiftBaseCurrencyCashBalance(isProduction, date) { cashBalance ->
                totalCash = cashBalance
            }
        }
    }

    /**
     * Builds the snack on the dialog's own window above its footer so it appears over the dialog,
     * and does nothing once the fragment has no context.
     */
    private fun showPriceWarningSnack(message: String) {
        context?.let { context ->
            Snack.build(context, dialog?.window)
                .setAboveDialogFooterElements()
                .setText(message)
                .setBackgroundColor(Snack.COLOR_ERROR)
                .show()
        }
    }

    /**
     * inputWithFocus is always RATE, so every key is appended to the builder and the field is
     * refreshed to match.
     */
    private fun addNumber(number: String) {
        when (inputWithFocus) {
            InputViewModel.Input.RATE -> {
                priceInputBuilder.add(number)
                requireView().findViewById<TextInputEditText>(R.id.etCashBalanceInput)
                    ?.setText(priceInputBuilder.output())
            }
            else -> {
                // DO NOTHING
            }
        }
    }

    /**
     * Same routing as addNumber, dropping the last digit instead.
     */
    private fun removeNumber() {
        when (inputWithFocus) {
            InputViewModel.Input.RATE -> {
                priceInputBuilder.removeLast()
                requireView().findViewById<TextInputEditText>(R.id.etCashBalanceInput)
                    ?.setText(priceInputBuilder.output())
            }
            else -> {
                // DO NOTHING
            }
        }
    }

    /**
     * Fixed to RATE, so the else branches in addNumber and removeNumber are never reached.
     */
    private val inputWithFocus: InputViewModel.Input
        get() = InputViewModel.Input.RATE

    /**
     * Both currency checks show the same snack and return, so nothing is posted without a symbol
     * for the success message.
     */
    private fun depositAmount() {
        if (defaultCurrencyCode.isNullOrBlank()) {
            Log.e(TAG, "defaultCurrencyCode was empty")
            context?.let {
                Snack.build(it)
                    .setText(getString(R.string.settings_currencies_error_currency_null))
                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                    .show()
            }
            return
        }

        val currencySymbol = ecrModel.currenciesManager.getFromCode(defaultCurrencyCode ?: "")?.symbol
         if (currencySymbol.isNullOrBlank()) {
            Log.e(TAG, "currencySymbol was empty")
            context?.let {
                Snack.build(it)
                    .setText(getString(R.string.settings_currencies_error_currency_null))
                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                    .show()
            }
            return
        }

        // Reads the live shift state: open means a plain deposit, closed means opening a shift,
        // which then deposits.
        if (ecrModel.cashRegisterService.isCurrentShiftOpen) {
            saveDeposit()
        } else {
            openShift()
        }
    }

    /**
     * initialDeposit is null for an ordinary deposit and true with a non-null event when called
     * from openShift; the symbol is looked up again because the success message needs it.
     */
    private fun saveDeposit(initialDeposit: Boolean? = null, event: EventLogEntity? = null) {
        val currencySymbol = ecrModel.currenciesManager.getFromCode(defaultCurrencyCode ?: "")?.symbol
         if (currencySymbol.isNullOrBlank()) {
            Log.e(TAG, "currencySymbol was empty")
            context?.let {
                Snack.build(it)
                    .setText(getString(R.string.settings_currencies_error_currency_null))
                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                    .show()
            }
            return
        }

        val balanceToAdd = priceInputBuilder.toBigDecimal()
        val trainingMode = ecrModel.settingsProvider.getTrainingMode()

        // The first callback argument is ignored; only error decides between success handling and
        // the failure snack.
        ecrModel.reportProvider.cashDeposit(initialDeposit, trainingMode, balanceToAdd) { _, error ->
            if (error == null) {
                // An ordinary deposit confirms with a snack and refreshes the home screen; an
                // opening deposit instead closes the dialog and passes the shift event on.
                if (initialDeposit == null) {
                    // show snack
                    context?.let {
                        Snack.build(it)
                            .setText(
                                getString(
                                    R.string.balance_deposit_added_success,
                                    balanceToAdd,
                                    currencySymbol
                                )
                            )
                            .setBackgroundColor(Snack.COLOR_SUCCESS)
                            .show()
                    }
                    // error is always null on this branch, so the home screen gets a success
                    // result.
                    presenter.showBalanceOnHomeScreen(error)
                    dismiss()
                } else {
                    // event!! relies on openShift always passing the event together with
                    // initialDeposit = true.
                    dismiss()
                    (targetFragment as? OnShiftOpenedListener)?.onShiftOpened(event!!)
                }
            } else {
                context?.let {
                    Snack.build(it)
                        .setText(getString(R.string.balance_deposit_add_error))
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
                }
            }
        }
    }

    private fun openShift() {
        // On error the service's message is shown and the dialog stays open; on success with a
        // null event nothing further happens.
        ecrModel.cashRegisterService.openShift { event, error ->
            if (error != null) {
                context?.let {
                    Snack.build(it)
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setText(error.message.toString())
                        .show()
                }
            } else {
                event?.let {
                    // Deposit the opening amount into the newly opened shift
                    saveDeposit(true, it)
                }
            }
        }
    }

    /**
     * Unlike depositAmount, a missing currency here is only logged, with no snack shown.
     */
    private fun withdraw() {
        if (defaultCurrencyCode.isNullOrBlank()) {
            Log.e(TAG, "defaultCurrencyCode was empty")
            return
        }
        val currencySymbol = ecrModel.currenciesManager.getFromCode(defaultCurrencyCode ?: "")?.symbol
         if (currencySymbol.isNullOrBlank()) {
            Log.e(TAG, "currencySymbol was empty")
            return
        }
        // The click handler has already checked this amount is above zero and not above totalCash.
        val balanceToWithdraw = priceInputBuilder.toBigDecimal()
        val trainingMode = ecrModel.settingsProvider.getTrainingMode()

        ecrModel.reportProvider.cashWithdraw(trainingMode, balanceToWithdraw) { _, error ->
            if (error == null) {
                context?.let {
                    Snack.build(it)
                        .setText(
                            getString(
                                R.string.balance_withdraw_added_success,
                                balanceToWithdraw,
                                currencySymbol
                            )
                        )
                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                        .show()
                }
                presenter.showBalanceOnHomeScreen(error)
                dismiss()
            } else {
                context?.let {
                    Snack.build(it)
                        .setText(getString(R.string.balance_deposit_add_error))
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
                }
            }
        }
    }

    /**
     * The presenter calls back into this view, which forwards to HomeFragment.onComplete only when
     * the target is a HomeFragment.
     */
    override fun showBalanceOnHomeScreen(error: ECRError?) {
        (targetFragment as? HomeFragment)?.onComplete(error)
    }

    /**
     * Both values are stored as serializable BigDecimals under the companion keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_CASH_BALANCE_TOTAL, totalCash)
        outState.putSerializable(EXTRA_CASH_BALANCE_INPUT, priceInputBuilder.toBigDecimal())
    }

    /**
     * This runs after onViewCreated, so a saved total overwrites whatever findCurrentShiftTotal
     * had already assigned by then.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.let { bundle ->
            (bundle.getSerializable(EXTRA_CASH_BALANCE_TOTAL) as? BigDecimal)?.let { totalCash = it }
        }

        savedInstanceState?.let { bundle ->
            (bundle.getSerializable(EXTRA_CASH_BALANCE_INPUT) as? BigDecimal)?.let {
                // Seeds the builder with the saved amount and redisplays it, so the typed value
                // survives recreation.
                priceInputBuilder.reset(it)
                requireView().findViewById<TextInputEditText>(R.id.etCashBalanceInput)
                    ?.setText(priceInputBuilder.output())
            }
        }
    }

    /**
     * Refreshes the name for the newly chosen user; if that user lacks CHANGE_BALANCE_IN_HAND, the
     * dialog closes only in multiple-login mode, re-enabling the home button first.
     */
    override fun onSwitchUserDialogClose() {
        if (requireView().findViewById<MaterialTextView>(R.id.txtUserName) != null) {
            requireView().findViewById<MaterialTextView>(R.id.txtUserName)
                ?.let { it.text = ecrModel.userService.getCurrentUser()?.name }
        }
        if (!ecrModel.userService.currentUserHasPermission(AppPermission.CHANGE_BALANCE_IN_HAND)) {
            if ((context?.applicationContext as? Application)?.userMultipleLoginEnabled == true) {
                (this.targetFragment as? HomeFragment)?.enableBalanceInHandButton()
                dismiss()
            }
        }

    }


    /**
     * TAG is used for logging and for the switch-user dialog's tag; the two extras key the saved
     * instance state.
     */
    companion object {
        const val TAG = "CashBalanceDialogFrag"
        const val EXTRA_CASH_BALANCE_TOTAL =
            "com.torratix.ecr.extra.CASH_BALANCE_DIALOG_FRAGMENT_TOTAL"
        const val EXTRA_CASH_BALANCE_INPUT =
            "com.torratix.ecr.extra.CASH_BALANCE_DIALOG_FRAGMENT_INPUT"

    }

    /**
     * Implemented by a target fragment that needs to know when the user backs out of opening a
     * shift.
     */
    interface OnShiftOpenCancelled {
        fun onShiftOpenCancelled()
    }

    /**
     * This dialog calls it with the event only, so error keeps its null default.
     */
    interface OnShiftOpenedListener {
        fun onShiftOpened(event: EventLogEntity, error: ECRError? = null)
    }
}
