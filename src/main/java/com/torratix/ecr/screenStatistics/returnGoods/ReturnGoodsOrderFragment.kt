/*
 * Manages the list of receipt lines being returned and turns it into a paid return receipt. Lines
 * arrive through addSelectedReceiptLine from the available-goods side. They leave again when a
 * line is tapped or the quantity dialog is confirmed, which hands the quantity back through
 * availableGoodsListener, and each change recomputes the sum shown on the cash button and the
 * discount line. Pressing the cash button first resolves a cash payment method, then creates the
 * return order through the receipt provider, copies partner and takeaway data from the original
 * receipt, and starts payment through the receipt view model. The payment result comes back as a
 * local broadcast, so the receiver has to be registered before pay runs; it unregisters itself
 * after one result and is also dropped while state is saved mid-payment.
 */
package com.torratix.ecr.screenStatistics.returnGoods

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.torratix.ecr.R
import com.torratix.ecr.hostActivity
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.listeners.AddReceiptLineSelectionListener
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecr.screenCashRegister.BaseOrderFragment
import com.torratix.ecr.screenCashRegister.CashPaymentMethodPickerDelegate
import com.torratix.ecr.screenCashRegister.CashPaymentMethodPickerFragment
import com.torratix.ecr.screenCashRegister.adapter.SelectedReceiptLinesAdapter
import com.torratix.ecr.screenCashRegister.model.ReceiptLineSelection
import com.torratix.ecr.screenSettings.paymentMethods.PaymentMethodDialogDelegate
import com.torratix.ecr.screenSettings.paymentMethods.PaymentMethodDialogFragment
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.EditQuantityDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.ECRRecyclerView
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

open class ReturnGoodsOrderFragment : BaseOrderFragment(),
    PaymentMethodDialogDelegate,
    CashPaymentMethodPickerDelegate,
    AddReceiptLineSelectionListener,
    ReturnGoodsView.ReturnGoodsOrderFragment,
    EditQuantityDialogFragment.DismissSelectQuantityDialog {

    /**
     * Assigned either through setPresenter before onCreate or by createPresenter in onCreate;
     * initializeReceiptViewModel dereferences it with !!, so it must be set by then.
     */
    private var presenter: ReturnGoodsPresenter.ReturnGoodsOrderFragmentPresenter? = null
    var receiptViewModel: ReceiptViewModel? = null

    /**
     * The getter ignores the backing field and reads the id from receipt, so the value read back
     * depends on what the provider returned for the id that was set.
     */
    override var receiptIdentifier: EntityId? = null
        get() = receipt?._id
        set(value) {
            field = value
            // Setting null clears receipt, and any other id reloads the entity from the provider,
            // which keeps receipt and receiptIdentifier in step.
            receipt = if (value == null) {
                null
            } else {
                ecrModel.receiptProvider.get(value)
            }
        }

    /**
     * Only written through receiptIdentifier in this class; whether it is set decides if a failed
     * payment cancels the order.
     */
    override var receipt: ReceiptEntity? = null
        protected set

    lateinit var broadcastManager: LocalBroadcastManager

    lateinit var returnReceiptLinesAdapter: SelectedReceiptLinesAdapter
    /**
     * Total of receiptLineSelectionPrice over the listed lines; calculateSum rewrites it before it
     * is displayed and before it is passed to pay.
     */
    var sum = BigDecimal.ZERO
    /**
     * Id of the return receipt created by the last successful createReturnGoodsOrder, exposed
     * through getReturnGoodsReceiptId.
     */
    var newReturnGoodsReceiptId: EntityId? = null
    /**
     * Line whose quantity dialog is open; it carries the line from the click to
     * onDismissSelectQuantity and is saved across recreation.
     */
    var selectedItem: ReceiptLineSelection? = null

    /**
     * Payment method used for the charge label and for pay; resolved by selectCashPaymentMethod
     * and replaced by the picker result.
     */
    var defaultPaymentMethod: PaymentMethod? = null

    var baseCurrencyCode: String? = null
    var baseCurrencySymbol: String? = null

    var availableGoodsListener: ReturnGoods.AvailableGoodsListener? = null
    /**
     * Receipt-level discount of the original receipt, its percentage if it has one, else its
     * amount; a zero value hides the discount line.
     */
    private var globalDiscount: BigDecimal? = BigDecimal.ZERO
    /**
     * Set when onSaveInstanceState unregistered the payment receiver, so that onStart knows to
     * register it again once.
     */
    private var paymentReceiverUnregisteredOnSave = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps a presenter injected through setPresenter instead of replacing it.
        if (presenter == null) presenter = createPresenter()

        // Both lateinit fields are initialised only here, so a context must be available at
        // onCreate before anything touches broadcastManager or the adapter.
        context?.let {
            broadcastManager = LocalBroadcastManager.getInstance(it)
            returnReceiptLinesAdapter = SelectedReceiptLinesAdapter(
                it,
                priceFormatter,
                numberFormatter,
                selected = true,
                ecrModel = ecrModel
            )
            // Runs after the presenter is set above, because initializeReceiptViewModel
            // dereferences it with !!.
            initializeReceiptViewModel()
        }
    }

    private fun initializeReceiptViewModel() {
        receiptViewModel = presenter!!.getReceiptViewModel(hostActivity(), ecrModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The recycler gets only its divider here; the layout manager and adapter are attached in
        // onViewCreated.
        val v = inflater.inflate(R.layout.dialog_create_receipt_layout, container, false)
        v.findViewById<ECRRecyclerView>(R.id.createdItemsRecycler).addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The symbol is looked up from the configured base currency code; a blank or missing
        // symbol later makes completeReturnOfGoods stop early.
        baseCurrencyCode = ecrModel.configService.config.currency.baseCurrencyCode
        baseCurrencyCode?.let {
            baseCurrencySymbol = ecrModel.currenciesManager.getFromCode(it)?.symbol
        }

        // The click acts only on lines with a negative selected quantity; for lines at zero or
        // above it does nothing.
        returnReceiptLinesAdapter.onItemClicked = { selectedReceiptLine: ReceiptLineSelection, returnedQuantity: BigDecimal ->
            var absReturnedQuantity = returnedQuantity.abs()
            if (selectedReceiptLine.selectedQuantity < BigDecimal.ZERO) {

                // Caps the move at what the line holds: with selectedQuantity -3 and a tapped
                // quantity of 5, only 3 goes back.
                if (absReturnedQuantity > selectedReceiptLine.selectedQuantity.abs()) {
                    absReturnedQuantity = selectedReceiptLine.selectedQuantity.abs()
                }

                if (absReturnedQuantity > BigDecimal.ZERO) {
                    moveItemToAvailableGoods(selectedReceiptLine, absReturnedQuantity)

                } else {
                    // Quantity is zero, open dialog for selection
                    fragmentManager?.let { fragmentManager ->
                        //Show Dialog To Select An Item
                        EditQuantityDialogFragment().run {
                            // A zero quantity means none was given, so the dialog asks for one,
                            // bounded by the line's quantity, amount discount and unit price; the
                            // line is stored first so onDismissSelectQuantity knows which one to
                            // update.
                            this@ReturnGoodsOrderFragment.selectedItem = selectedReceiptLine
                            setTargetFragment(this@ReturnGoodsOrderFragment, 0)
                            arguments = Bundle().apply {
                                putSerializable("EDIT_QUANTITY_MAX_QUANTITY", selectedReceiptLine.selectedQuantity)
                                putSerializable("EDIT_QUANTITY_MAX_AMOUNT_DISCOUNT", selectedReceiptLine.selectedAmountDiscount)
                                putSerializable("EDIT_QUANTITY_GROSS_UNIT_PRICE", selectedReceiptLine.receiptLine.grossUnitPrice)
                            }
                            show(fragmentManager, "${TAG}EditQuantityDialogFragment")
                        }
                    }
                }
            }
        }

        // The layout manager stays null when the fragment has no activity.
        requireView().findViewById<ECRRecyclerView>(R.id.createdItemsRecycler).layoutManager = activity?.let {
            LinearLayoutManager(activity)
        }
        requireView().findViewById<ECRRecyclerView>(R.id.createdItemsRecycler).adapter = returnReceiptLinesAdapter

        // Resolves a cash method silently at start so the button label already shows the charge
        // and method name; no dialog can open from this call.
        selectCashPaymentMethod(false)

        requireView().findViewById<MaterialButton>(R.id.cashOrderButton).setOnClickListener {
            val returnReceiptLines = returnReceiptLinesAdapter.currentList
            // Completing needs at least one line and a resolved cash method; when a picker or
            // payment-method dialog opens instead, the user has to press again after choosing.
            if (returnReceiptLines.isNotEmpty() && selectCashPaymentMethod(true)) completeReturnOfGoods()
        }

        // The discount line is visible whenever globalDiscount is not zero, which includes null;
        // globalDiscount starts at zero, so the line stays hidden until a discounted line is
        // added.
        setViewVisibility(!(globalDiscount?.compareTo(BigDecimal.ZERO) == 0), requireView().findViewById(R.id.newReceiptDiscountLineLayout))

        if (globalDiscount?.compareTo(BigDecimal.ZERO) != 0) {
            updateDiscountLine()
        }
        // Cancel only sends the close action without EXTRA_GOODS_RETURNED, unlike a successful
        // payment; no receipt is created or cancelled here.
        requireView().findViewById<MaterialButton>(R.id.cancelOrderButton).setOnClickListener {
            context?.let {
                Intent("com.torratix.ecr.ACTION_CLOSE_RETURN_GOODS")
                    .apply { addCategory("com.torratix.ecr.CATEGORY_RETURN_GOODS") }
                    .run {
                        LocalBroadcastManager.getInstance(it).sendBroadcast(this)
                    }
            }
        }
    }

    open fun completeReturnOfGoods() {

        // A blank currency symbol stops here, before any order is created and with the button
        // still enabled.
        if (baseCurrencySymbol.isNullOrBlank()) {
            Log.e(TAG, "Currency symbol was blank")
            return
        } else {
            // The button stays disabled for the whole round trip; only the error path below and
            // the payment receiver enable it again.
            enableCashOrderButton(false)


            // Maps each original line to its selected quantity and negated gross discount;
            // associate keeps the last pair for a repeated key, and addSelectedItemToOrder merges
            // lines with the same receiptLine, so it adds no repeats.
            val returnGoodsMap =
                returnReceiptLinesAdapter.currentList.associate { it.receiptLine to Pair(it.selectedQuantity, it.receiptLineSelectionGrossAmountDiscount.negate()) }
            ecrModel.receiptProvider.createReturnGoodsOrder(returnGoodsMap) { newReceiptId: EntityId?, error: Error? ->
                accessView { context ->
                    if (error != null) {
                        // The snack is attached to the window of the parent ReturnGoods dialog, so
                        // this fragment has to sit inside a ReturnGoods parent; the button is
                        // re-enabled so the user can try again.
                        Snack.build(context, (parentFragment as ReturnGoods).dialog?.window)
                            .setBackgroundColor(Snack.COLOR_ERROR).setText(
                                error.message ?: getString(R.string.return_of_goods_failed)
                            )
                            .show()
                        enableCashOrderButton(true)
                    } else {
                        // Setting the id loads the new receipt entity, which
                        // setOriginalReceiptData needs as its target.
                        receiptIdentifier = newReceiptId
                        newReceiptId?.let { setReturnGoodsReceiptId(it) }
                        // Payment starts only when the listener supplies the original receipt and
                        // the new receipt could be loaded.
                        availableGoodsListener?.getOriginalReceipt()?.let {
                            receiptIdentifier?.let { _ ->
                                setOriginalReceiptData(it, receipt) {
                                    // These steps run in the completion of the original-data
                                    // update, so the receipt already carries the partner and
                                    // takeaway data when payment begins.
                                    calculateSum()
                                    prepareUiForPayment()
                                    registerPaymentReceiver()
                                    // The receipt is fetched again by id, after the partner and
                                    // takeaway update.
                                    val base =
                                        newReceiptId?.let { id -> ecrModel.receiptProvider.get(id) }
                                    // The same sum is passed for both amount arguments of pay,
                                    // together with the resolved cash method and the base currency
                                    // code.
                                    baseCurrencyCode?.let { currencyCode: String ->
                                        receiptViewModel?.pay(
                                            base,
                                            sum,
                                            sum,
                                            newReceiptId,
                                            defaultPaymentMethod,
                                            currencyCode
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * requireView throws when there is no view, so callers must only run while the view exists.
     */
    fun enableCashOrderButton(flag: Boolean) {
        requireView().findViewById<MaterialButton>(R.id.cashOrderButton)?.isEnabled = flag
    }

    /**
     * Handles one payment result per registration and unregisters itself at the end of onReceive.
     */
    private val paymentCompleteReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val errorMessage = intent?.getStringExtra("com.torratix.ecr.ExtraPaymentMessage")
            // Any action other than the success action, including the fail action, is handled as a
            // failure.
            val success = intent?.action == "com.torratix.ecr.ActionPaymentSuccess"

            if (success) {

                // Clears the lines and the receipt id, re-enables the button, then sends the close
                // action with EXTRA_GOODS_RETURNED set to true.
                accessView { context ->
                    clearOrder()
                    requireView().findViewById<MaterialButton>(R.id.cashOrderButton).isEnabled = true

                    Intent("com.torratix.ecr.ACTION_CLOSE_RETURN_GOODS")
                        .apply {
                            addCategory("com.torratix.ecr.CATEGORY_RETURN_GOODS")
                            putExtra("com.torratix.ecr.EXTRA_GOODS_RETURNED", true)
                        }.run {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(this)
                        }
                }
            } else {

                // A failed payment cancels the created return receipt through BaseOrderFragment's
                // cancelOrder, but only when a receipt is set.
                receiptIdentifier?.let {
                    cancelOrder(false)
                }
                    // The error snack appears only for a non-empty message; the button is
                    // re-enabled either way.
                    accessView { context ->
                        requireView().findViewById<MaterialButton>(R.id.cashOrderButton).isEnabled = true
                        //Show And Error
                        errorMessage?.takeIf { it.isNotEmpty() }?.let { errorMessageNotNull ->
                            Snack.build(
                                context,
                                (parentFragment as ReturnGoods).dialog?.window
                            ).setBackgroundColor(Snack.COLOR_ERROR)
                                .setText(errorMessageNotNull).show()
                        }
                    }
            }
            // Here context is the onReceive parameter; because the receiver unregisters after each
            // result, every payment needs a fresh registerPaymentReceiver.
            context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(this) }
        }
    }



    /**
     * Listens for the payment category with either the success or the fail action;
     * broadcastManager must have been initialised in onCreate.
     */
    fun registerPaymentReceiver() {
        val completeFilter = IntentFilter().apply {
            addCategory("com.torratix.ecr.CategoryPayment")
            addAction("com.torratix.ecr.ActionPaymentSuccess")
            addAction("com.torratix.ecr.ActionPaymentFail")
        }
        broadcastManager.registerReceiver(paymentCompleteReceiver, completeFilter)
    }

    /**
     * Keeps the button disabled while a payment runs, including after state has been restored.
     */
    fun prepareUiForPayment() {
        requireView().findViewById<MaterialButton>(R.id.cashOrderButton)?.isEnabled = false
    }

    /**
     * Copies takeaway and partner fields of the original receipt onto the current receipt; if that
     * receipt or its id is null, nothing is updated and the listener is never called.
     */
    fun setOriginalReceiptData(
        originalReceipt: ReceiptEntity,
        currentReceiptEntity: ReceiptEntity?,
        receiptDataUpdatedListener: ((ECRError?) -> Unit)
    ) {
        currentReceiptEntity?._id?.let {

            // Takeaway is copied only when the original receipt has a value, before the partner
            // update starts.
            if (originalReceipt.isTakeaway != null) {
                ecrModel.receiptProvider.setTakeawayToReceipt(it, originalReceipt.isTakeaway!!)
            }

            // The listener is passed as the completion of this update, so completeReturnOfGoods
            // continues only after it finishes; the note is passed as null.
            ecrModel.receiptProvider.updateOriginalData(
                receiptId = it,
                note = null,
                partnerId = originalReceipt.partnerId,
                partnerName = originalReceipt.partnerName,
                partnerAddress = originalReceipt.partnerAddrress,
                partnerZipCode = originalReceipt.partnerZipCode,
                partnerCity = originalReceipt.partnerCity,
                partnerCompanyId = originalReceipt.partnerCompanyId,
                partnerVatId = originalReceipt.partnerVatId,
                hasPartner = originalReceipt.hasPartner,
                completion = receiptDataUpdatedListener
            )
        }
    }

    /**
     * Leaves an empty list and clears both receipt and receiptIdentifier after a paid return.
     */
    private fun clearOrder() {
        returnReceiptLinesAdapter.submitList(ArrayList())
        receiptIdentifier = null
    }

    /**
     * Example: two lines priced 5.00 and 7.50 give a sum of 12.50.
     */
    fun calculateSum() {
        sum = BigDecimal.ZERO
        for (item in returnReceiptLinesAdapter.currentList) {
            sum += item.receiptLineSelectionPrice
        }
    }

    /**
     * Both flags are ignored; the charge label is rebuilt and the whole list is redrawn, which is
     * what shows lines that were changed in place.
     */
    override fun updateView(scrollToEnd: Boolean, updateCharge: Boolean) {
        this.updateCharge()
        returnReceiptLinesAdapter.notifyDataSetChanged()
    }


    /**
     * Recomputes the sum, then writes the label as the sum rounded half up to two places, the
     * currency symbol, a newline and the upper-cased method name. For example, 12.345 becomes
     * 12.35. With no method resolved, only the sum and a trailing newline remain.
     */
    private fun updateCharge() {
        calculateSum()
        val paymentName = defaultPaymentMethod?.name?.uppercase(Locale.getDefault()) ?: ""
        val sumFormatted = "${sum.setScale(2, RoundingMode.HALF_UP)} $baseCurrencySymbol"

        val spannableStringBuilder = SpannableString(
            sumFormatted + "\n" + paymentName
        )
        // The smaller size starts at the newline right after the sum text and runs to the end, so
        // only the method name is shrunk.
        spannableStringBuilder.setSpan(
            RelativeSizeSpan(0.70f),
            sumFormatted.length,
            spannableStringBuilder.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        requireView().findViewById<MaterialButton>(R.id.cashOrderButton)?.text =
            spannableStringBuilder

    }

    /**
     * Moves the given quantity of a line from the return goods order back to the available goods.
     * @param selectedReceiptLine ReceiptLine that will be moved.
     * @param returnedQuantity BigDecimal of quantity that will be moved.
     */
    private fun moveItemToAvailableGoods(selectedReceiptLine: ReceiptLineSelection, returnedQuantity: BigDecimal) {
        // The new selection holds the positive quantity going back; its amount discount is the
        // negation of the discount ReceiptLineSelection derives for that quantity.
        ReceiptLineSelection(selectedReceiptLine.receiptLine, returnedQuantity).let {
            it.selectedAmountDiscount = it.receiptLineSelectionGrossAmountDiscount.negate()
            // The available side receives the new selection before this line shrinks, and that
            // selection's discount is the amount passed on to the update.
            sendItemToAvailableGoods(it)
            updateItemInReturnGoodsOrder(selectedReceiptLine, returnedQuantity, it.selectedAmountDiscount)
        }
    }

    /**
     * Method that updates an item that already exists in return goods order list.
     * @param selectedReceiptLine ReceiptLine that will be updated.
     * @param returnedQuantity BigDecimal of quantity that will be moved.
     * @param returnedAmountDiscount BigDecimal of amount discount that will be moved.
     */
    private fun updateItemInReturnGoodsOrder(selectedReceiptLine: ReceiptLineSelection, returnedQuantity: BigDecimal, returnedAmountDiscount: BigDecimal) {

        //Update Item
        selectedReceiptLine.selectedQuantity += returnedQuantity

        //Check If Item Quantity is zero -> Remove it from adapter list
        if (selectedReceiptLine.selectedQuantity >= BigDecimal.ZERO) {
            // Adding the positive quantity moves the negative selection toward zero: -3 plus 2
            // leaves -1 and the line stays, while -3 plus 3 reaches 0 and the line is removed.
            val newReceiptLinesList = returnReceiptLinesAdapter.currentList.toMutableList()
            newReceiptLinesList.remove(selectedReceiptLine)
            // Discount and charge are refreshed only after the list differ commits, so they are
            // computed from the list without the removed line.
            returnReceiptLinesAdapter.submitList(newReceiptLinesList) {
                setViewVisibility(
                    !(globalDiscount?.compareTo(BigDecimal.ZERO) == 0),
                    requireView().findViewById(R.id.newReceiptDiscountLineLayout)
                )

                if (globalDiscount?.compareTo(BigDecimal.ZERO) != 0) {
                    updateDiscountLine()
                }

                updateCharge()
            }

        } else {
            // The line keeps its place and its discount takes on the moved share; charge and
            // discount are refreshed right away because the list itself is unchanged.
            selectedReceiptLine.selectedAmountDiscount += returnedAmountDiscount
            setViewVisibility(
                !(globalDiscount?.compareTo(BigDecimal.ZERO) == 0),
                requireView().findViewById(R.id.newReceiptDiscountLineLayout)
            )

            if (globalDiscount?.compareTo(BigDecimal.ZERO) != 0) {
                updateDiscountLine()
            }

            updateCharge()
        }

        // Needed because the line was changed in place, which the list differ cannot detect.
        returnReceiptLinesAdapter.notifyDataSetChanged()
    }

    /**
     * Does nothing when no listener is attached; the caller still updates the line on this side.
     */
    private fun sendItemToAvailableGoods(returnReceiptLine: ReceiptLineSelection) {
        //Send Item To Available Goods
        availableGoodsListener?.addSelectedReceiptLine(returnReceiptLine)
    }

    private fun addSelectedItemToOrder(selectedReceiptLine: ReceiptLineSelection) {
        // The original receipt's percentage discount wins over its amount discount; when both are
        // zero or null, globalDiscount keeps its previous value.
        val percentageReceiptDiscount = availableGoodsListener?.getOriginalPercentageReceiptDiscount()
        val amountReceiptDiscount = availableGoodsListener?.getOriginalAmountDiscount()

        if (percentageReceiptDiscount != null && percentageReceiptDiscount.compareTo(BigDecimal.ZERO) != 0) {

            this.globalDiscount = availableGoodsListener?.getOriginalPercentageReceiptDiscount()?: BigDecimal.ZERO

        } else if(amountReceiptDiscount != null && amountReceiptDiscount.compareTo(BigDecimal.ZERO) != 0) {

            this.globalDiscount = availableGoodsListener?.getOriginalAmountDiscount()?: BigDecimal.ZERO
        }

        //Check if selectedReceiptLineList contains selectedReceiptLine
        val oldReceiptLinesList = returnReceiptLinesAdapter.currentList
        // Lines are matched by their original receiptLine, so selecting the same line twice merges
        // both into one entry.
        oldReceiptLinesList.firstOrNull { it.receiptLine == selectedReceiptLine.receiptLine }?.let {

            it.selectedQuantity += selectedReceiptLine.selectedQuantity
            // The merged quantity is capped at the original line's quantity; the !! requires that
            // quantity to be present.
            if (it.selectedQuantity > it.receiptLine.quantity!!) it.selectedQuantity = it.receiptLine.quantity!!

            it.selectedAmountDiscount += selectedReceiptLine.selectedAmountDiscount
            // When the original line has a gross amount discount and the merged discount's
            // absolute value exceeds it, the merged discount is set to that gross amount.
            if (it.receiptLine.journalEntryAmountDiscount?.grossAmount?.let { lineDiscount -> it.selectedAmountDiscount.abs() > lineDiscount.abs() } == true) {
                it.selectedAmountDiscount = it.receiptLine.journalEntryAmountDiscount?.grossAmount ?: BigDecimal.ZERO
            }
            // The existing item was changed in place and no new list is submitted, so updateView
            // forces the redraw.
            updateView()

            setViewVisibility(
                !(globalDiscount?.compareTo(BigDecimal.ZERO) == 0),
                requireView().findViewById(R.id.newReceiptDiscountLineLayout)
            )

            if (globalDiscount?.compareTo(BigDecimal.ZERO) != 0) {
                updateDiscountLine()
            }
        } ?: run {
            // SelectedReceiptLine is a new item
            val newReceiptLinesList = oldReceiptLinesList.toMutableList()
            newReceiptLinesList.add(selectedReceiptLine)
            // The redraw and the discount line wait for the list differ to commit the added line.
            returnReceiptLinesAdapter.submitList(newReceiptLinesList) {
                updateView()

                setViewVisibility(
                    !(globalDiscount?.compareTo(BigDecimal.ZERO) == 0),
                    requireView().findViewById(R.id.newReceiptDiscountLineLayout)
                )

                if (globalDiscount?.compareTo(BigDecimal.ZERO) != 0) {
                    updateDiscountLine()
                }
            }
        }

    }

    /**
     * Chooses the variant from the listener's current original values, not from globalDiscount;
     * with no listener it falls through to the amount line.
     */
    private fun updateDiscountLine() {
        if (availableGoodsListener?.getOriginalPercentageReceiptDiscount() != null && availableGoodsListener?.getOriginalPercentageReceiptDiscount()?.compareTo(BigDecimal.ZERO) != 0) {

            updatePercentageDiscountLine()
        } else {

            updateAmountDiscountLine()
        }
    }

    /**
     * Unlike the other snacks in this class, this one is not bound to the parent dialog's window.
     */
    override fun showSnackMessage(message: String, color: Int) {
        context?.let {
            Snack.build(it).setBackgroundColor(color).setText(message).show()
        }
    }

    private fun updatePercentageDiscountLine() {
        // The stored discount is multiplied by 100 for display, so 0.15 is shown as 15 followed by
        // a percent sign.
        val discount = priceFormatter.getSpannableString(globalDiscount?.multiply(BigDecimal("100")))

        requireView().findViewById<MaterialTextView>(R.id.receiptDiscountTextView).apply {
            text = "$discount %"
        }
    }

    private fun updateAmountDiscountLine() {
        // Sums each line's gross amount discount and negates the total, so lines with -1.00 and
        // -0.50 show 1.50.
        val discount = returnReceiptLinesAdapter.currentList.fold(BigDecimal.ZERO) { acc, item ->
            acc.add(item.receiptLineSelectionGrossAmountDiscount)
        }.negate()

        val discountString = priceFormatter.getSpannableString(discount)

        val discountLineText = "$discountString $baseCurrencySymbol"

        requireView().findViewById<MaterialTextView>(R.id.receiptDiscountTextView).apply{
            text = discountLineText
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val goodsOnList = returnReceiptLinesAdapter.currentList
        // The current list is copied into an ArrayList so that a Serializable list goes into the
        // bundle.
        val goodsToPass = ArrayList(goodsOnList)
        outState.putSerializable(GOODS_ON_LIST, goodsToPass)

        // During a running payment the receiver is unregistered here and re-registered in
        // onViewStateRestored or onStart, so the payment result still reaches the fragment.
        if (ReceiptViewModel.isRunning) {
            broadcastManager.unregisterReceiver(paymentCompleteReceiver)
            paymentReceiverUnregisteredOnSave = true
            // The bundle flag drives re-registration in a recreated fragment, while
            // paymentReceiverUnregisteredOnSave covers this same instance coming back through
            // onStart.
            outState.putBoolean("PaymentIsRunning", true)
        }
        outState.putSerializable(RETURN_GOODS_RECEIPT_DISCOUNT, globalDiscount)
        outState.putSerializable(SELECTED_ITEM, selectedItem)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // Without saved state, goodsOnList is null and null is submitted to the adapter.
        val goodsOnList = savedInstanceState?.let {
            savedInstanceState.getSerializable(GOODS_ON_LIST) as? ArrayList<ReceiptLineSelection>
        }
        returnReceiptLinesAdapter.submitList(goodsOnList?.toMutableList())
        // The charge label is rebuilt from the restored lines before globalDiscount is restored
        // below.
        updateCharge()
        // A payment that was still running when state was saved keeps the button disabled and
        // listens again for its result.
        if (savedInstanceState?.getBoolean("PaymentIsRunning") == true) {
            prepareUiForPayment()
            registerPaymentReceiver()
        }

        (savedInstanceState?.getSerializable(RETURN_GOODS_RECEIPT_DISCOUNT) as? BigDecimal)?.let {
            // The discount line is shown and refreshed only when a discount value was saved.
            globalDiscount = it
            setViewVisibility(
                !(globalDiscount?.compareTo(BigDecimal.ZERO) == 0),
                requireView().findViewById(R.id.newReceiptDiscountLineLayout)
            )

            if (globalDiscount?.compareTo(BigDecimal.ZERO) != 0) {
                updateDiscountLine()
            }
        }

        (savedInstanceState?.getSerializable(SELECTED_ITEM) as? ReceiptLineSelection)?.let {
            selectedItem = it
        }

        super.onViewStateRestored(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // The flag is reset before registering, so a later onStart does not register the receiver
        // a second time.
        if (paymentReceiverUnregisteredOnSave) {
            paymentReceiverUnregisteredOnSave = false
            registerPaymentReceiver()
        }
    }

    /**
     * Returns true only when a cash method is ready to use. It loads the configured default if
     * none is set, accepts it when its type is Cash, and otherwise takes the only active Cash
     * method. With several it opens the picker and with none the payment-method dialog, but only
     * when canShowDialogFragment is true; these paths return false and the choice arrives later.
     */
    private fun selectCashPaymentMethod(canShowDialogFragment: Boolean): Boolean {
        if (defaultPaymentMethod == null) {
            // Loading the default also refreshes the charge label with its name.
            defaultPaymentMethod = ecrModel.configService.config.paymentMethods.getDefaultPaymentMethod()
            updateCharge()
        }
        if (defaultPaymentMethod?.type == "Cash") {
            return true
        }
        val cashPaymentMethods =
            ecrModel.configService.config.paymentMethods
                .getActivePaymentMethods()
                .filter { it.type == "Cash" }
        // Exactly one active Cash method is taken without asking, replacing a default that is not
        // cash.
        if (cashPaymentMethods.size == 1) {
            defaultPaymentMethod = cashPaymentMethods[0]
            updateCharge()
            return true
        }
        // With several Cash methods the user picks one, and the result comes back through
        // cashPaymentPickComplete.
        if (canShowDialogFragment && cashPaymentMethods.size > 1) {
            fragmentManager?.let {
                CashPaymentMethodPickerFragment().run {
                    show(it, "CashPaymentMethodPicker")
                    setTargetFragment(this@ReturnGoodsOrderFragment, 0)
                }
            }
        } else if (canShowDialogFragment) {
            if (cashPaymentMethods.isEmpty()) {
                createPayment()
                return false
            }
        }
        return false
    }

    /**
     * Opens the payment-method dialog limited to cash; its result comes back through
     * onPaymentMethodDialogComplete.
     */
    open fun createPayment() {
        fragmentManager?.let {
            PaymentMethodDialogFragment().run {
                cashOnly = true
                show(it, "PaymentMethodsFragmentPaymentMethodDialog")
                setTargetFragment(this@ReturnGoodsOrderFragment, 0)
            }
        }
    }

    /**
     * Retries the silent selection after the dialog closes, so a newly created cash method can be
     * picked up, then reports the dialog's outcome in a snack.
     */
    override fun onPaymentMethodDialogComplete(error: Error?, message: String, baseDialogFragment: BaseDialogFragment?) {
        selectCashPaymentMethod(false)
        context?.let {
            Snack.build(it, (parentFragment as ReturnGoods).dialog?.window)
                .setText(if (error != null) error.message.toString() else message)
                .setBackgroundColor(if (error != null) Snack.COLOR_ERROR else Snack.COLOR_SUCCESS)
                .show()
        }
    }

    /**
     * The picked method becomes the one used for the label and for pay; the user still has to
     * press the cash button again.
     */
    override fun cashPaymentPickComplete(paymentMethodCash: PaymentMethod) {
        defaultPaymentMethod = paymentMethodCash
        updateCharge()
    }

    override fun setReturnGoodsReceiptId(entityId: EntityId) {
        newReturnGoodsReceiptId = entityId
    }

    override fun getReturnGoodsReceiptId(): EntityId? {
        return newReturnGoodsReceiptId
    }

    override fun setPresenter(presenter: ReturnGoodsPresenter.ReturnGoodsOrderFragmentPresenter) {
        this.presenter = presenter
    }

    /**
     * Used by onCreate only when no presenter was injected.
     */
    override fun createPresenter(): ReturnGoodsPresenter.ReturnGoodsOrderFragmentPresenter {
        return ReturnGoodsPresenterImpl.ReturnGoodsOrderFragmentPresenter(this)
    }

    /**
     * Entry point for lines chosen on the available-goods side.
     */
    override fun addSelectedReceiptLine(selectedReceiptLine: ReceiptLineSelection) {
        addSelectedItemToOrder(selectedReceiptLine)
    }

    /**
     * The amount discount argument is not used; the quantity is taken as an absolute value, and
     * the stored line is cleared so a later dismissal does nothing.
     */
    override fun onDismissSelectQuantity(quantityOfSelectedItem: BigDecimal, amountDiscountOfSelectedItem: BigDecimal) {
        selectedItem?.let { moveItemToAvailableGoods(it, quantityOfSelectedItem.abs()) }
        selectedItem = null
    }

    /**
     * GOODS_ON_LIST, RETURN_GOODS_RECEIPT_DISCOUNT and SELECTED_ITEM are the bundle keys shared by
     * onSaveInstanceState and onViewStateRestored.
     */
    companion object {
        const val TAG = "ReturnGoodsOrderFrag"
        const val RETURN_GOODS_RECEIPT_DISCOUNT = "ReturnGoodsReceiptDiscount"
        const val GOODS_ON_LIST = "goodsOnList"
        const val SELECTED_ITEM = "SelectedItem"
    }
}
