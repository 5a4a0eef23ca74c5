/*
 * Shows a cash-payment dialog where the cashier keys in the cash received on an on-screen numpad.
 * It shows the amount due in the payment currency and the change in the base currency, and reports
 * the result by local broadcast. The host fills the public fields (payment method, due amount,
 * currency code, receipt id, uuid). onViewCreated then restores saved values, resolves the
 * currencies, computes the amount due, builds the input builder and wires the buttons, in that
 * order. Confirming checks the amount, may connect the primary printer and ask for a PIN, and then
 * processPayments broadcasts the paid price and, for a foreign currency, records foreign cash
 * transactions on the receipt.
 */
package com.torratix.ecr.payment.cash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.print.PrinterConnectionChecker
import com.torratix.ecr.screenCashRegister.helper.CurrencyRateBuilder
import com.torratix.ecr.screenCashRegister.helper.InputBuilder
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.screenCashRegister.helper.onlyNumbers
import com.torratix.ecr.screenCashRegister.pinEntryDialog.PinEntryDialogFragment
import com.torratix.ecr.screenCashRegister.viewModel.InputViewModel
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import com.torratix.ecrmodel.currency.Currency
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

/**
 * Open so a subclass can override processPayments; implements PinDialogClosed so the PIN dialog
 * can report its result back to this fragment.
 */
open class CashPaymentDialogFragment : BaseDialogFragment(),
    PinEntryDialogFragment.PinDialogClosed {


    /**
     * Holds the typed cash amount in the payment currency. It is created in
     * configureCashInputEditor and read by setReturnAmount, processPayments, processedPaidPrice
     * and onSaveInstanceState, so none of those may run before it exists.
     */
    private lateinit var rateInputBuilder: InputBuilder
    /**
     * Decides whether pinVerificationSuccess dismisses the dialog. It is set to true when the
     * printer is absent or connected, and false after the cashier agrees to pay without a
     * connected printer.
     */
    internal var dismissDialog: Boolean = false

    /**
     * Public fields read when the view is created, so the host must assign them before showing the
     * dialog; several are also restored from the saved state.
     */
    var paymentMethod: PaymentMethod? = null
    var priceDueInBaseCurrency: BigDecimal? = null
    var baseCurrencyCode: String? = null
    var baseCurrencyObject: Currency? = null
    var priceDueInPaymentCurrency: BigDecimal? = null
    var codeOfPaymentCurrency: String? = null
    var paymentCurrencyObject: Currency? = null
    /**
     * True only when the configured base currency code equals codeOfPaymentCurrency; set in
     * setCurrencies.
     */
    var isPayingInBaseCurrency: Boolean? = null
    /**
     * Change due, kept in the base currency and recomputed by setReturnAmount on every input
     * change.
     */
    var returnAmountInBaseCurrency: BigDecimal? = null
    var uuid: String? = null
    var receiptId: EntityId? = null
    private var receipt: ReceiptEntity? = null

    /**
     * Amount due in the base currency, passed through getPaymentPrice of the payment type
     * registered for the method's type, or left unchanged when no type matches. It is zero when no
     * amount due is set. For example, if getPaymentPrice turned 10.03 into 10.05, this yields
     * 10.05.
     */
    private val roundedPriceDue: BigDecimal
        get() = priceDueInBaseCurrency
            ?.let { rounded ->
                ecrModel.paymentTypeManager
                    .paymentTypes[paymentMethod?.type ?: ""]
                    ?.getPaymentPrice(rounded)
                    ?: rounded
            }
            ?: BigDecimal.ZERO

    /**
     * The numpad edits only the cash input, because this getter returns RATE.
     */
    private val inputWithFocus
        get() = InputViewModel.Input.RATE

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Applies the dialog window styling before inflating the layout.
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_cash_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Actions tied to this payment method decide below whether the price label mentions an
        // applied action.
        val productNameActions = ecrModel.actionProvider.findActionsByPaymentMethodId(paymentMethod?.id)
        receipt = receiptId?.let { ecrModel.receiptProvider.get(it) }
        val receiptLine = receipt?._id?.let { ecrModel.receiptLineProvider.find(it) }
        // Matches actions against the product of the receipt's first line only.
        val productAction = productNameActions.filter { it.productId == receiptLine?.iterator()?.next()?.journalEntryItem?.productId }
        // Actions with neither a product nor a partner count as general actions for this method.
        val regularAction = productNameActions.filter { it.productId == null && it.partnerId == null }
        val partnerAction = productNameActions.filter { it.partnerId != null }


        // Restores the values written in onSaveInstanceState; a missing or wrongly typed entry
        // leaves the current field value as it is.
        savedInstanceState?.let {
            (it.getSerializable("PaymentMethod") as? PaymentMethod)?.let {
                paymentMethod = it
            }
            (it.getSerializable("BaseCurrencyPriceDue") as? BigDecimal)?.let {
                priceDueInBaseCurrency = it
            }
            it.getString("BaseCurrencyCode")
                ?.let { baseCurrencyCode = it }
            (it.getSerializable("BaseCurrencyObject") as? Currency)?.let {
                baseCurrencyObject = it
            }
            (it.getSerializable("PaymentCurrencyPriceDue") as? BigDecimal)?.let {
                priceDueInPaymentCurrency = it
            }
            it.getString("PaymentCurrencyCode")
                ?.let { codeOfPaymentCurrency = it }
            (it.getSerializable("PaymentCurrencyObject") as? Currency)?.let {
                paymentCurrencyObject = it
            }
        }
        // Runs after the restore so the currency objects are looked up from the final codes; the
        // base currency code is reread from the config here every time.
        setCurrencies()

        // Must run before configureCashInputEditor, which seeds the input builder with the
        // priceDueInPaymentCurrency computed here.
        displayDueAmount()
        configureCashInputEditor()
        (savedInstanceState?.getSerializable(EXTRA_CASH_INPUT) as? BigDecimal)?.let {
            rateInputBuilder.reset(it)
            requireView().findViewById<TextInputEditText>(R.id.etCashInput)
                ?.setText(rateInputBuilder.output())
        }
        setButtonsBehaviours()
        // Computes the change for the initial input before any key is pressed, because the text
        // watcher is attached only afterwards.
        setReturnAmount()
        // Marks the price label when any of the three action groups matched.
        if (regularAction.isNotEmpty() || productAction.isNotEmpty() || partnerAction.isNotEmpty()) {
            requireView().findViewById<MaterialTextView>(R.id.receiptPricelabel).append(" + " + context?.getString(R.string.lbl_one_action))
        }

        // Every text change, including the ones written by addNumber and removeNumber,
        // recalculates the change and its color.
        requireView().findViewById<TextInputEditText>(R.id.etCashInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                setReturnAmount()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

    }


    private fun setCurrencies() {

        // Replaces any restored base currency code with the configured one.
        baseCurrencyCode = ecrModel.configService.config.currency.baseCurrencyCode
        // A null payment currency code counts as not paying in base currency, unless the base code
        // is also null.
        isPayingInBaseCurrency = baseCurrencyCode == codeOfPaymentCurrency

        baseCurrencyCode?.let {
            baseCurrencyObject = ecrModel.currenciesManager.getFromCode(it)
        }

        codeOfPaymentCurrency?.let {
            paymentCurrencyObject = ecrModel.currenciesManager.getFromCode(it)
        }
    }



    private fun setButtonsBehaviours() {
        // Created here when a context is present, and created again on click if it was not.
        var printerConnectionChecker: PrinterConnectionChecker? = context?.let { PrinterConnectionChecker(ecrModel,it) }

        requireView().findViewById<MaterialButton>(R.id.cashPaymentDialogButton)
            ?.let { button ->

                button.setOnClickListener {

                    // Clears the stored payment response data on the receipt in two cases. The
                    // first is when the method name is not the soft POS one and the receipt holds
                    // such data. The second is when the card licence is unlocked and the method
                    // type is not the soft POS card type. The callback only logs the saved id.
                    if (paymentMethod?.name != SOFT_POS_PAYMENT_METHOD && receipt?.paymentResponseData != null ||
                        ecrModel.configService.config.licence.pocketPosCardPaymentUnlocked() == true && paymentMethod?.type != SOFT_POS_CARD_PAYMENT_METHOD) {
                        // Update the receipt's paymentResponseData field to null
                        ecrModel.receiptProvider.setPaymentResponseData(receipt!!, null) { receiptId ->
                            if (receiptId != null) {
                                Log.d(TAG, "Receipt saved successfully with ID: $receiptId")
                            }
                        }
                    }


                    // Compares in the payment currency. For example, typing 9.50 against 10.00 due
                    // shows an error and keeps the dialog open.
                    if (rateInputBuilder.toBigDecimal() < priceDueInPaymentCurrency!!) {
                        context?.apply {
                            Snack.build(this, dialog?.window)
                                .setText(getString(R.string.error_received_money_less_then_receipt_price))
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setAboveDialogFooterElements()
                                .show()
                        }
                        return@setOnClickListener
                    }
                    if (printerConnectionChecker == null) {
                        printerConnectionChecker = context?.let { PrinterConnectionChecker(ecrModel,it) }
                    }
                    // With no primary printer configured, the payment goes ahead at once. The PIN
                    // step comes first when login before printing is enabled.
                    if (printerConnectionChecker?.primaryPrinter == null) {
                        if (wereAmountsProvided()) {
                            if (ecrModel.configService.config.businessOptions.loginBeforePrintingEnable == true) {
                                dismissDialog = true
                                showPin()
                            } else {
                                processPayments()
                                dialog?.dismiss()
                            }
                        }

                    } else {
                        // Shows progress and disables the button while connecting, so a second
                        // connection attempt cannot be started meanwhile.
                        requireView().findViewById<View>(R.id.progressConnectingPrinter)?.visibility = View.VISIBLE
                        requireView().findViewById<MaterialButton>(R.id.cashPaymentDialogButton)?.isEnabled = false
                        printerConnectionChecker?.connectPrimaryPrinter { connected ->
                            Log.d("tag", "completion conected $connected")

                            // Restores the button before acting on the result, whether or not the
                            // printer connected.
                            requireView().findViewById<View>(R.id.progressConnectingPrinter)?.visibility = View.GONE
                            requireView().findViewById<MaterialButton>(R.id.cashPaymentDialogButton)?.isEnabled = true

                            // On failure the cashier can pay anyway, with dismissDialog false for
                            // the PIN path. Or the cashier can cancel, which broadcasts without a
                            // paid price or rounding but still carries the received money and
                            // change.
                            if (!connected) {
                                context?.let {
                                    ConfirmDialog(it).apply {
                                        setMessage(it.getString(R.string.msg_printer_not_connected))
                                        onConfirm = {
                                            if (wereAmountsProvided()) {
                                                if (ecrModel.configService.config.businessOptions.loginBeforePrintingEnable == true) {
                                                    dismissDialog = false
                                                    showPin()
                                                } else {
                                                    processPayments()
                                                }
                                            }
                                        }
                                        onCancel = {
                                            activity?.applicationContext?.let { context -> processedPaidPrice(context, uuid = uuid) }
                                        }
                                    }.show()
                                }

                            } else {
                                if (wereAmountsProvided()) {
                                    if (ecrModel.configService.config.businessOptions.loginBeforePrintingEnable == true) {
                                        dismissDialog = true
                                        showPin()
                                    } else {
                                        processPayments()
                                        dialog?.dismiss()
                                    }
                                }
                            }
                        }

                    }

                }

            }

        // Sends the cancelled broadcast. processedPaidPrice dismisses in that branch, and the
        // dismiss here also covers the case of no activity.
        requireView().findViewById<MaterialButton>(R.id.cancelCashPaymentDialogButton)
            .setOnClickListener {
                activity?.applicationContext?.let { context -> processedPaidPrice(context, uuid = uuid, cancelled = true) }
                dismiss()
            }



        // The key "back" deletes the last digit; any other key string is appended.
        requireView().findViewById<Numpad>(R.id.cashProcessNumpad).onKeyPressed = { key ->
            if (key == "back") {
                removeNumber()
            } else {
                addNumber(key)
            }
        }
    }



    private fun displayDueAmount() {
        // A missing base code only warns and continues; a missing payment code stops before the
        // amount due is shown.
        if (baseCurrencyCode == null) {
            Log.e(TAG, "baseCurrencyCode was null")
            context?.apply {
                Snack.build(this, dialog?.window)
                    .setText(getString(R.string.error_base_currency_code_unavailable))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .show()
            }
        }
        if (codeOfPaymentCurrency == null) {
            Log.e(TAG, "currencyOfPaymentCode was null")
            context?.apply {
                Snack.build(this, dialog?.window ?: null)
                    .setText(getString(R.string.error_currency_code_unavailable))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .show()
            }
            return
        }

        // A null converted foreign amount leaves the due amount null.
        val rounded = if (isPayingInBaseCurrency == true) {
            // In base currency the rounded price is used; a foreign price is converted from the
            // unrounded base amount.
            roundedPriceDue
        } else {
            priceDueInBaseCurrency?.let {
                ecrModel.currenciesManager.calculateAmountInForeignCurrency.invoke(it, codeOfPaymentCurrency as String)
            }
        }

        priceDueInPaymentCurrency = rounded

        // Precision 0 uses integer formatting and 2 uses two decimals; any other or null precision
        // leaves the label empty.
        val cashPrecision = paymentCurrencyObject?.cashPrecison
        when (cashPrecision) {
            0 -> priceFormatter.integerCurrencyFormattedText(priceDueInPaymentCurrency, ecrModel, codeOfPaymentCurrency ?: return)
            2 -> priceFormatter.currencyFormattedText(priceDueInPaymentCurrency, ecrModel, codeOfPaymentCurrency ?: return)
            else -> ""
        }.let {
            requireView().findViewById<MaterialTextView>(R.id.tvReceiptPrice).text = it
        }

    }


    private fun setReturnAmount() {
        // Converts the typed amount to the base currency so the change is worked out in one
        // currency. The result is null only when paying in a foreign currency without a code; that
        // shows the snack and leaves the change at zero.
        val amountReceived = rateInputBuilder.toBigDecimal().toBaseCurrency(codeOfPaymentCurrency)
        if (amountReceived == null) {
            context?.apply {
                Snack.build(this, dialog?.window)
                    .setText(getString(R.string.error_currency_code_unavailable))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .show()
            }
        }


        // Base payments subtract the rounded price and foreign ones the unrounded base price. For
        // example, 20.00 received against a rounded 10.05 gives 9.95, and that change then goes
        // through getPaymentPrice too.
        val returnAmount = if (isPayingInBaseCurrency == true) {
            amountReceived?.subtract(roundedPriceDue)
        } else {
            amountReceived?.subtract(priceDueInBaseCurrency)
        }

        returnAmountInBaseCurrency = returnAmount
            ?.let { rounded ->
                ecrModel.paymentTypeManager
                    .paymentTypes[paymentMethod?.type ?: ""]
                    ?.getPaymentPrice(rounded)
                    ?: rounded
            }
            ?: BigDecimal.ZERO

        // Formats with the base currency's cash precision, by the same 0/2/other rule as the
        // amount due.
        requireView().findViewById<MaterialTextView>(R.id.tvReturnAmount).text =
            when (baseCurrencyObject?.cashPrecison) {
                0 -> priceFormatter.integerBaseCurrencyFormattedText(returnAmountInBaseCurrency, ecrModel)
                2 -> priceFormatter.baseCurrencyFormattedText(returnAmountInBaseCurrency, ecrModel)
                else -> ""
            }
        setReturnAmountColor(returnAmountInBaseCurrency ?: BigDecimal.ZERO)
    }


    internal fun showPin(){
        val fm = parentFragmentManager
        PinEntryDialogFragment()
            .apply {
                this.paymentMethod = this@CashPaymentDialogFragment.paymentMethod
                show(fm, "OrderFragmentPinEntryDialogFragment")
                // Makes this fragment the PIN dialog's target so its PinDialogClosed callbacks
                // reach this fragment.
                setTargetFragment(this@CashPaymentDialogFragment, 0)
            }

    }

    /**
     * Runs the payment after a valid PIN; dismissDialog, set just before showPin, decides whether
     * this dialog closes too.
     */
    override fun pinVerificationSuccess(paymentMethod: PaymentMethod?) {
        processPayments()
        if (dismissDialog) {
            dialog?.dismiss()
        }
    }

    override fun pinVerificationSplitSuccess(paymentData: List<SplitAmountProcessData>?) {

    }

    open fun processPayments() {

        // The rounding value is the raw amount due minus the rounded one, negated. For example,
        // 10.03 rounded to 10.05 gives (10.03 − 10.05) negated = 0.02.
        activity?.applicationContext?.let { context ->
            val rounded = roundedPriceDue.let { rounded ->
                priceDueInBaseCurrency
                    ?.subtract(rounded)
                    ?.negate()
            }

            // processedPaidPrice dismisses the dialog after broadcasting, and the rest of this
            // method still runs afterwards.
            processedPaidPrice(context, roundedPriceDue, rounded, uuid)

        }


        val foreignReceived = rateInputBuilder.toBigDecimal()
        val code = codeOfPaymentCurrency
            ?.takeIf { it.isNotBlank() }

        // A null or blank payment currency code only logs; base currency payments add nothing
        // after the broadcast, because the transaction step below is only for foreign currency.
        if (code != null) {
            val changeBase = returnAmountInBaseCurrency
                ?: run {
                    Log.e(TAG, "Return amount was null")
                    return
                }

            // Records the amount due, the foreign cash received and the change in base currency on
            // the receipt; an error from the provider is shown as a snack.
            if (isPayingInBaseCurrency != true) {
                receiptId?.apply {
                    ecrModel.receiptProvider.addForeignCurrencyCashTransactions(
                        this,
                        roundedPriceDue,
                        foreignReceived,
                        code,
                        changeBase
                    ) { error ->
                        if (error != null) {
                            context?.apply {
                                Snack.build(this, dialog?.window)
                                    .setText(error.message.toString())
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .setAboveDialogFooterElements()
                                    .show()
                            }
                        }

                    }
                }
            }
        } else {
            Log.e(TAG, "code of foreign currency was null")
        }
    }

    /**
     * Base payments need no conversion; otherwise a null code yields null, which setReturnAmount
     * reports as an error.
     */
    private fun BigDecimal.toBaseCurrency(currencyCode: String?): BigDecimal? {

        if (isPayingInBaseCurrency == true) return this
        if (currencyCode == null) {
            Log.e(TAG, "currencyOfPaymentCode was null")
            return null
        }

        return ecrModel.currenciesManager.calculateAmountInBaseCurrency.invoke(this, currencyCode)
    }

    private fun configureCashInputEditor() {

        // A missing or blank symbol only warns; the builder is still created with an empty unit.
        val currencySymbol = paymentCurrencyObject?.symbol
        if (currencySymbol == null || currencySymbol.isBlank()) {
            Log.e(TAG, "Currency symbol was null")
            context?.apply {
                Snack.build(this, dialog?.window ?: null)
                    .setText(getString(R.string.error_currency_code_unavailable))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .show()
            }
        }
        // Builds the builder only once per instance, so typed digits survive a repeated call. It
        // starts from the amount due in the payment currency, uses the currency's cash precision
        // or 2 decimals, and takes its maximum length from resources or DEFAULT_LENGTH.
        if (!::rateInputBuilder.isInitialized) {
            val builder = CurrencyRateBuilder(
                priceDueInPaymentCurrency ?: BigDecimal.ZERO,
                decimals =  paymentCurrencyObject?.cashPrecison ?: 2,
                currencyUnit = currencySymbol.orEmpty(),
                maxLength = activity?.applicationContext?.resources
                    ?.getInteger(R.integer.cash_register_cash_input_max_length)
                    ?: DEFAULT_LENGTH
            )

            rateInputBuilder = builder
        }
        requireView().findViewById<TextInputEditText>(R.id.etCashInput)?.apply {
            // Restricts the field to digits before the builder's output is written into it.
            onlyNumbers(this)
        }
        requireView().findViewById<TextInputEditText>(R.id.etCashInput)?.apply {
            setText(rateInputBuilder.output())
        }
        requireView().findViewById<TextInputEditText>(R.id.etCashInput)?.apply {
            // Hides the soft keyboard on focus, because digits come from the Numpad.
            setOnFocusChangeListener { v, focused ->
                    if (focused) {
                        v.hideKeyboard()
                    }
        }

        }

    }

    /**
     * Rejects only foreign currency payments whose change is negative; base currency payments
     * always pass here, since the click handler's comparison is their amount check.
     */
    internal fun wereAmountsProvided(): Boolean {

        if (isPayingInBaseCurrency != true && returnAmountInBaseCurrency?.let { it < BigDecimal.ZERO } == true) {
            context?.apply {
                Snack.build(this, dialog?.window)
                    .setText(getString(R.string.error_no_currency_amounts_in_calculator))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .show()
            }
            return false
        }
        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TextInputEditText>(R.id.etCashInput)?.apply {
            // TYPE_NULL stops the system keyboard from opening for the cash field.
            inputType = InputType.TYPE_NULL
        }
    }

    override fun onResume() {
        super.onResume()

        // Looks up the platform search field id at runtime. If that field has focus in the host
        // activity, the cash input does not take the focus.
        val searchTextId: Int? = context?.resources?.getIdentifier("android:id/search_src_text", null, null)
        val isGetAccountDialogFocused: Boolean = hostActivity(this).currentFocus?.id == searchTextId
        if (isGetAccountDialogFocused && searchTextId != null) {
            return
        }
        requireView().findViewById<TextInputEditText>(R.id.etCashInput).requestFocus()
    }

    /**
     * Saves the typed amount along with the keys that onViewCreated reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putSerializable(
                EXTRA_CASH_INPUT,
                rateInputBuilder.toBigDecimal()
            )
            putSerializable("PaymentMethod", paymentMethod)
            putSerializable("BaseCurrencyPriceDue", priceDueInBaseCurrency)
            putString("BaseCurrencyCode", baseCurrencyCode)
            putSerializable("BaseCurrencyObject", baseCurrencyCode)
            putSerializable("PaymentCurrencyPriceDue", priceDueInBaseCurrency)
            putString("PaymentCurrencyCode", codeOfPaymentCurrency)
            putSerializable("PaymentCurrencyObject", paymentCurrencyObject)
        }
    }

    /**
     * Each key updates the builder first and then rewrites the field, which triggers
     * setReturnAmount through the text watcher.
     */
    private fun addNumber(number: String) {
        when (inputWithFocus) {
            InputViewModel.Input.RATE -> {
                rateInputBuilder.add(number)
                requireView().findViewById<TextInputEditText>(R.id.etCashInput)
                    ?.setText(rateInputBuilder.output())
            }
            else -> {
            }
        }
    }

    private fun removeNumber() {
        when (inputWithFocus) {
            InputViewModel.Input.RATE -> {
                rateInputBuilder.removeLast()
                requireView().findViewById<TextInputEditText>(R.id.etCashInput)
                    ?.setText(rateInputBuilder.output())
            }
            else -> {
            }
        }
    }

    /**
     * An empty label keeps its color; negative change turns the alert color, and zero or positive
     * change uses the normal text color.
     */
    private fun setReturnAmountColor(return_amount: BigDecimal) {
        if(requireView().findViewById<MaterialTextView>(R.id.tvReturnAmount).text != "" && return_amount < BigDecimal.ZERO){
            context?.getColor(R.color.colorAlert)?.let {
                requireView().findViewById<MaterialTextView>(R.id.tvReturnAmount).setTextColor(it)
            }
        }else if(requireView().findViewById<MaterialTextView>(R.id.tvReturnAmount).text != "" && return_amount >= BigDecimal.ZERO){
            context?.getColor(R.color.colorText)?.let {
                requireView().findViewById<MaterialTextView>(R.id.tvReturnAmount).setTextColor(it)
            }
        }
    }

    private fun processedPaidPrice(context: Context,
                                   paidPrice: BigDecimal? = null,
                                   rounded: BigDecimal? = null,
                                   uuid: String?,
                                   cancelled: Boolean = false) {
        // The uuid suffix on the action lets a receiver listen to one dialog instance only.
        val intent = Intent().apply {
            addCategory("com.torratix.ecr.CategoryPayment")
            if (uuid != null) {
                action = "com.torratix.ecr.ActionCashProcessorDialog" + uuid
            } else {
                action = "com.torratix.ecr.ActionCashProcessorDialog"
            }


            // Extras are added only when present, so receivers must treat each one as optional.
            paidPrice?.let { putExtra("com.torratix.ecr.ExtraPaidPrice", it) }
            rounded?.let { putExtra("com.torratix.ecr.ExtraRounded", it) }
            // The return inside apply leaves processedPaidPrice, so a cancelled call broadcasts
            // once and skips the broadcast below.
            if (cancelled) {
                putExtra("com.torratix.ecr.ExtraPaymentDialogCancelled", true)
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(this)
                dismiss()
                return
            } else {
                // Received money is sent only when positive; the change is always in the base
                // currency.
                if(rateInputBuilder.toBigDecimal() > BigDecimal.ZERO){
                    putExtra("com.torratix.ecr.ExtraMoneyReceived", rateInputBuilder.toBigDecimal())
                }
                returnAmountInBaseCurrency?.let {
                    putExtra("com.torratix.ecr.ExtraMoneyReceivedChange", it)
                }
            }
        }
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(intent)
        dialog?.dismiss()
    }


    /**
     * Bundle keys and payment method markers; the literal keys used in onViewCreated and
     * onSaveInstanceState spell the same strings.
     */
    companion object {
        const val TAG: String = "CashPaymentDialogFrag"

        const val EXTRA_CASH_INPUT: String = "com.torratix.ecr.extra.CASH_PAYMENT_DIALOG_FRAGMENT_CASH_INPUT"

        /**
         * Compared with the payment method's name in the click handler, while the next constant is
         * compared with its type.
         */
        const val SOFT_POS_PAYMENT_METHOD: String = "A1 PocketPOS"
        const val SOFT_POS_CARD_PAYMENT_METHOD: String = "Card"

        const val PAYMENT_METHOD: String = "PaymentMethod"

        const val BASE_CURRENCY_PRICE_DUE: String = "BaseCurrencyPriceDue"
        const val BASE_CURRENCY_CODE: String = "BaseCurrencyCode"
        const val BASE_CURRENCY_OBJECT: String = "BaseCurrencyObject"

        const val PAYMENT_CURRENCY_PRICE_DUE: String = "PaymentCurrencyPriceDue"
        const val PAYMENT_CURRENCY_CODE: String = "PaymentCurrencyCode"
        const val PAYMENT_CURRENCY_OBJECT: String = "PaymentCurrencyObject"

        /**
         * Fallback maximum length of the cash input when no activity resources are available.
         */
        const val DEFAULT_LENGTH = 15
    }
}
