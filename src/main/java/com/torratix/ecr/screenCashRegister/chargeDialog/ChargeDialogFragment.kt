/*
 * Shows the order's total with two ways to pay: clicking one payment method, or splitting the
 * total over several methods with an amount field per method and a numpad. Both routes go through
 * the presenter. The view methods executePayment and executeSplitAmountPayment store the takeaway
 * choice and hand the payment to the target fragment as a PaymentDelegate; with no such target,
 * nothing is handed on. The presenter must exist before onViewCreated, and onCreateView makes sure
 * it does. The state shared across calls is the chosen currency, set once the view exists, and the
 * focused split field that the numpad edits.
 */
package com.torratix.ecr.screenCashRegister.chargeDialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.adapter.PaymentMethodsAdapter
import com.torratix.ecr.screenCashRegister.adapter.SplitAmountAdapter
import com.torratix.ecr.screenCashRegister.helper.CurrencyRateBuilder
import com.torratix.ecr.screenCashRegister.pinEntryDialog.PinEntryDialogFragment
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Dialog that charges the order given in the "orderId" argument: it lists the active payment
 * methods, and the method picked is handed back to the target fragment (a [PaymentDelegate]),
 * which runs the payment. Shown with showNow and given its target right after.
 * Below the methods it offers the split of the order over several methods: an amount field per
 * method, filled by the numpad for the field in focus; its Pay hands on the amounts once they add
 * up to the total.
 */
open class ChargeDialogFragment : BaseDialogFragment(),
    ChargeDialogFragmentView,
    PinEntryDialogFragment.PinDialogClosed {

    /**
     * Implemented by the screens that open the dialog; they run the payment chosen here.
     */
    interface PaymentDelegate {
        /**
         * The base dialog fills in only the method and the currency; it always passes null for the
         * other three arguments.
         */
        fun makePaymentWith(
            payment: PaymentMethod?,
            currencyConfigObject: CurrencyConfigObject?,
            externalCardPayment: Boolean?,
            ipsPayment: Boolean?,
            error: Error?
        )

        /**
         * From the split panel, this receives only methods with a positive amount, and their
         * amounts add up to the order total rounded to two decimals.
         */
        fun makeSplitAmountPayment(
            paymentPair: List<SplitAmountProcessData>,
            currencyConfigObject: CurrencyConfigObject?,
            error: Error?
        )
    }

    /**
     * Told when the dialog closes, whether or not a payment was chosen.
     */
    interface OnChargeDialogDismiss {
        fun onChargeDialogDismiss()
    }

    companion object {
        const val TAG = "ChargeDialogFragment"
        /**
         * The opener stores the order's EntityId under this key, and orderId reads it back with
         * getSerializable.
         */
        const val ARG_ORDER_ID = "orderId"
    }

    /**
     * The setter is renamed on the JVM so it does not clash with the view contract's setPresenter,
     * which this class also overrides.
     */
    @set:JvmName("assignPresenter") lateinit var presenter: ChargeDialogFragmentPresenter

    /** The currency the order is charged in: the configured default currency. */
    var chosenCurrency: CurrencyConfigObject? = null

    /**
     * Set once a split payment has gone through, so the same order is not paid a second time.
     */
    var splitSuccessfulOrder: Boolean = false

    /**
     * Read from the arguments on every access. A missing value, or one that is not an EntityId,
     * gives null; getReceipt is then null too and the shown total is zero.
     */
    val orderId: EntityId?
        get() = arguments?.getSerializable(ARG_ORDER_ID) as? EntityId

    /**
     * Protected so subclasses can reach the method list; it stays null until setupPaymentMethods
     * runs.
     */
    protected var paymentMethodsAdapter: PaymentMethodsAdapter? = null

    /** The amount builder and field of the split method in focus, which the numpad types into. */
    private var splitAmountInput: Pair<CurrencyRateBuilder, TextInputEditText>? = null

    override fun setPresenter(presenter: ChargeDialogFragmentPresenter) {
        this.presenter = presenter
    }

    /**
     * Used only when no presenter was given through setPresenter before the view is created.
     */
    override fun createPresenter(): ChargeDialogFragmentPresenter = ChargeDialogFragmentPresenterImpl(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The isInitialized check keeps a presenter that was set before the view existed, instead
        // of replacing it.
        if (!this::presenter.isInitialized) presenter = createPresenter()
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_charge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing in the dialog changes the currency after this, so every payment from here
        // carries the default currency.
        chosenCurrency = ecrModel.configService.config.currency.getDefaultCurrency()
        val receipt = getReceipt()

        // Without a receipt the text shows zero instead of staying empty.
        view.findViewById<MaterialTextView>(R.id.chargeAmountText)?.text =
            priceFormatter.defaultCurrencyFormattedText(receipt?.total ?: BigDecimal.ZERO, ecrModel)
        view.findViewById<MaterialButton>(R.id.cancelChargeButton)?.setOnClickListener { dismiss() }

        // configureTakeaway loads the receipt again itself; the two panels after it use the
        // receipt loaded above.
        configureTakeaway()
        setupPaymentMethods(receipt)
        setupSplitAmount(receipt)
    }

    protected fun getReceipt(): ReceiptEntity? = orderId?.let { ecrModel.receiptProvider[it] }

    /**
     * Fills the list with the active payment methods. A response left on the receipt by an earlier
     * card attempt is cleared first, so the new payment starts clean.
     */
    protected open fun setupPaymentMethods(receipt: ReceiptEntity?) {
        receipt?.let {
            if (it.paymentResponseData != null) {
                it.paymentResponseData = null
                // The entity's field is cleared locally and the change also goes to the receipt
                // provider, with SetupPaymentMethodsLogCallback as its callback.
                ecrModel.receiptProvider.setPaymentResponseData(it, null, SetupPaymentMethodsLogCallback)
            }
        }
        // The presenter supplies the adapter. The dialog gives it the model, the receipt and the
        // callbacks before any list is submitted, so items bind with all of them set.
        val adapter = presenter.setAdapter()
        adapter.ecrModel = ecrModel
        adapter.receipt = receipt
        // The adapter reports when it searches for a printer, and the spinner is shown until a
        // method click hides it.
        adapter.onIndicateSearchPrinter = { showPrinterConnectionProgress() }
        // A null method does not pay; it passes false to SetupPaymentMethodsProgressCallback
        // instead. A real method first hides the printer spinner and then goes on to
        // onPaymentMethodChosen.
        adapter.onItemClick = { paymentMethod ->
            if (paymentMethod == null) {
                SetupPaymentMethodsProgressCallback(this).invoke(false)
            } else {
                hidePrinterConnectionProgress()
                onPaymentMethodChosen(paymentMethod)
            }
        }
        paymentMethodsAdapter = adapter
        requireView().findViewById<RecyclerView>(R.id.paymentMethodsRecycler)?.adapter = adapter
        adapter.submitList(ecrModel.configService.config.paymentMethods.getActivePaymentMethods())
    }

    /**
     * Payment methods that need more than a click (a card terminal, say) are handled in subclasses.
     */
    protected open fun onPaymentMethodChosen(paymentMethod: PaymentMethod) {
        presenter.executePayment(paymentMethod, null)
    }

    /**
     * One amount field per active payment method, each starting at zero. Pay hands on the methods
     * with an amount; amounts that do not add up to the total are refused.
     */
    private fun setupSplitAmount(receipt: ReceiptEntity?) {
        // The builders are paired with methods by position in the same active list, each starting
        // at zero with two decimals and no unit symbol.
        val adapter = SplitAmountAdapter()
        val methods = ecrModel.configService.config.paymentMethods.getActivePaymentMethods()
        adapter.rateBuilders = methods.map { Pair(it, CurrencyRateBuilder(BigDecimal.ZERO)) }
        // Focus finds the builder by method id and makes it and its field the numpad's target. A
        // method with no builder leaves the earlier target in place.
        adapter.onFocusChange = { method, field ->
            adapter.rateBuilders.firstOrNull { it.first.id == method.id }?.second?.let { splitAmountInput = Pair(it, field) }
        }
        requireView().findViewById<RecyclerView>(R.id.splitAmountRecycler)?.adapter = adapter
        adapter.submitList(methods)

        // Keys pressed before any field has had focus are ignored. Each builder starts reset, so
        // the first digit in a field replaces its zero. A minus key changes nothing here, because
        // these builders allow no sign. The field text is rewritten from the builder after every
        // key.
        requireView().findViewById<Numpad>(R.id.splitAmountNumpad)?.onKeyPressed = { key ->
            splitAmountInput?.let { (builder, field) ->
                if (key == Numpad.KEY_BACK) builder.removeLast() else builder.add(key)
                field.setText(builder.output())
            }
        }
        requireView().findViewById<MaterialButton>(R.id.splitAmountPayButton)?.setOnClickListener {
            // Fields left at zero are skipped, so only positive amounts reach the payment data.
            val paymentData = adapter.rateBuilders.mapNotNull { (method, builder) ->
                builder?.toBigDecimal()?.takeIf { it.signum() > 0 }?.let { amount ->
                    SplitAmountProcessData().also { it.paymentMethod = method; it.price = amount }
                }
            }
            val split = paymentData.fold(BigDecimal.ZERO) { sum, data -> sum.add(data.price) }
            // compareTo ignores scale, and the total is rounded half up to two decimals first. For
            // example, a total of 12.345 becomes 12.35: 7.00 plus 5.35 is accepted, while 7.00
            // plus 5.34 shows the error snack. Without a receipt the target is zero.
            if (split.compareTo(receipt?.total?.setScale(2, RoundingMode.HALF_UP) ?: BigDecimal.ZERO) != 0) {
                Snack.build(requireContext(), dialog?.window)
                    .setText(getString(R.string.jorunal_error_on_finishing_receipt))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .show()
            } else {
                paySplitAmount(paymentData)
            }
        }
    }

    /**
     * Runs the split; a card terminal's part is handled in subclasses, which then go on through
     * [InitializeSplitAmountPaymentCallback].
     */
    protected open fun paySplitAmount(paymentData: List<SplitAmountProcessData>) {
        // Only the value true asks for a PIN; null or false pays at once.
        if (ecrModel.configService.config.businessOptions.loginBeforePrintingEnable == true) {
            showPinSplitAmount(paymentData)
        } else {
            // The dialog closes itself right after handing the split to the presenter, because
            // executeSplitAmountPayment here does not dismiss.
            presenter.executeSplitAmountPayment(paymentData)
            dismissChargeDialog(getReceipt())
        }
    }

    private fun showPrinterConnectionProgress() {
        view?.findViewById<ProgressBar>(R.id.progressConnectingPrinter)?.visibility = View.VISIBLE
    }

    override fun hidePrinterConnectionProgress() {
        view?.findViewById<ProgressBar>(R.id.progressConnectingPrinter)?.visibility = View.GONE
    }

    /**
     * False when there is no view or the box is hidden, so a hidden box that is checked still
     * counts as not takeaway.
     */
    override fun getIsTakeaway(): Boolean =
        view?.findViewById<CheckBox>(R.id.takeawayCheckBox)?.let { it.visibility == View.VISIBLE && it.isChecked } ?: false

    /**
     * The takeaway box is offered only where the cash register allows takeaway receipts; it starts
     * from the value stored on the receipt.
     */
    override fun configureTakeaway() {
        // Without a view there is no box to set up, so nothing happens.
        val checkBox = view?.findViewById<CheckBox>(R.id.takeawayCheckBox) ?: return
        val available = ecrModel.configService.config.takeaway.takeawayAvailable == true
        checkBox.visibility = if (available) View.VISIBLE else View.GONE
        // A missing receipt, or one without the takeaway flag set, leaves the box unchecked.
        checkBox.isChecked = getReceipt()?.isTakeaway == true
    }

    /**
     * Writes only while the box is shown, so where takeaway is unavailable the receipt keeps its
     * stored flag. It also needs the order id and the view.
     */
    private fun storeTakeaway() {
        val id = orderId ?: return
        if (view?.findViewById<CheckBox>(R.id.takeawayCheckBox)?.visibility == View.VISIBLE) {
            ecrModel.receiptProvider.setTakeawayToReceipt(id, getIsTakeaway())
        }
    }

    override fun executePayment(paymentMethod: PaymentMethod, paymentResponseData: PaymentResponseData?) {
        // Runs while the view still exists, because getIsTakeaway reads the checkbox and dismiss
        // removes it.
        storeTakeaway()
        (targetFragment as? PaymentDelegate)?.makePaymentWith(paymentMethod, chosenCurrency, null, null, null)
        // Dismissing also triggers onDismiss, which tells an OnChargeDialogDismiss target that the
        // dialog closed.
        dismiss()
    }

    override fun executeSplitAmountPayment(paymentData: List<SplitAmountProcessData>) {
        storeTakeaway()
        // Set before handing on, whether or not a delegate is present.
        splitSuccessfulOrder = true
        (targetFragment as? PaymentDelegate)?.makeSplitAmountPayment(paymentData, chosenCurrency, null)
    }

    /**
     * Bank transfers need a payment date; the base dialog pays them straight away.
     */
    override fun showDateOfPaymentDialog(paymentMethod: PaymentMethod) {
        presenter.executePayment(paymentMethod, null)
    }

    /**
     * With login before printing, the split payment goes on only after a user enters a PIN.
     */
    fun showPinSplitAmount(paymentData: List<SplitAmountProcessData>) {
        // The manager is read before apply, because inside the block parentFragmentManager would
        // resolve to the unattached PIN dialog.
        val fm = parentFragmentManager
        PinEntryDialogFragment().apply {
            // The split travels with the PIN dialog; pinVerificationSplitSuccess receives a list
            // to pay.
            this.paymentData = paymentData
            show(fm, "ChargeDialogFragmentPinEntryDialogFragment")
            // Makes this dialog the PIN dialog's target fragment; this dialog is the one that
            // implements PinDialogClosed.
            setTargetFragment(this@ChargeDialogFragment, 0)
        }
    }

    override fun pinVerificationSuccess(paymentMethod: PaymentMethod?) {
        // A null method is ignored; otherwise the payment runs with no response data.
        paymentMethod?.let { presenter.executePayment(it, null) }
    }

    override fun pinVerificationSplitSuccess(paymentData: List<SplitAmountProcessData>?) {
        // Same order as paying without a PIN: the presenter gets the split first, then the dialog
        // closes. A null list does neither, so the dialog stays open.
        paymentData?.let {
            presenter.executeSplitAmountPayment(it)
            dismissChargeDialog(getReceipt())
        }
    }

    /**
     * Closes the dialog once the payment of the receipt has been handed on.
     */
    fun dismissChargeDialog(receipt: ReceiptEntity?) {
        // isAdded skips a call that comes after the dialog is gone. State loss is allowed because
        // the close may come after the host has saved its state.
        if (isAdded) dismissAllowingStateLoss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs on every close, paid or cancelled, so the target hears of each one.
        super.onDismiss(dialog)
        (targetFragment as? OnChargeDialogDismiss)?.onChargeDialogDismiss()
    }
}
