/*
 * Shows a dialog for entering a receipt-wide discount, either as a percentage or as a fixed
 * amount, typed on an on-screen Numpad instead of the soft keyboard. Numpad keys go through
 * addNumber and removeNumber into the builder that matches the focused field, and that builder's
 * output is written back into the field. The two inputs exclude each other: editing the percentage
 * zeroes the amount, and focusing the amount zeroes the percentage. receiptId must be set before
 * the view is created, so the stored discount is loaded and Save is enabled. Save validates the
 * input, may ask for confirmation, writes through ecrModel.receiptProvider and reports to the
 * target OrderFragment.
 */
package com.torratix.ecr.screenCashRegister

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenCashRegister.cashRegister.OrderFragment
import com.torratix.ecr.screenCashRegister.helper.PercentBuilder
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.screenCashRegister.helper.onlyNumbers
import com.torratix.ecr.screenCashRegister.viewModel.InputViewModel
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal

class AddReceiptDiscountDialogFragment : BaseDialogFragment() {

    companion object {

        const val TAG: String = "AddReceiptDiscountDialogFragment"
        /**
         * Bundle key under which onSaveInstanceState stores receiptId so that onViewStateRestored
         * can read it back.
         */
        const val EXTRA_RECEIPT_ID: String = "com.torratix.ecr" + ".extra.ADD_RECEIPT_DISCOUNT_EXTRA_RECEIPT_ID"
    }

    /**
     * Holds the percentage typed so far, as a whole percent such as 15 rather than 0.15; it stays
     * null until onViewCreated builds it.
     */
    private var percentInputBuilder: PercentBuilder? = null

    /**
     * Holds the discount amount typed so far as a positive number; it is negated only when saved.
     */
    private var amountInputBuilder: RateBuilder? = null

    var receiptId: EntityId? = null

    /**
     * Receipt lines used for the upper amount limit and for the line-discount warning; when null
     * or empty the limit is zero, so any non-zero amount is rejected.
     */
    var listOfItems: List<ReceiptLineEntity>? = null

    // Returns the input with focus for the rate change
    // Return a non null default if there is no focus
    private val inputWithFocus: InputViewModel.Input
        get() = if (requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount).hasFocus()) {
            // Decides which builder a Numpad key edits; when neither field has focus, keys go to
            // the amount.
            InputViewModel.Input.DISCOUNT_PERCENT
        } else if (requireView().findViewById<TextInputEditText>(R.id.newAmountDiscount).hasFocus()) {
            InputViewModel.Input.DISCOUNT_AMOUNT
        } else {
            InputViewModel.Input.DISCOUNT_AMOUNT
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_add_receipt_discount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDiscountInputEditor()
        // Save works only with a receipt; onViewStateRestored enables it again if the id comes
        // back from saved state.
        requireView().findViewById<MaterialButton>(R.id.saveDiscount)?.isEnabled = receiptId != null

        accessView {
            requireView().findViewById<Numpad>(R.id.discountNumpad)?.configuration = Numpad.Configuration.NUMBERS_ONLY
        }

        // The "back" key deletes the last character from the focused input, and every other key
        // string is appended to it.
        requireView().findViewById<Numpad>(R.id.discountNumpad)?.onKeyPressed = { key ->
            if (key == "back") {
                removeNumber()
            } else {
                addNumber(key)
            }
        }
        val id = receiptId
        if (id != null) {
            val receipt = ecrModel.receiptProvider[id]
            // The receipt stores the percentage as a fraction, so a stored 0.15 is shown as 15; a
            // missing receipt or value starts at zero.
            percentInputBuilder = PercentBuilder(receipt?.receiptPercentageDiscount?.times(BigDecimal("100")) ?: BigDecimal.ZERO)
            // The receipt stores the amount discount as a negative value, so -5.00 is loaded as
            // 5.00.
            amountInputBuilder = RateBuilder(receipt?.receiptAmountDiscount?.abs() ?: BigDecimal.ZERO)

            // Only a non-zero stored discount is written into its field at this point.
            if (percentInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0) {
                requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount)
                    .setText(percentInputBuilder?.output())
            }
            if (amountInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0) {
                requireView().findViewById<TextInputEditText>(R.id.newAmountDiscount)
                    .setText(amountInputBuilder?.output())
            }
        } else {
            amountInputBuilder = RateBuilder(BigDecimal.ZERO)
            percentInputBuilder = PercentBuilder(BigDecimal.ZERO)
        }

        // The text watchers are added after the initial setText calls, so filling in the fields
        // does not reset the other builder.
        requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount).apply {
            onlyNumbers()
            setText(percentInputBuilder?.output())
            setOnFocusChangeListener { v, hasFocus -> if (hasFocus) v.hideKeyboard() }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(textEdit: Editable?) {
                    // Any change to the percentage clears the amount, so only one kind of discount
                    // is entered at a time.
                    amountInputBuilder?.reset(BigDecimal.ZERO)
                    requireView().findViewById<TextInputEditText>(R.id.newAmountDiscount).setText(amountInputBuilder?.output())
                    // compareTo returning 1 means strictly greater, so exactly 100 shows no error
                    // but 100.5 does.
                    if (percentInputBuilder?.toBigDecimal()?.compareTo(BigDecimal("100")) == 1) {
                        requireView().findViewById<TextInputLayout>(R.id.newPercentageDiscountInputLayout).setError(getString(R.string.input_percent_discount_overlimit_error_short))
                    } else {
                        requireView().findViewById<TextInputLayout>(R.id.newPercentageDiscountInputLayout).setError(null)
                    }
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // An emptied field is reset to zero and rewritten from the builder, so the
                    // text never stays blank.
                    if (s.isNullOrBlank()) {
                        percentInputBuilder?.reset(BigDecimal.ZERO)
                        requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount)
                            .setText(percentInputBuilder?.output())
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            })
        }

        requireView().findViewById<TextInputEditText>(R.id.newAmountDiscount).apply {
            onlyNumbers()
            setText(amountInputBuilder?.output())
            // A view keeps only one focus listener, so this one replaces the listener set in
            // configureDiscountInputEditor; focusing the amount clears a non-zero percentage.
            setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    if (percentInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0) {
                        percentInputBuilder?.reset(BigDecimal.ZERO)
                        requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount).setText(percentInputBuilder?.output())
                    }
                    v.hideKeyboard()
                }
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s.isNullOrBlank()) {
                        amountInputBuilder?.reset(BigDecimal.ZERO)
                        requireView().findViewById<TextInputEditText>(R.id.newAmountDiscount)
                            .setText(amountInputBuilder?.output())
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            })
        }

        requireView().findViewById<MaterialButton>(R.id.saveDiscount)?.setOnClickListener {
            // The click does nothing without a receiptId, although the button is normally disabled
            // in that case.
            receiptId?.let {
                addReceiptDiscount(it)
            }
        }

        requireView().findViewById<MaterialButton>(R.id.cancelDiscount)?.setOnClickListener {
            this.dialog?.dismiss()
        }

        // Clearing writes zero for both discounts and closes the dialog without validation.
        requireView().findViewById<MaterialButton>(R.id.clearDiscount)?.setOnClickListener {
            receiptId?.let {
                clearReceiptDiscount(it)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // TYPE_NULL, together with hideKeyboard on focus, keeps the soft keyboard away, so digits
        // come only from the Numpad.
        requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount)?.inputType = InputType.TYPE_NULL
        requireView().findViewById<TextInputEditText>(R.id.newAmountDiscount)?.inputType = InputType.TYPE_NULL
    }

    /**
     * Sets the focus to the percentage discount input on dialog resume,
     * unless the search field currently has the focus.
     */
    override fun onResume() {
        super.onResume()
        // getIdentifier looks up the framework id of the SearchView text field, so that a search
        // the user is typing into keeps its focus.
        val searchPlate: Int? = context?.resources?.getIdentifier("android:id/search_src_text", null, null)
        val hasFocus = searchPlate != null && hostActivity(this).currentFocus?.id == searchPlate
        if (!hasFocus) {
            requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount)?.requestFocus()
        }
    }

    /**
     * Appends the key to the builder behind the focused field, then shows that builder's full
     * output again instead of editing the text directly.
     */
    private fun addNumber(number: String) {
        when (inputWithFocus) {
            InputViewModel.Input.DISCOUNT_PERCENT -> {
                percentInputBuilder?.add(number)
                requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount).setText(percentInputBuilder?.output())
            }
            InputViewModel.Input.DISCOUNT_AMOUNT -> {
                amountInputBuilder?.add(number)
                requireView().findViewById<TextInputEditText>(R.id.newAmountDiscount).setText(amountInputBuilder?.output())
            }
            else -> {}
        }
    }

    /**
     * Drops the last character from the focused builder and rewrites the field from its output.
     */
    private fun removeNumber() {
        when (inputWithFocus) {
            InputViewModel.Input.DISCOUNT_PERCENT -> {
                percentInputBuilder?.removeLast()
                requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount).setText(percentInputBuilder?.output())
            }
            InputViewModel.Input.DISCOUNT_AMOUNT -> {
                amountInputBuilder?.removeLast()
                requireView().findViewById<TextInputEditText>(R.id.newAmountDiscount).setText(amountInputBuilder?.output())
            }
            else -> {}
        }
    }

    /**
     * The focus listeners set here are replaced in onViewCreated, where the amount field also gets
     * the logic that clears the percentage.
     */
    private fun configureDiscountInputEditor() {
        requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount)?.onlyNumbers()
        requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount)?.setText(percentInputBuilder?.output())
        requireView().findViewById<TextInputEditText>(R.id.newPercentageDiscount)?.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) v.hideKeyboard() }

        requireView().findViewById<TextInputEditText>(R.id.newAmountDiscount)?.onlyNumbers()
        requireView().findViewById<TextInputEditText>(R.id.newAmountDiscount)?.setText(amountInputBuilder?.output())
        requireView().findViewById<TextInputEditText>(R.id.newAmountDiscount)?.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) v.hideKeyboard() }
    }

    /**
     * Checks run in this order and the first failure shows a snack and returns: both values zero,
     * percentage above 100, amount above the receipt total, amount above the summed line prices.
     * Only then is the discount saved, and the dialog is dismissed.
     */
    private fun addReceiptDiscount(receiptId: EntityId?) {
        if (receiptId != null) {
            if (amountInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) == 0 && percentInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) == 0) {
                context?.let { showErrorMessage(it.getString(R.string.discount_cant_be_zero_msg)) }
                return
            }

            if (percentInputBuilder?.toBigDecimal()?.compareTo(BigDecimal("100")) == 1) {
                context?.let { showErrorMessage(it.getString(R.string.discount_cant_be_zero_msg)) }
                return
            }

            val receipt = ecrModel.receiptProvider[receiptId]

            if (amountInputBuilder?.toBigDecimal()?.compareTo(receipt?.total) == 1) {
                context?.let { showErrorMessage(it.getString(R.string.discount_cant_be_bigger_than_receipt_total_msg)) }
                return
            }

            val maxAmountDiscount = maxAmountDiscount()
            if ((amountInputBuilder?.toBigDecimal() ?: BigDecimal.ZERO).compareTo(maxAmountDiscount) > 0) {
                context?.let { showErrorMessage(it.getString(R.string.discount_max_msg, maxAmountDiscount.toString())) }
                return
            }

            // When any line already has a discount, saving and dismissing wait for the user's
            // confirmation; if they do not confirm, the dialog stays open.
            if (receiptHasLinesDiscount()) {
                warnReceiptLinesDiscountDeletion {
                    saveDiscountToReceipt(receiptId)
                    this.dialog?.dismiss()
                }
            } else {
                saveDiscountToReceipt(receiptId)
                this.dialog?.dismiss()
            }
        }
    }

    /**
     * Building the snack on the dialog's window makes it appear above the dialog rather than
     * behind it in the activity; without a context no message is shown.
     */
    private fun showErrorMessage(message: String) {
        context?.let {
            Snack.build(it, dialog?.window)
                .setAboveDialogFooterElements()
                .setBackgroundColor(Snack.COLOR_ERROR)
                .setText(message)
                .show()
        }
    }

    /**
     * The values are converted back to the receipt's form: 15 becomes 0.15 and 5.00 becomes -5.00.
     * The target OrderFragment gets the positive amount and the fraction.
     */
    private fun saveDiscountToReceipt(receiptId: EntityId) {
        val receiptProvider = ecrModel.receiptProvider
        receiptProvider.addDiscountToReceipt(
            receiptId,
            percentInputBuilder?.toBigDecimal()?.divide(BigDecimal(100)),
            amountInputBuilder?.toBigDecimal()?.negate(),
            true
        )
        (targetFragment as? OrderFragment)?.onDialogClosed(amountInputBuilder?.toBigDecimal(), percentInputBuilder?.toBigDecimal()?.divide(BigDecimal("100")), receiptId)
    }

    /**
     * Returns true at the first line whose amount or percent discount rate is not zero, and false
     * for a null or empty list.
     */
    private fun receiptHasLinesDiscount(): Boolean {
        var hasAmountDiscount = false
        listOfItems?.forEach {
            if ((it.journalEntryAmountDiscount?.rate?.compareTo(BigDecimal.ZERO) == 0) && (it.journalEntryPercentDiscount?.rate?.compareTo(BigDecimal.ZERO) == 0)) {
                hasAmountDiscount = false
            } else {
                hasAmountDiscount = true
                return hasAmountDiscount
            }
        }
        return hasAmountDiscount
    }

    /**
     * Sums gross unit price times quantity over every line; a line without a price adds zero.
     */
    private fun maxAmountDiscount(): BigDecimal {
        var maxAmountDiscount: BigDecimal = BigDecimal.ZERO
        listOfItems?.forEach {
            val totalLinePrice: BigDecimal = (it.grossUnitPrice?.multiply(it.quantity)) ?: BigDecimal.ZERO
            maxAmountDiscount += totalLinePrice
        }
        return maxAmountDiscount
    }

    /**
     * completion runs only from the confirm callback, so without a context nothing is shown and
     * nothing is saved.
     */
    private fun warnReceiptLinesDiscountDeletion(completion: () -> Unit) {
        context?.let {
            val alert = ConfirmDialog(it)
            alert.setMessage(it.getString(R.string.receipt_lines_discount_deleteion_msg))
            alert.onConfirm = { completion() }
            alert.show()
        }
    }

    /**
     * Writes zero percentage and zero amount with false as the last argument, where
     * saveDiscountToReceipt passes true, then notifies the target fragment with zeros.
     */
    private fun clearReceiptDiscount(receiptId: EntityId?) {
        if (receiptId != null) {
            val receiptProvider = ecrModel.receiptProvider
            receiptProvider.addDiscountToReceipt(
                receiptId,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                false
            )
            (targetFragment as? OrderFragment)?.onDialogClosed(BigDecimal.ZERO, BigDecimal.ZERO, receiptId)
            this.dialog?.dismiss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only receiptId is saved; listOfItems is not written to the bundle.
        outState.putSerializable(EXTRA_RECEIPT_ID, receiptId)
    }

    /**
     * This runs after onViewCreated, so a restored id enables Save here; the builders were already
     * built while receiptId was still unset.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            val value = it.getSerializable(EXTRA_RECEIPT_ID)
            if (value != null && value is EntityId) {
                receiptId = value
                requireView().findViewById<MaterialButton>(R.id.saveDiscount)?.isEnabled = receiptId != null
            }
        }
    }
}
