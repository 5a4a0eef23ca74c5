/*
 * Holds the new receipt of a split bill: lines arrive from the original receipt through
 * addSelectedReceiptLine, are kept in the adapter as ReceiptLineSelection entries with a selected
 * quantity and discount share, and tapping one sends some or all of it back through
 * originalReceiptListener. To pay, createSplitBillOrder copies the selections into a new order,
 * setOriginalReceiptData copies the note and partner data onto it, and then
 * performPaymentOnCreatedOrder or startSplitAmount registers paymentCompleteReceiver before asking
 * ReceiptViewModel to pay. The result comes back as a local broadcast, which clears or cancels the
 * order, re-enables the buttons and unregisters the receiver. The adapter's currentList is the
 * single source for the total, for button state and for order creation, while receiptIdentifier,
 * receipt, globalDiscount and selectedItem carry state between these steps and across saved
 * instance state.
 */
package com.torratix.ecr.screenCashRegister.splitBill

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.torratix.ecr.R
import com.torratix.ecr.hostActivity
import com.torratix.ecr.listeners.AddReceiptLineSelectionListener
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecr.screenCashRegister.BaseOrderFragment
import com.torratix.ecr.screenCashRegister.adapter.SelectedReceiptLinesAdapter
import com.torratix.ecr.screenCashRegister.chargeDialog.ChargeDialogFragment
import com.torratix.ecr.screenCashRegister.model.ReceiptLineSelection
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.EditQuantityDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.ECRRecyclerView
import com.torratix.ecrmodel.ActionChecker
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.journalentry.AmountDiscountJournalEntryEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Fragment for creating partial selection of items of original receipt and sending them to payment.
 */
open class SplitedBillFragment: BaseOrderFragment(), AddReceiptLineSelectionListener,
    ChargeDialogFragment.PaymentDelegate, SplitBillView.SplitedBillFragmentView,
    EditQuantityDialogFragment.DismissSelectQuantityDialog, ActionChecker.OnUpdateGlobalDiscount {

    /**
     * Bundle keys for the saved list, the pending dialog line and the receipt discount, plus the
     * log tag.
     */
    companion object {
        const val TAG = "SplitedBillFragment"
        const val SELECTED_ITEM = "SelectedItem"
        const val SPLITED_ITEMS = "SplitedItems"
        const val RECEIPT_DISCOUNT = "ReceiptDiscount"
    }

    /**
     * Its currentList holds the selections in this new order; calculateSum, updateCharge and
     * createSplitBillOrder all read it.
     */
    private lateinit var splitBillReceiptLinesAdapter: SelectedReceiptLinesAdapter

    /* Communication - UI parts */
    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Non-cancelable dialog shown by disablePaymentButtons and dismissed by enablePaymentButtons,
     * so it stays up exactly while the buttons are locked.
     */
    private var progress: ProgressDialog? = null

    /**
     * Called from the original receipt side when the user moves part of a line into this order.
     */
    override fun addSelectedReceiptLine(selectedReceiptLine: ReceiptLineSelection) {
        addSelectedItemToOrder(selectedReceiptLine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter may already have been injected through setPresenter; it is created only if
        // missing, because initializeReceiptViewModel below needs it.
        if (!::presenter.isInitialized) {
            presenter = this.createPresenter()
        }

        // The broadcast manager and adapter are lateinit and are read by onViewCreated,
        // onSaveInstanceState and onDestroy, so onCreate must run while a context is attached.
        context?.let {
            broadcastManager = LocalBroadcastManager.getInstance(it)
            splitBillReceiptLinesAdapter = SelectedReceiptLinesAdapter(it, priceFormatter, numberFormatter, true, ecrModel)
            initializeReceiptViewModel()
        }

        // Built once per fragment instance from the activity and reused for every payment attempt.
        progress = ProgressDialog(activity).also {
            it.setTitle(context?.getString(R.string.loading))
            it.setMessage( context?.getString(R.string.please_wait) )
            it.setCancelable(false)
        }
    }

    /**
     * The line waiting for an EditQuantityDialogFragment result: set in the click handler,
     * consumed and cleared in onDismissSelectQuantity, and saved across recreation.
     */
    private var selectedItem: ReceiptLineSelection? = null
    var receiptViewModel: ReceiptViewModel? = null
    /**
     * Receipt-level discount as a fraction taken from the original receipt, for example 0.1 for
     * ten percent; zero hides the discount row.
     */
    private var globalDiscount: BigDecimal? = BigDecimal.ZERO
    /**
     * Asks the presenter for a ReceiptViewModel bound to the host activity; pay and splitAmount
     * later run through it.
     */
    private fun initializeReceiptViewModel() {
        presenter.getReceiptViewModel(hostActivity(this), ecrModel).let {
            receiptViewModel = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_create_receipt_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The payment method button is made visible here for the split screen.
        requireView().findViewById<MaterialButton>(R.id.paymentMethodButton).visibility = View.VISIBLE
        requireView().findViewById<ECRRecyclerView>(R.id.createdItemsRecycler).apply {
            layoutManager = activity?.let { LinearLayoutManager(it) }
            this.adapter = splitBillReceiptLinesAdapter
        }
        // Defaults are read before updateCharge because the button label uses the currency symbol
        // and the default payment method name.
        defaultPaymentMethod = ecrModel.configService.config.paymentMethods.getDefaultPaymentMethod()
        defaultCurrencyCode = ecrModel.configService.config.currency.defaultCurrencyCode
        // The symbol stays null when the default code has no matching currency.
        defaultCurrencyCode?.let { currencySymbol = ecrModel.currenciesManager.getFromCode(it)?.symbol }
        // With an empty list this shows 0.00 and disables both payment buttons.
        updateCharge()

        // The adapter reports the tapped selection and the quantity it proposes to move back to
        // the original receipt.
        splitBillReceiptLinesAdapter.onItemClicked = setOnItemClicked@{ selectedItem, predefinedQuantity ->
            val quantityToMove = predefinedQuantity.let {
                // Selections with no positive quantity are ignored; otherwise the proposal is
                // clamped, so proposing 5 on a selection of 3 moves 3.
                if(selectedItem.selectedQuantity > BigDecimal.ZERO ) {
                    if( predefinedQuantity > selectedItem.selectedQuantity) selectedItem.selectedQuantity
                    else predefinedQuantity
                } else return@setOnItemClicked
            }
            val amountDiscountToMove = selectedItem.selectedAmountDiscount

            // The dialog opens only for a partial move that is non-positive or touches a
            // discounted line. For example, 2 of 5 undiscounted units move directly, 2 of 5 with a
            // discount share open the dialog, and all 5 always move directly with their whole
            // share.
            if (quantityToMove.compareTo(selectedItem.selectedQuantity) != 0 && (quantityToMove <= BigDecimal.ZERO || amountDiscountToMove.compareTo(BigDecimal.ZERO) != 0)) {
                // partial quantity or discounted line: let the user choose quantity and discount to move
                val editQuantityDialog = EditQuantityDialogFragment()
                // Remembered so that onDismissSelectQuantity knows which selection the chosen
                // amounts apply to.
                this.selectedItem = selectedItem
                editQuantityDialog.setTargetFragment(this, 0)
                // The maximum quantity and discount bound what the user may choose, and the gross
                // unit price is passed for the dialog's own calculation.
                val dialogArguments = Bundle().apply {
                    putSerializable("Predefined_quantity", quantityToMove)
                    putBoolean("USE_EDIT_DISCOUNT", true)
                    putSerializable("EDIT_QUANTITY_MAX_QUANTITY", selectedItem.selectedQuantity)
                    putSerializable("EDIT_QUANTITY_MAX_AMOUNT_DISCOUNT", selectedItem.selectedAmountDiscount)
                    putSerializable("EDIT_QUANTITY_GROSS_UNIT_PRICE", selectedItem.receiptLine.grossUnitPrice)
                }
                editQuantityDialog.arguments = dialogArguments
                editQuantityDialog.show(this@SplitedBillFragment.parentFragmentManager, "SplitedBillFragmentEditQuantityDialogFragment")
            } else {
                // Moves the quantity together with the full discount share of the selection.
                moveItemToOriginalOrder(selectedItem, quantityToMove, amountDiscountToMove)
            }
        }

        // A null discount counts as present here, which shows the row without setting its text.
        val hasReceiptDiscount = globalDiscount?.compareTo(BigDecimal.ZERO) != 0
        setViewVisibility(hasReceiptDiscount, requireView().findViewById<LinearLayout>(R.id.newReceiptDiscountLineLayout))
        if(hasReceiptDiscount) globalDiscount?.let{ updateDiscountLine(it) }


        // Tells split-bill listeners through a local broadcast to close, then discards the created
        // receipt if it has not been closed.
        requireView().findViewById<MaterialButton>(R.id.cancelOrderButton).setOnClickListener {
            context?.let {
                val closeSplitBillIntent = Intent("com.torratix.ecr.ACTION_CLOSE_SPLIT_BILL")
                closeSplitBillIntent.addCategory("com.torratix.ecr.CATEGORY_SPLIT_BILL")
                LocalBroadcastManager.getInstance(it).sendBroadcast(closeSplitBillIntent)
                discardCurrentOrder()
            }
        }
        requireView().findViewById<MaterialButton>(R.id.cashOrderButton).setOnClickListener { onCashButtonClicked() }
        // The order must exist before the charge dialog opens, because showChargeDialog needs
        // receiptIdentifier.
        requireView().findViewById<MaterialButton>(R.id.paymentMethodButton).setOnClickListener {
            prepareUiForPayment { error ->
                if (error != null){
                    context?.let {
                        Snack.build(it).setText(error.message?:it.resources.getString(R.string.error_split_bill_has_failed)).setBackgroundColor(Snack.COLOR_ERROR).show()
                    }
                } else {
                    showChargeDialog()
                }
            }
        }
    }


    /* user pressed cash button */
    override fun onCashButtonClicked() {
        // Locks the buttons until the error branch below or paymentCompleteReceiver unlocks them.
        disablePaymentButtons()
        createSplitBillOrder { receiptIdentifier, error ->
            if (error != null) {
                cancelOrderWithError(receiptIdentifier, error)
                enablePaymentButtons()
                return@createSplitBillOrder
            }
            // Stores the new order's id and entity for the payment steps and for the receiver.
            this.receiptIdentifier = receiptIdentifier
            this.receipt = receiptIdentifier?.let { ecrModel.receiptProvider.get(it) }
            val originalReceipt = originalReceiptListener?.originalReceipt
            val paymentMethodList = mutableListOf<PaymentMethod>()
            // The default payment method is the only method offered to the action check.
            defaultPaymentMethod?.let { paymentMethodList.add(it) }
            // Actions are checked only when payment actions exist; lines are updated for a global
            // discount only after that check and only if the receipt has one.
            if(ecrModel.actionProvider.findAllPaymentActions().isNotEmpty()) {
                searchApplicableAction(this.receipt, paymentMethodList)
                if(receipt?.hasGlobalDiscount() == true) updateLinesWithGlobalDiscount(false)
            }
            // Payment starts only if the listener has an original receipt; for a created receipt,
            // partner data is copied first and payment waits for that to complete.
            if (originalReceipt != null) {
                if(receiptIdentifier != null){
                    setOriginalReceiptData(originalReceipt, this.receipt) {
                        defaultCurrencyCode?.let {
                            performPaymentOnCreatedOrder(defaultPaymentMethod, it)
                        }
                    }
                } else defaultCurrencyCode?.let {
                    performPaymentOnCreatedOrder(defaultPaymentMethod, it)
                }
            }
        }
    }


    /**
     * Runs ActionChecker on the receipt with this fragment as its callback, but only when active
     * actions exist in range; the adapter is redrawn after the check.
     */
    private fun searchApplicableAction(receipt: ReceiptEntity?, paymentMethodList: List<PaymentMethod>? = null) {
        if(ecrModel.actionProvider.findActiveActionsInRange().isNotEmpty()){
            ActionChecker(ecrModel, this).apply {
                receipt?.let {
                    checkActions(it, paymentMethodList)
                    splitBillReceiptLinesAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Discards the created receipt when it cannot be loaded or is not closed; closed receipts are
     * kept.
     */
    private fun discardCurrentOrder() {
        receiptIdentifier?.let {
            val receipt = ecrModel.receiptProvider.get(it)
            if (receipt == null || receipt.closed != true) {
                requireView().findViewById<MaterialButton>(R.id.cashOrderButton)?.isEnabled = true
                ecrModel.receiptProvider.discard(it)
            }
        }
    }

    /**
     * The fraction is scaled to percent before formatting, so 0.15 becomes 15 followed by " %".
     */
    private fun updateDiscountLine(receiptDiscount: BigDecimal) {
        val discountPercent = receiptDiscount.multiply(BigDecimal("100"))
        val textDiscountSpannable = priceFormatter.getSpannableString(discountPercent).toString()
        requireView().findViewById<MaterialTextView>(R.id.receiptDiscountTextView)?.text = "$textDiscountSpannable %"
    }

    /**
     * Shows the progress dialog and disables cash, cancel and payment method buttons together.
     */
    private fun disablePaymentButtons() {
        progress?.show()
        requireView().findViewById<MaterialButton>(R.id.cashOrderButton)?.isEnabled = false
        requireView().findViewById<MaterialButton>(R.id.cancelOrderButton)?.isEnabled = false
        requireView().findViewById<MaterialButton>(R.id.paymentMethodButton)?.isEnabled = false
    }

    /**
     * Counterpart of disablePaymentButtons, called on every error path and by the payment
     * receiver.
     */
    private fun enablePaymentButtons() {
        progress?.dismiss()
        requireView().findViewById<MaterialButton>(R.id.cashOrderButton)?.isEnabled = true
        requireView().findViewById<MaterialButton>(R.id.cancelOrderButton)?.isEnabled = true
        requireView().findViewById<MaterialButton>(R.id.paymentMethodButton)?.isEnabled = true
    }

    /**
     * The completion runs with the new order's id or with an error; the default does nothing.
     */
    private fun createSplitBillOrder(completion: (receiptIdentifier: EntityId?, error: Error?) -> Unit =
        { _, _ -> }) {
        val itemsToCharge: MutableList<ReceiptLineEntity> = ArrayList()
        for (receiptLineSelection in splitBillReceiptLinesAdapter.currentList) {
            // Each line is copied with the selected quantity, and the copy's own discount is set to
            // the selected share. For example, 2 of 5 units with a discount share of 1.00 are
            // charged as 2 units carrying 1.00.
            val clone = receiptLineSelection.receiptLine.copy(quantity = receiptLineSelection.selectedQuantity,
                journalEntryAmountDiscount = receiptLineSelection.receiptLine.journalEntryAmountDiscount?.let { AmountDiscountJournalEntryEntity() })
            // Does nothing for lines without a discount entry, because their copy has none.
            clone.journalEntryAmountDiscount?.grossAmount = receiptLineSelection.selectedAmountDiscount
            itemsToCharge.add(clone)
        }

        // The original receipt's discount is applied to the whole new order.
        val receiptDiscount = originalReceiptListener?.originalReceiptDiscount
        ecrModel.receiptProvider.createSplitBillOrderWithItems(itemsToCharge, receiptDiscount, completion)
    }

    /**
     * Shows the error and discards the created receipt unless it is already closed.
     */
    private fun cancelOrderWithError(receiptIdentifier: EntityId?, error: Error) {
        requireView().findViewById<MaterialButton>(R.id.cashOrderButton)?.isEnabled = true
        this.accessView {
            Snack.build(it).setText(error.message?:it.resources.getString(R.string.error_split_bill_has_failed))
                .setBackgroundColor(Snack.COLOR_ERROR).show()
        }

        receiptIdentifier?.let {
            val receipt = ecrModel.receiptProvider.get(it)
            if (receipt == null || receipt.closed != true) {
                ecrModel.receiptProvider.discard(it)
            }
        }
    }

    // Perform payment on already created order
    override fun performPaymentOnCreatedOrder(paymentMethod: PaymentMethod?, currencyCode: String?, externalCardPayment: Boolean?) {
        // The receiver is registered before paying, so the result broadcast has somewhere to go.
        preparePaymentReceiver()
        if(currencyCode != null){
            // Reloads the receipt because setOriginalReceiptData has written to the stored copy;
            // if the reload fails, the current entity is kept.
            refreshReceiptFromDb()?.let { this.receipt = it } // update existing receipt with latest values from db
            val receiptViewModel = receiptViewModel
            // The receipt total is passed as both the amount due and the amount paid.
            receiptViewModel?.pay(this.receipt, this.receipt?.total, this.receipt?.total, this.receiptIdentifier, paymentMethod, currencyCode, externalCardPayment)
        }
    }

    /**
     * Loads the stored version of the current receipt by its id, or returns null when there is no
     * id; open so subclasses can change it.
     */
    open fun refreshReceiptFromDb(): ReceiptEntity? = this.receipt?._id?.let { ecrModel.receiptProvider.get(it) }

    /**
     * Adds each selection's price; an empty list gives zero.
     */
    private fun calculateSum(): BigDecimal {
        var sum = BigDecimal.ZERO
        val items = splitBillReceiptLinesAdapter.currentList
        for (item in items) {
            sum = sum.add(item.receiptLineSelectionPrice)
        }
        return sum
    }

    /**
     * Listens for the success and failure actions in the payment category.
     */
    open fun preparePaymentReceiver() {
        val filter = IntentFilter().apply {
            addCategory("com.torratix.ecr.CategoryPayment")
            addAction("com.torratix.ecr.ActionPaymentSuccess")
            addAction("com.torratix.ecr.ActionPaymentFail")
        }
        broadcastManager.registerReceiver(paymentCompleteReceiver, filter)
    }

    /**
     * Handles one payment result and then unregisters itself, so each payment attempt registers it
     * again.
     */
    private val paymentCompleteReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val paymentMessage = intent?.getStringExtra("com.torratix.ecr.ExtraPaymentMessage")

            if (intent?.action == "com.torratix.ecr.ActionPaymentSuccess") {
                accessView { viewContext ->
                    originalReceiptListener?.updateOriginalReceipt(receiptIdentifier)
                    clearOrder()
                    if (paymentMessage != null && paymentMessage.isNotEmpty()) {
                        (parentFragment as? SplitBill)?.dialog?.window.let {
                            Snack.build(viewContext, it).setBackgroundColor(Snack.COLOR_SUCCESS)
                                .setText(paymentMessage).show()
                        }
                    }
                }
            } else {
                // On failure the created order is cancelled if one exists, and the message is
                // shown on the parent dialog's window.
                if (receiptIdentifier != null) cancelOrder(false)
                accessView { viewContext ->
                    if (paymentMessage != null && paymentMessage.isNotEmpty()) {
                        (parentFragment as SplitBill).dialog?.window.let {
                            Snack.build(viewContext, it).setBackgroundColor(Snack.COLOR_ERROR)
                                .setText(paymentMessage).show()
                        }
                    }
                }
            }

            // Runs for both outcomes, so the buttons are always unlocked once a result arrives.
            enablePaymentButtons()
            context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(this) }
        }
    }

    // clear the order after payment was completed
    internal fun clearOrder() {
        // updateCharge runs after the list has been committed, so the label and buttons reflect
        // the empty list.
        splitBillReceiptLinesAdapter.submitList(mutableListOf()) { updateCharge() }
        receiptIdentifier = null
    }

    // create the split order and copy the original receipt data to it before payment
    private fun prepareUiForPayment(completion: (error: Error?)->Unit) {
        createSplitBillOrder { receiptIdentifier, error ->
            if (error != null) {
                cancelOrderWithError(receiptIdentifier, error)
                enablePaymentButtons()
                completion(error)
                return@createSplitBillOrder
            }
            this.receiptIdentifier = receiptIdentifier
            this.receipt = receiptIdentifier?.let { ecrModel.receiptProvider.get(it) }
            originalReceiptListener?.originalReceipt?.let { originalRec ->
                if (receiptIdentifier != null) {
                    setOriginalReceiptData(originalRec, this.receipt)
                    { completion(null) }
                } else completion(null)
            }
        }
    }

    /**
     * Opens only when an order has been created; the dialog gets its id and reports back through
     * makePaymentWith or makeSplitAmountPayment.
     */
    override fun showChargeDialog() {
        context?.let {
            receiptIdentifier?.let{ orderId ->
                ChargeDialogFragment().also {
                    val args = Bundle()
                    args.putSerializable("orderId", orderId)
                    it.arguments = args
                    it.showNow(this.parentFragmentManager, "SplitedBillFragmentChargeDialogFragment")
                    it.setTargetFragment(this, 0)
                }
            }
        }
    }

    /**
     * Checks the error, then the payment method, then the currency; each failure shows a snack and
     * returns before the buttons are locked.
     */
    override fun makePaymentWith(paymentMethod: PaymentMethod?, currencyConfigObject: CurrencyConfigObject?,
                                 externalCardPayment: Boolean?, ipsPayment: Boolean?, error: Error?) {
        error?.let {
            Log.e(TAG, "Attempt to pay failed due to error: `${error.message}`")
            context?.let {
                Snack.build(it).setText(error.message ?: it.getString(R.string.error_no_currency))
                    .setBackgroundColor(Snack.COLOR_ERROR).show()
            }
            return
        }

        if (paymentMethod == null) {
            Log.e(TAG, "Attempt to pay failed, paymentMethod was null")
            context?.let {
                Snack.build(it).setText(it.getString(R.string.error_missing_payment_method)).setBackgroundColor(Snack.COLOR_ERROR).show()
            }
            return
        }

        if (currencyConfigObject == null) {
            Log.e(TAG, "Attempt to pay failed, currency was null")
            context?.let {
                Snack.build(it).setText(it.getString(R.string.error_no_currency)).setBackgroundColor(Snack.COLOR_ERROR).show()
            }
            return
        }
        disablePaymentButtons()
        // Reloads the created order so partner data is copied onto its current state.
        this.receipt = receiptIdentifier?.let { ecrModel.receiptProvider.get(it) }

        // Payment runs only when both an original receipt and a currency code are present.
        originalReceiptListener?.originalReceipt?.let { originalRec ->
            currencyConfigObject.code?.let { currencyCode ->
                if (receiptIdentifier != null) setOriginalReceiptData(originalRec, this.receipt)
                { performPaymentOnCreatedOrder(paymentMethod, currencyCode, externalCardPayment) }
                else performPaymentOnCreatedOrder(paymentMethod, currencyCode, externalCardPayment)
            }
        }
    }

    /**
     * An error or a missing currency stops the split before the buttons are locked.
     */
    override fun makeSplitAmountPayment(paymentPair: List<SplitAmountProcessData>, currencyConfigObject: CurrencyConfigObject?, error: Error?) {
        if (error != null || currencyConfigObject == null) {
            Log.e(TAG, "Attempt to split amount failed due to error: `${error?.message}`")
            context?.let {
                Snack.build(it).setText(error?.message ?: it.getString(R.string.error_no_currency))
                    .setBackgroundColor(Snack.COLOR_ERROR).show()
            }
            return
        }
        disablePaymentButtons()
        this.receipt = receiptIdentifier?.let { ecrModel.receiptProvider.get(it) }
        originalReceiptListener?.originalReceipt?.let { originalRec ->
            currencyConfigObject?.let { currency ->
                currency.code?.let {
                    // Copies the partner data first when the order exists, then starts the split
                    // with the same currency.
                    if (receiptIdentifier != null) setOriginalReceiptData(originalRec, this.receipt)
                    { startSplitAmount(currency, paymentPair) }
                    else startSplitAmount(currency, paymentPair)
                }
            }
        }
    }

    /**
     * Registers the result receiver, then asks the view model to split the receipt's payment
     * across the given parts.
     */
    private fun startSplitAmount(currencyConfigObject: CurrencyConfigObject, paymentPair: List<SplitAmountProcessData>){
        preparePaymentReceiver()
        currencyConfigObject.code?.let {
            receiptViewModel?.splitAmount(receipt, receiptIdentifier, it, paymentPair)
        }
    }

    /**
     * Copies the note and partner fields of the original receipt onto the created one. If the
     * receipt or its id is null, completion is not called and the chained payment step does not
     * run.
     */
    private fun setOriginalReceiptData(originalReceipt: ReceiptEntity, currentReceipt: ReceiptEntity?, completion: (ECRError?) -> Unit) {
        currentReceipt?.let{
            ecrModel.receiptProvider.updateOriginalData(it._id ?: return, originalReceipt.receiptNote, originalReceipt.partnerId,
                originalReceipt.partnerName, originalReceipt.partnerAddrress, originalReceipt.partnerZipCode, originalReceipt.partnerCity,
                originalReceipt.partnerCompanyId, originalReceipt.partnerVatId, originalReceipt.hasPartner, completion)
        }
    }

    /**
     * Appended to the total on the cash button.
     */
    private var currencySymbol: String? = null
    internal var defaultCurrencyCode: String? = null
    protected var defaultPaymentMethod: PaymentMethod? = null

    /**
     * Builds a selection with the moved amounts for the original side, sends it there, then
     * reduces the local selection by the same amounts.
     */
    private fun moveItemToOriginalOrder(item: ReceiptLineSelection, quantityToMove: BigDecimal, amountDiscountToMove: BigDecimal) {
        val originalSelectedItem = ReceiptLineSelection(receiptLine = item.receiptLine, selectedQuantity = quantityToMove, selectedAmountDiscount = amountDiscountToMove)
        sendItemToOriginalOrder(originalSelectedItem)
        updateItemInNewOrder(item, quantityToMove, amountDiscountToMove)
    }

    /**
     * Hands the selection to the original receipt side through the listener.
     */
    private fun sendItemToOriginalOrder(receiptLineSelection: ReceiptLineSelection) { originalReceiptListener?.addSelectedReceiptLine(receiptLineSelection) }

    /**
     * Subtracts what was moved. For example, 5 units with a share of -2.00, moving 2 with -0.80,
     * leave 3 units with -1.20; a selection that reaches zero is removed with its share.
     */
    private fun updateItemInNewOrder(item: ReceiptLineSelection, quantityToMove: BigDecimal, amountDiscountToMove: BigDecimal) {
        item.selectedQuantity = item.selectedQuantity.subtract(quantityToMove)
        if (item.selectedQuantity.compareTo(BigDecimal.ZERO) == 0) {
            // if moving full quantity, remove item from this order
            val currentList = splitBillReceiptLinesAdapter.currentList.toMutableList()
            // Removes by equality on a fresh copy, so the ListAdapter diff sees a new list.
            currentList.remove(item)
            splitBillReceiptLinesAdapter.submitList(currentList) { updateCharge() }
        } else {
            // we are only removing part of quantity and we need to refresh view
            item.selectedAmountDiscount = item.selectedAmountDiscount.subtract(amountDiscountToMove)
            // The same object was changed in place, so no diff can detect it and a full redraw is
            // forced.
            splitBillReceiptLinesAdapter.notifyDataSetChanged()
            updateCharge()
        }
    }

    /**
     * Add part of receiptLine to this order
     */
    private fun addSelectedItemToOrder(receiptLineSelection: ReceiptLineSelection) {
        // The discount row is refreshed on every addition so it follows the original receipt's
        // current discount.
        val receiptDiscount = originalReceiptListener?.originalReceiptDiscount ?: BigDecimal.ZERO
        this.globalDiscount = receiptDiscount
        setViewVisibility(receiptDiscount.compareTo(BigDecimal.ZERO) != 0, requireView().findViewById<LinearLayout>(R.id.newReceiptDiscountLineLayout))
        if(receiptDiscount.compareTo(BigDecimal.ZERO) != 0) updateDiscountLine(receiptDiscount)

        val currentList = splitBillReceiptLinesAdapter.currentList
        // Pieces merge only when both have no discount share, so each discounted piece stays a
        // separate row.
        val existingItem = currentList.firstOrNull() {
            it.receiptLine == receiptLineSelection.receiptLine && it.selectedAmountDiscount.compareTo(BigDecimal.ZERO) == 0 && receiptLineSelection.selectedAmountDiscount.compareTo(BigDecimal.ZERO) == 0
        }
        if (existingItem != null) {
            // update existing item with new quantity
            existingItem.selectedQuantity = existingItem.selectedQuantity.add(receiptLineSelection.selectedQuantity)
            // Caps the merged quantity at the line's quantity: a line of 5 holding 4, plus 3,
            // stays at 5.
            if (existingItem.selectedQuantity > existingItem.receiptLine.quantity) {
                existingItem.receiptLine.quantity?.let {
                    existingItem.selectedQuantity = it
                }
            }
            existingItem.selectedAmountDiscount = existingItem.selectedAmountDiscount.add(receiptLineSelection.selectedAmountDiscount)
            val gross = existingItem.receiptLine.journalEntryAmountDiscount?.grossAmount?.abs()
            // Caps the share by the magnitude of the line's discount and resets it to that signed
            // gross amount.
            if (gross != null && existingItem.selectedAmountDiscount.abs() > gross) {
                existingItem.selectedAmountDiscount = existingItem.receiptLine.journalEntryAmountDiscount?.grossAmount?:BigDecimal.ZERO
            }
            updateCharge()
            splitBillReceiptLinesAdapter.notifyDataSetChanged()
        } else {
            // add new item to new list
            val selectedItems = currentList.toMutableList()
            selectedItems.add(receiptLineSelection)
            splitBillReceiptLinesAdapter.submitList(selectedItems) {
                updateCharge()
                splitBillReceiptLinesAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Update charge button and payment button
     */
    private fun updateCharge() {
        // Label is the total rounded to two places with HALF_UP (12.345 becomes 12.35) and the
        // symbol, then the uppercased method name at 70% size on a second line.
        val paymentMethodName = defaultPaymentMethod?.name?.uppercase(Locale.getDefault()) ?: ""
        val chargeInfoString = "${calculateSum().setScale(2, RoundingMode.HALF_UP)} $currencySymbol"
        val spannableString = SpannableString("$chargeInfoString\n$paymentMethodName")
        spannableString.setSpan(RelativeSizeSpan(0.7f), chargeInfoString.length, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<MaterialButton>(R.id.cashOrderButton)?.text = spannableString

        val liveCurrentList = splitBillReceiptLinesAdapter.currentList
        // Both payment buttons are enabled only while the order has at least one line.
        requireView().findViewById<MaterialButton>(R.id.cashOrderButton)?.isEnabled = liveCurrentList.isNotEmpty()
        requireView().findViewById<MaterialButton>(R.id.paymentMethodButton)?.isEnabled = liveCurrentList.isNotEmpty()
    }

    /**
     * Only the charge flag matters here; scrollToEnd is not used.
     */
    override fun updateView(scrollToEnd: Boolean, updateCharge: Boolean) {
        if(updateCharge) updateCharge()
    }

    /**
     * Saves the list, the discount and the pending dialog line. A running payment unregisters the
     * receiver and sets a flag so the restored fragment registers it again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val currentList = splitBillReceiptLinesAdapter.currentList
        outState.putSerializable(SPLITED_ITEMS, ArrayList(currentList))

        if (ReceiptViewModel.isRunning) {
            broadcastManager.unregisterReceiver(paymentCompleteReceiver)
            outState.putBoolean("PaymentIsRunning", true)
        }
        outState.putSerializable(RECEIPT_DISCOUNT, this.globalDiscount)
        outState.putSerializable(SELECTED_ITEM, this.selectedItem)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // Restores the lines and recalculates the label before deciding whether a payment is still
        // pending.
        val splitedList = savedInstanceState?.getSerializable(SPLITED_ITEMS) as? ArrayList<ReceiptLineSelection>
        splitedList?.toMutableList()?.let{
            splitBillReceiptLinesAdapter.submitList(it)
            updateCharge()
        }
        // A payment that was still running keeps the buttons locked and listens again for its
        // result.
        if ( savedInstanceState != null && savedInstanceState.getBoolean("PaymentIsRunning")) {
            disablePaymentButtons()
            preparePaymentReceiver()
        }
        (savedInstanceState?.getSerializable(RECEIPT_DISCOUNT) as? BigDecimal)?.let { receiptDiscount ->
            this.globalDiscount = receiptDiscount
            val hasReceiptDiscount = receiptDiscount.compareTo(BigDecimal.ZERO) != 0
            setViewVisibility(hasReceiptDiscount, requireView().findViewById<LinearLayout?>(R.id.newReceiptDiscountLineLayout))
            if(hasReceiptDiscount) updateDiscountLine(receiptDiscount)
        }


        (savedInstanceState?.getSerializable(SELECTED_ITEM) as? ReceiptLineSelection)?.let{
            this.selectedItem = it
        }
        super.onViewStateRestored(savedInstanceState)
    }

    /* SplitedBillFragmentView interface requirement */
    private lateinit var presenter: SplitBillPresenter.SplitedBillFragmentPresenter
    /**
     * Allows the presenter to be injected before onCreate, which then skips creating its own.
     */
    override fun setPresenter(presenter: SplitBillPresenter.SplitedBillFragmentPresenter) { this.presenter = presenter }
    override fun createPresenter(): SplitBillPresenter.SplitedBillFragmentPresenter { return SplitBillPresenterImpl.SplitedBillFragmentPresenterImpl(this) }
    /**
     * Link to the original receipt side: supplies the original receipt and discount, receives
     * moved lines and is refreshed after a successful payment.
     */
    var originalReceiptListener: SplitBill.OriginalReceiptListener? = null

    /* DismissSelectQuantityDialog interface requirement */
    override fun onDismissSelectQuantity(quantity: BigDecimal, amountDiscount: BigDecimal) {
        val chosenItem = selectedItem
        if(chosenItem != null) moveItemToOriginalOrder(chosenItem, quantity, amountDiscount)
        selectedItem = null
    }

    /**
     * ActionChecker callback; the flag is passed on to updateLinesWithGlobalDiscount.
     */
    override fun updateGlobalDiscount(increaseThread: Boolean) {
        updateLinesWithGlobalDiscount(increaseThread)
    }

    /**
     * ActionChecker callback used after actions change prices, so the total on the button follows.
     */
    override fun updateChargeFromActions() {
        updateCharge()
    }

    /**
     * Stops listening for payment results when the fragment is destroyed.
     */
    override fun onDestroy() {
        broadcastManager.unregisterReceiver(paymentCompleteReceiver)
        super.onDestroy()
    }
    /**
     * No stock check is done for split orders.
     */
    override fun checkStockAmount(product: ProductCatalogItemEntity, receipt: ReceiptEntity) {
    }
}
