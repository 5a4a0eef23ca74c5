/*
 * Shows a dialog for editing one receipt line. It enables or disables the discount fields from the
 * receipt, and shows or hides the VAT field from the presenter. Once the active VATs arrive and
 * the view is attached, it builds an InputViewModel over the form widgets, fills it from the line,
 * and wires the cancel, save and delete buttons. Saving validates the edited Line and may first
 * warn about a zero price. It then checks the minimum quantity and a blank name before sending
 * either a product-based or a free-form update to the receipt line provider. Results go to the
 * target fragment's Delegate, and then the dialog dismisses itself.
 */
package com.torratix.ecr.screenCashRegister.lineEditor

import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.doOnAttach
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.torratix.ecr.Device
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.helper.LineValidator
import com.torratix.ecr.screenCashRegister.model.Line
import com.torratix.ecr.screenCashRegister.viewModel.InputViewModel
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal

/**
 * receiptLine may start null; after recreation it is replaced by the copy serialized in
 * onSaveInstanceState, which is read in both onViewCreated and onViewStateRestored.
 */
open class LineEditorFragment(var receiptLine: ReceiptLineEntity? = null) :
    BaseDialogFragment(), InputViewModel.Delegate,
    LineEditorView {

    /**
     * Stays null until the getActiveVats callback runs with the view attached, and is set back to
     * null in onDestroyView, so every use goes through a safe call.
     */
    var input: InputViewModel? = null

    /**
     * Set either from outside through setPresenter or by createPresenter in onCreateView. Any read
     * before one of those has run throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: LineEditorPresenter

    interface Delegate {
        /**
         * Called by editorFinished on the target fragment set through configure. If that fragment
         * does not implement this interface, no callback happens but the dialog still dismisses.
         */
        fun onEditingLineFinished(
            hasChanges: Boolean,
            message: String? = null,
            receiptLine: ReceiptLineEntity?
        )
    }

    companion object {
        const val TAG = "LineEditorFragment"
        /**
         * For VAT payers, any active VAT whose label contains this text is left out of the VAT
         * dropdown.
         */
        private const val CONSUMPTION_LABEL = "PNP"
        /**
         * Bundle key under which receiptLine is serialized across recreation.
         */
        private const val EXTRA_RECEIPT_LINE =
            "com.torratix.ecr.extra.EXTRA_RECEIPT_LINE"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The guard keeps a presenter that was injected through setPresenter before the view was
        // created, instead of overwriting it.
        if (!::presenter.isInitialized)
            presenter = createPresenter()

        setWindowAppearance()

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_line_editor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restores the line before it is used below to find the receipt and, later, to fill the
        // form.
        savedInstanceState?.let { state ->
            (state.getSerializable(EXTRA_RECEIPT_LINE) as? ReceiptLineEntity)?.let { receiptLine = it }
        }

        // Resolved only to decide the discount fields here. A missing line or receiptId leaves
        // receipt null, and then both discount fields stay enabled.
        val receipt = receiptLine?.let { line ->
            line.receiptId?.let { itemId -> ecrModel.receiptProvider.get(itemId) }
        }

        // A global discount on the receipt disables the per-line amount and percent discounts. The
        // explicit true check treats a null receipt as having no global discount.
        if (receipt?.hasGlobalDiscount() == true) {
            view.findViewById<TextInputLayout>(R.id.amountDiscountLayout)?.isEnabled = false
            view.findViewById<TextInputLayout>(R.id.percentDiscountLayout)?.isEnabled = false
        } else {
            view.findViewById<TextInputLayout>(R.id.amountDiscountLayout)?.isEnabled = true
            view.findViewById<TextInputLayout>(R.id.percentDiscountLayout)?.isEnabled = true
        }

        accessView { requireView().findViewById<Numpad>(R.id.numpad)?.configuration = Numpad.Configuration.NUMBERS_ONLY }

        // A null result counts as not a VAT payer. That hides the VAT field and switches the price
        // hint to the non-payer label.
        if (presenter.isVatPayer() == true) {
            view.findViewById<TextInputLayout>(R.id.vatLayout)?.visibility = View.VISIBLE
            view.findViewById<TextInputLayout>(R.id.priceLayout)?.hint = getString(R.string.input_price_label)
        } else {
            view.findViewById<TextInputLayout>(R.id.vatLayout)?.visibility = View.GONE
            view.findViewById<TextInputLayout>(R.id.priceLayout)?.hint =
                getString(R.string.input_price_not_vat_payer_label)
        }

        // The input model, the saved values and the buttons are all set up inside this callback,
        // once the view is attached too: accessView skips its block before that, and the VATs can
        // come before the dialog's first layout pass. Until then the buttons have no handlers.
        ecrModel.configService.config.vats.getActiveVats { vats -> view.doOnAttach {

            // Non-payers get a null VAT array, so the input model is built with no VAT choices.
            val inputVats = if (presenter.isVatPayer() == true)
                vats.filter { !(it.label?.contains(CONSUMPTION_LABEL) == true) }.toTypedArray()
            else
                null

            // Get VATs to be used with the product
            val product: ProductCatalogItemEntity? = receiptLine?.journalEntryItem?.productId?.let { ecrModel.productProvider.getProductById(it) }

            val productIdVats: MutableList<VAT> = mutableListOf()

            product?.vatIds?.forEach { vatId ->
                ecrModel.configService.config.vats.getVat(vatId)?.let { vat ->
                    productIdVats.add(
                        vat
                    )
                }
            }

            productIdVats.isEmpty()

            // Must run before setValues and restoreState, because it is what assigns input.
            createInputViewModel(vatsArray = inputVats)

            // Fills the form fields from the line being edited.
            receiptLine?.let { receiptLine ->
                input?.setValues(receiptLine = receiptLine, ecrModel = ecrModel)
            }

            // Runs after setValues so that values typed before recreation overwrite the ones taken
            // from the stored line.
            savedInstanceState?.let { state -> input?.restoreState(state) }
            // The buttons are wired last, so save and delete can only act once input exists.
            setActionButtons()
        } }
    }

    /**
     * Open so that subclasses can build the input differently. Because it runs inside accessView,
     * input stays null if the block is skipped.
     */
    open fun createInputViewModel(vatsArray: Array<VAT>?) {
        accessView {

            input = InputViewModel(
                delegate = this@LineEditorFragment,
                context = it,
                ecrModel = ecrModel,
                sharedPreferences = null,
                vats = vatsArray,
                resources = resources,
                nameLayout = requireView().findViewById(R.id.nameLayout),
                nameEditText = requireView().findViewById(R.id.nameEditText),
                priceLayout = requireView().findViewById(R.id.priceLayout),
                priceEditText = requireView().findViewById(R.id.priceEditText),
                quantityLayout = requireView().findViewById(R.id.quantityLayout),
                quantityEditText = requireView().findViewById(R.id.quantityEditText),
                amountDiscountEditText = requireView().findViewById(R.id.amountDiscountEditText),
                amountDiscountLayout = requireView().findViewById(R.id.amountDiscountLayout),
                percentDiscountEditText = requireView().findViewById(R.id.percentDiscountEditText),
                percentDiscountLayout = requireView().findViewById(R.id.percentDiscountLayout),
                quantityMinusButton = requireView().findViewById(R.id.quantityMinusButton),
                quantityPlusButton = requireView().findViewById(R.id.quantityPlusButton),
                vatDropDown = requireView().findViewById(R.id.vatDropDown),
                taxExemptReasonEditText = requireView().findViewById(R.id.exemptReasonEditText),
                numpad = requireView().findViewById(R.id.numpad),
                actionDropDown = requireView().findViewById(R.id.actionDropDown)
            )
        }
    }

    /**
     * editorFinished later reads the target fragment as the Delegate. The request code 0 is not
     * read anywhere here.
     */
    fun configure(delegate: Fragment?) {
        this.setTargetFragment(delegate, 0)
    }

    override fun onResume() {
        super.onResume()

        // Resizes the dialog window from the visible display frame on every resume.
        if (context != null) {
            val window: Window? = dialog?.window
            val rect = Rect()
            window?.decorView?.getWindowVisibleDisplayFrame(rect)

            // On phones the dialog fills the whole visible frame.
            if (Device.isPhone())
                window?.setLayout(rect.width(), rect.height())
            else {
                // Elsewhere the dialog is a square whose side is the shorter dimension, for
                // example 1280×800 gives 800×800.
                val size = if (rect.height() < rect.width()) rect.height() else rect.width()
                window?.setLayout(size, size)
            }

            window?.setGravity(Gravity.CENTER)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores the line that was passed in, not the edits; the edits are stored by
        // input.saveState below.
        outState.putSerializable(EXTRA_RECEIPT_LINE, receiptLine)

        // Skipped when input was never created or has already been cleared.
        input?.saveState(outState)
    }

    /**
     * Runs after onViewCreated and re-reads the same line, so receiptLine also matches the saved
     * state at this stage.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.let { state ->
            (state.getSerializable(EXTRA_RECEIPT_LINE) as? ReceiptLineEntity)?.let { receiptLine = it }
        }
    }

    /**
     * Returns true only for a receipt whose closed flag is true, and in that case also shows a
     * warning snack above the dialog footer. A null receipt or a closed value of null or false
     * gives false.
     */
    private fun isReceiptClosed(receipt: ReceiptEntity?) = receipt?.let {

        if (it.closed == true) {
            withContext { context1 ->

                val snack = Snack.build(context1, dialog?.window)

                val message = context1.getString(R.string.msg_receipt_already_closed)

                snack.setText(message).setAboveDialogFooterElements().setBackgroundColor(Snack.COLOR_WARNING)
                    .show()
            }
            true
        } else
            false
    } ?: false

    /**
     * Wires cancel, save and delete. It is called from the VAT callback once input exists.
     */
    private fun setActionButtons() {

        // Cancel Button
        requireView().findViewById<MaterialButton>(R.id.cancelButton)?.setOnClickListener { editorFinished(false) }

        // Save Button
        requireView().findViewById<MaterialButton>(R.id.saveButton)?.setOnClickListener {

            // The receipt is fetched again on each click, so a receipt that was closed after the
            // dialog opened still blocks saving.
            val receipt = receiptLine?.let { line ->
                line.receiptId?.let { itemId -> ecrModel.receiptProvider.get(itemId) }
            }

            if (!isReceiptClosed(receipt))
                didClickOnSave()
        }

        // DeleteButton
        val freePriceItem = receiptLine?.journalEntryItem?.minQuantity?.let { minQuantity ->
            receiptLine?.journalEntryItem?.minQuantity?.compareTo(BigDecimal.ZERO) == 0
        } ?: true

        // freePriceItem is true when the journal entry item has no minQuantity or a minQuantity
        // equal to zero. compareTo ignores scale, so 0.00 also counts as zero. A minQuantity of 1
        // hides the delete button.
        if (!freePriceItem) {
            requireView().findViewById<MaterialButton>(R.id.deleteButton).visibility = View.GONE
        }
        else {
            // Save is disabled while the delete confirmation is open, so the two actions cannot
            // both run. Cancelling the confirmation enables it again.
            requireView().findViewById<MaterialButton>(R.id.deleteButton)?.setOnClickListener { view ->

                requireView().findViewById<MaterialButton>(R.id.saveButton)?.isEnabled = false

                val receipt = receiptLine?.let { line ->
                    line.receiptId?.let { itemId -> ecrModel.receiptProvider.get(itemId) }
                }

                if (!isReceiptClosed(receipt))
                    withContext { ctx ->

                        val confirmDialog = ConfirmDeleteDialog(ctx)
                        confirmDialog.onConfirm = {

                            receiptLine?.let {
                                // The deletion completes asynchronously. On success,
                                // editorFinished reports a change with the delete message and
                                // closes the dialog.
                                ecrModel.receiptLineProvider.deleteLine(it) { success ->

                                    if (success) {
                                        val message = ctx.resources.getString(R.string.receiptline_editor_delete_response)
                                        editorFinished(true, message)
                                    } else {
                                        // Show error
                                        val alertMessage =
                                            view.resources.getString(R.string.receiptline_editor_delete_failed)

                                        // The snack is built on the dialog's window so that it
                                        // appears over the dialog rather than behind it.
                                        val snack = Snack.build(ctx, dialog?.window)

                                        snack
                                            .setBackgroundColor(Snack.COLOR_ERROR)
                                            .setText(alertMessage)
                                            .show()
                                    }
                                }
                            }
                        }
                        confirmDialog.onCancel = { requireView().findViewById<MaterialButton>(R.id.saveButton)?.isEnabled = true }
                        confirmDialog.show()
                    }
            }
        }
    }

    /**
     * Validates the current Line before updating. A ZeroPriceError turns into a confirmation, and
     * updateLine runs only if the user confirms. Other exceptions from validate are not caught
     * here. Without a context there is no validator, and updateLine runs directly.
     */
    private fun didClickOnSave() {

        val line = input?.line

        line?.let { l ->

            val validator = context?.let { LineValidator(it, l) }

            try {
                validator?.validate()

                updateLine()
            }
            catch (e: LineValidator.ZeroPriceError) {
                warnZeroProductPrice(l) { updateLine() }
            }
        }
    }

    /**
     * completion is only invoked from the confirm button, so dismissing the dialog abandons the
     * save.
     */
    private fun warnZeroProductPrice(line: Line, completion: () -> Unit) = withContext { context ->

        val dialog = ConfirmDialog(context)

        val message = context.getString(R.string.order_zero_price_warning_message, line.description) ?: ""

        dialog.setMessage(message)
        dialog.onConfirm = { completion() }
        dialog.show()
    }

    /**
     * Needs both receiptLine and input.line to be present. The checks run in order, and only the
     * first failing one shows an alert: minimum quantity, then a blank name. Only when both pass
     * is the provider update sent.
     */
    override fun updateLine() {
        receiptLine?.let { l ->

            val line = input?.line

            line?.let { li ->

                // Enforce proper minQuantity for minQty items
                if (l.minQuantity != null && li.quantity.compareTo(l.minQuantity) == -1) {

                    // Example: with minQuantity 2 and quantity 1, compareTo gives -1, so the alert
                    // is shown and nothing is saved.
                    val builder = withContext {
                        val builder = AlertDialog.Builder(it, R.style.ECRAlertDialogs)
                        builder.setTitle(it.resources.getString(R.string.sales_minimum_qty_title))
                            .setMessage(it.resources.getString(R.string.sales_minimum_qty_message))
                            .setIcon(it.resources.getDrawable(R.drawable.ic_warning, null))
                            .setNeutralButton(it.resources.getString(R.string.button_ok), null)
                        builder.create()
                    }

                    builder?.show()
                }

                // Check for empty name
                else if (li.description.isBlank())
                    // isBlank also rejects names made only of whitespace.
                    withContext {

                        val builder = AlertDialog.Builder(it, R.style.ECRAlertDialogs)
                        builder.setTitle(it.resources.getString(R.string.receiptline_alert_empty_name_title))
                            .setMessage(it.resources.getString(R.string.receiptline_alert_empty_name))
                            .setIcon(it.resources.getDrawable(R.drawable.ic_warning, null))
                            .setNeutralButton(it.resources.getString(R.string.button_ok), null)
                        builder.create().show()
                    }
                else {

                    // On failure a snack is shown and the editor stays open for another attempt.
                    // On success the editor finishes with a change and the save message, which
                    // dismisses the dialog.
                    val completion: (Boolean) -> Unit = { success: Boolean ->
                        if (!success) {
                            withContext {
                                Snack.build(it)
                                    .setText(it.resources.getString(R.string.receiptline_editor_save_response_error))
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .show()
                            }
                        } else {
                            withContext {
                                editorFinished(
                                    hasChanges = true,
                                    message = it.resources.getString(R.string.receiptline_editor_save_response)
                                )
                            }
                        }
                    }

                    // If input is exempt from VAT set reason
                    var isTaxExempt = false
                    // The line counts as tax exempt if any of its VATs is exempt. Only then is the
                    // exempt reason sent; otherwise null is passed.
                    line.vats?.forEach {
                        if (presenter.isVatExempt(it)) isTaxExempt = true
                    }

                    /* Take the current product/fee information and pass it along with the line update */
                    var newName: String? = null
                    var newPriceWithFees: BigDecimal? = null
                    var feeVatCategory: String? = null

                    // When fees are not handled as products, the fee name, fee amount and fee VAT
                    // category are taken from the catalog. For a product, the fee amount is
                    // priceWithFees minus price, for example 12.50 − 10.00 = 2.50, and it is null
                    // when priceWithFees is null. A feeId lookup runs second, so its name, price
                    // and category replace the product's values.
                    if (!ecrModel.useFeesAsProducts.get()) {

                        (l.journalEntryItem?.productId)?.let {

                            (ecrModel.productProvider.getProductById(it))?.let { product ->

                                newName = product.name
                                newPriceWithFees = product.priceWithFees?.subtract(product.price)
                                feeVatCategory = product.feeVatCategory
                            }
                        }

                        (l.journalEntryItem?.feeId)?.let {

                            ecrModel.productProvider.getProductById(it)?.let { fee ->

                                newName = fee.name
                                newPriceWithFees = fee.price
                                feeVatCategory = fee.feeVatCategory
                            }
                        }
                    }

                    // Lines bound to a product send only quantity, discounts and exempt reason.
                    // Free-form lines also send the name, which is read directly from the name
                    // field, along with unit price, VATs, fee data and classification.
                    if (line.product != null) {
                        ecrModel.receiptLineProvider.updateLine(
                            receiptLineEntity = l,
                            product = line.product,
                            quantity = line.quantity,
                            amountDiscount = line.amountDiscount,
                            percentDiscount = line.percentageDiscount,
                            taxExemptReason = if (isTaxExempt) line.taxExemptReason else null,
                            completion = completion
                        )
                    } else {
                        ecrModel.receiptLineProvider.updateLine(
                            receiptLineEntity = l,
                            description = requireView().findViewById<TextInputEditText>(R.id.nameEditText).text.toString(),
                            quantity = line.quantity,
                            grossUnitPrice = line.rate,
                            newVats = line.vats,
                            grossAmountDiscount = line.amountDiscount,
                            percentDiscount = line.percentageDiscount,
                            taxExemptReason = if (isTaxExempt) line.taxExemptReason else null,
                            feeName = newName,
                            unitProductFees = newPriceWithFees,
                            productClassification = line.productClassification,
                            productCode = line.productCode,
                            feeVatCategory = feeVatCategory,
                            completion = completion
                        )
                    }
                }
            }
        }
    }

    /**
     * Dismisses in every case, whether or not a Delegate was found.
     */
    fun editorFinished(hasChanges: Boolean, message: String? = null) {

        val delegate = targetFragment as? Delegate

        delegate?.onEditingLineFinished(hasChanges, message, receiptLine)

        dismiss()
    }

    /**
     * Called by the input model when a VAT is picked. An exempt VAT reveals the exempt-reason
     * field and scrolls it into view; any other VAT hides that field.
     */
    override fun didChangeSelectedVAT(selectedVAT: VAT) {

        if (presenter.isVatExempt(selectedVAT)) {
            requireView().findViewById<TextInputLayout>(R.id.taxExemptReasonLayout).visibility = View.VISIBLE
            scrollToView()
        } else {
            requireView().findViewById<TextInputLayout>(R.id.taxExemptReasonLayout).visibility = View.GONE
        }
    }

    /**
     * Posting the scroll lets layout run first, so bottom reflects the field that has just been
     * made visible.
     */
    fun scrollToView() {

        requireView().findViewById<ScrollView>(R.id.scrollView)?.post {

            requireView().findViewById<ScrollView>(R.id.scrollView).scrollTo(
                0,
                requireView().findViewById<TextInputLayout>(R.id.taxExemptReasonLayout).bottom
            )
        }
    }

    /*
     **********************************************************
     ****** InputViewModelDelegate
     **********************************************************
     */
    override val lifecyclerOwner: LifecycleOwner
        get() = viewLifecycleOwner

    override fun didClickOnInsert() {
    }

    /**
     * The delegate is cleared before the view goes away, so the input model no longer calls back
     * into this fragment.
     */
    override fun onDestroyView() {
        input?.apply {
            delegate = null
        }
        input = null
        super.onDestroyView()
    }

    /**
     * Shows messages from the input model as error snacks over the dialog window.
     */
    override fun shallDisplayMessage(text: String) {
        withContext {
            val snack = Snack.build(it, dialog?.window)
            snack.setBackgroundColor(Snack.COLOR_ERROR).setText(text).show()
        }
    }

    /*
     **********************************************************
     ****** BaseFragmentView
     **********************************************************
     */
    override val model: Model
        get() = ecrModel

    /*
     **********************************************************
     ****** Presenter
     **********************************************************
     */
    override fun setPresenter(presenter: LineEditorPresenter) {
        // Calling this before onCreateView stops createPresenter from replacing the presenter.
        this.presenter = presenter
    }

    /**
     * Passes this fragment as the presenter's view.
     */
    override fun createPresenter(): LineEditorPresenter = LineEditorPresenterImpl(view = this)
}
