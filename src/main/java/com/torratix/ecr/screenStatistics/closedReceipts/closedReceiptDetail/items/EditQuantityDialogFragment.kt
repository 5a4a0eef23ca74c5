/*
 * Lets the user edit a quantity and an amount discount with on-screen numpads, caps each value at
 * a maximum taken from the fragment arguments, shows the gross price and the discounted price as
 * values change, and on save hands both numbers to the target fragment. Each typed value lives in
 * an input builder: button, numpad and focus handlers change the builder and write its output into
 * the field. The field's TextWatcher then runs updatePriceViews, which derives the clamped
 * currentQuantity and currentAmountDiscount. Save and cancel set the finished or canceled flag
 * before cancelling the dialog, and onDismiss reads those flags to decide whether to call the
 * listener. unpackArguments uses requireView, so it runs from onViewCreated, after the layout is
 * inflated.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.helper.QuantityBuilder
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.screenCashRegister.helper.onlyNumbers
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.snacks.Snack
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.math.BigDecimal
import java.math.RoundingMode

class EditQuantityDialogFragment : BaseDialogFragment() {

    /**
     * Bundle keys. MAX_QUANTITY, MAX_AMOUNT_DISCOUNT and GROSS_UNIT_PRICE are read from both the
     * arguments and the saved state. EDIT_* keys appear only in saved state. PREDEFINED_QUANTITY,
     * USE_EDIT_DISCOUNT and INITIAL_QUANTITY are read only from arguments.
     */
    companion object {
        const val TAG = "EditQuantityDialogFragment"
        const val DISMISS_LISTENER = "DismissListener"
        const val PREDEFINED_QUANTITY = "Predefined_quantity"
        const val USE_EDIT_DISCOUNT = "USE_EDIT_DISCOUNT"
        const val MAX_QUANTITY = "EDIT_QUANTITY_MAX_QUANTITY"
        const val MAX_AMOUNT_DISCOUNT = "EDIT_QUANTITY_MAX_AMOUNT_DISCOUNT"
        const val GROSS_UNIT_PRICE = "EDIT_QUANTITY_GROSS_UNIT_PRICE"
        const val EDIT_QUANTITY = "editquantitydialog-edit-quantity"
        const val INITIAL_QUANTITY = "EDIT_QUANTITY_INITIAL_QUANTITY"
        const val EDIT_AMOUNT_DISCOUNT = "editquantitydialog-edit-amount-discount"
        const val EDIT_QUANTITY_AVAILABLE = "EDIT_QUANTITY_AVAILABLE"
        const val EDIT_AMOUNT_DISCOUNT_AVAILABLE = "EDIT_AMOUNT_DISCOUNT_AVAILABLE"
    }

    /**
     * onDismiss reports a result only when finished is true and canceled is false; save sets
     * finished, the cancel button sets canceled.
     */
    private var canceled = false
    private var finished = false
    /**
     * Last clamped values, written by updatePriceViews and by the save handler; these are what the
     * listener receives.
     */
    private var currentQuantity = BigDecimal.ZERO
    private var currentAmountDiscount = BigDecimal.ZERO
    /**
     * These builders hold the digits actually typed, which may exceed the maxima; clamping is
     * applied when a value is read, on focus loss and on the +/- buttons.
     */
    private val quantityInputBuilder = QuantityBuilder(BigDecimal.ZERO, false)
    private val amountDiscountInputBuilder = RateBuilder(BigDecimal.ZERO, false)
    /**
     * All three stay zero when the arguments lack them, and every clamp then caps input at zero.
     */
    private var maxQuantity = BigDecimal.ZERO
    private var maxAmountDiscount = BigDecimal.ZERO
    private var grossUnitPrice = BigDecimal.ZERO

    /**
     * Restores the caps, the typed values and which input sections were visible after recreation;
     * on a fresh start, picks the mode from the arguments. Either way it ends by choosing which
     * numpad to show.
     */
    private fun unpackArguments(savedInstanceState : Bundle?) {
        if (savedInstanceState != null) {
            // Saved values came from fields already taken as absolute values on first start, so
            // abs() is not applied again here.
            savedInstanceState.getSerializable(MAX_QUANTITY)?.let { maxQuantity = it as BigDecimal }
            savedInstanceState.getSerializable(MAX_AMOUNT_DISCOUNT)?.let { maxAmountDiscount = it as BigDecimal }
            savedInstanceState.getSerializable(GROSS_UNIT_PRICE)?.let { grossUnitPrice = it as BigDecimal }

            savedInstanceState.getSerializable(EDIT_QUANTITY)?.let { quantityInputBuilder.reset(it as BigDecimal) }
            val quantityAvailable = savedInstanceState.getBoolean(EDIT_QUANTITY_AVAILABLE, false)
            // A section's visibility comes from the saved flag; a missing flag reads as false and
            // hides the section.
            requireView().findViewById<ConstraintLayout>(R.id.quantityLayout).visibility = if (quantityAvailable) View.VISIBLE else View.GONE

            savedInstanceState.getSerializable(EDIT_AMOUNT_DISCOUNT)?.let { amountDiscountInputBuilder.reset(it as BigDecimal) }
            val amountDiscountAvailable = savedInstanceState.getBoolean(EDIT_AMOUNT_DISCOUNT_AVAILABLE, false)
            requireView().findViewById<ConstraintLayout>(R.id.amountDiscountLayout).visibility = if (amountDiscountAvailable) View.VISIBLE else View.GONE
        } else {
            // This is null when the argument is absent or is not a BigDecimal.
            val predefinedQuantity = arguments?.get(PREDEFINED_QUANTITY) as? BigDecimal
            val useEditDiscount = arguments?.getBoolean(USE_EDIT_DISCOUNT, false)
            // The caps and the unit price are stored as absolute values, so a negative maximum of
            // -3 becomes 3.
            arguments?.getSerializable(MAX_QUANTITY)?.let { maxQuantity = (it as BigDecimal).abs() }
            arguments?.getSerializable(MAX_AMOUNT_DISCOUNT)?.let { maxAmountDiscount = (it as BigDecimal).abs() }
            arguments?.getSerializable(GROSS_UNIT_PRICE)?.let { grossUnitPrice = (it as BigDecimal).abs() }
            val initialQuantity = arguments?.getSerializable(INITIAL_QUANTITY)

            if (initialQuantity != null && initialQuantity is BigDecimal)
                quantityInputBuilder.reset(initialQuantity)
            // Since && binds tighter than ||, quantity mode is chosen when maxQuantity > 0 with no
            // predefined quantity, or when the predefined quantity is exactly zero. For example,
            // maxQuantity 3 with no predefined quantity focuses the quantity field. The discount
            // section is added only when USE_EDIT_DISCOUNT is true and the discount cap is
            // non-zero.
            if ( maxQuantity.compareTo(BigDecimal.ZERO) == 1 && predefinedQuantity == null ||
                    predefinedQuantity != null && predefinedQuantity.compareTo(BigDecimal.ZERO) == 0) {
                requireView().findViewById<TextInputEditText>(R.id.editQuantity).requestFocus()
                if (useEditDiscount == true && maxAmountDiscount.compareTo(BigDecimal.ZERO) != 0)
                    requireView().findViewById<ConstraintLayout>(R.id.amountDiscountLayout).visibility = View.VISIBLE
            } else if (maxAmountDiscount.compareTo(BigDecimal.ZERO) == 1) {
                requireView().findViewById<ConstraintLayout>(R.id.amountDiscountLayout).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.quantityLayout).visibility = View.GONE
                requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).requestFocus()
                if (predefinedQuantity != null && predefinedQuantity.compareTo(BigDecimal.ZERO) == 1)
                    quantityInputBuilder.reset(predefinedQuantity)
                else
                    quantityInputBuilder.reset(maxQuantity)
            } else
                dismiss()
        }

        // With both inputs shown, use the side numpad instead of the bottom one when the layout has it
        if (requireView().findViewById<ConstraintLayout>(R.id.amountDiscountLayout).visibility == View.VISIBLE &&
            requireView().findViewById<ConstraintLayout>(R.id.quantityLayout).visibility == View.VISIBLE &&
            requireView().findViewById<Numpad>(R.id.sideNumpad) != null) {
            // Only the bottom numpad is hidden here; the side numpad gets the same key handler
            // later in onViewCreated.
            requireView().findViewById<Numpad>( R.id.numpad).visibility = View.GONE
            requireView().findViewById<Numpad>( R.id.sideNumpad)?.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_edit_quantity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come after super.onViewCreated and before the listeners are wired, because it reads
        // views and sets the builders that the fields display first.
        unpackArguments(savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.reduceQuantity).setOnClickListener {
            // The step is applied first and the result is then capped: a builder at 5 with
            // maxQuantity 3 drops to 4, which is then reset to 3.
            quantityInputBuilder.decrementBy(1.0)
            if (quantityInputBuilder.toBigDecimal() > maxQuantity)
                quantityInputBuilder.reset(maxQuantity)

            requireView().findViewById<TextInputEditText>(R.id.editQuantity).setText(quantityInputBuilder.output())
        }

        requireView().findViewById<MaterialButton>(R.id.increaseQuantity).setOnClickListener {
            quantityInputBuilder.incrementBy(1.0)
            if (quantityInputBuilder.toBigDecimal() > maxQuantity)
                quantityInputBuilder.reset(maxQuantity)
            requireView().findViewById<TextInputEditText>(R.id.editQuantity).setText(quantityInputBuilder.output())
        }

        requireView().findViewById<MaterialButton>(R.id.reduceAmountDiscount).setOnClickListener {
            amountDiscountInputBuilder.decrementBy(1.0)
            if (amountDiscountInputBuilder.toBigDecimal() > maxAmountDiscount)
                amountDiscountInputBuilder.reset(maxAmountDiscount)

            requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).setText(amountDiscountInputBuilder.output())
        }

        requireView().findViewById<MaterialButton>(R.id.increaseAmountDiscount).setOnClickListener {
            amountDiscountInputBuilder.incrementBy(1.0)
            if (amountDiscountInputBuilder.toBigDecimal() > maxAmountDiscount)
                amountDiscountInputBuilder.reset(maxAmountDiscount)

            requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).setText(amountDiscountInputBuilder.output())
        }

        // With InputType.TYPE_NULL and the keyboard hidden on focus, the text can only change
        // through the numpads, the +/- buttons or these handlers. Focus decides which builder the
        // numpad keys go to.
        requireView().findViewById<TextInputEditText>(R.id.editQuantity).apply {
            onlyNumbers()
            setText(quantityInputBuilder.output())
            setOnFocusChangeListener { v, focused ->
                if (focused) {
                    requireView().findViewById<TextInputEditText>(R.id.editQuantity)?.setText(quantityInputBuilder.output())
                    v.hideKeyboard()
                } else {
                    // On focus loss the builder itself is capped, so an over-limit entry is
                    // replaced by maxQuantity in the field.
                    if (quantityInputBuilder.toBigDecimal() > maxQuantity) quantityInputBuilder.reset(maxQuantity)

                    requireView().findViewById<TextInputEditText>(R.id.editQuantity)?.setText(quantityInputBuilder.output())
                }
            }
            inputType = InputType.TYPE_NULL
        }

        requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).apply {
            onlyNumbers()
            setText(amountDiscountInputBuilder.output())
            setOnFocusChangeListener { v, focused ->
                if (focused) {
                    requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount)?.setText(amountDiscountInputBuilder.output())
                    v.hideKeyboard()
                } else {
                    // Same cap on focus loss as the quantity field, using maxAmountDiscount.
                    if (amountDiscountInputBuilder.toBigDecimal() > maxAmountDiscount)
                        amountDiscountInputBuilder.reset(maxAmountDiscount)

                    requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount)?.setText(amountDiscountInputBuilder.output())
                }
            }
            inputType = InputType.TYPE_NULL
        }

        // "back" deletes the last character; any other key string is appended to whichever field
        // has focus. With neither field focused the key does nothing.
        requireView().findViewById<Numpad>(R.id.numpad).onKeyPressed = {
            if (it == "back")
                removeNumber()
            else
                addNumber(it)
        }

        // Any text change, including each setText from the handlers above, recalculates the
        // prices. The watchers are added after the initial setText calls, so the initial texts do
        // not trigger them.
        requireView().findViewById<TextInputEditText>(R.id.editQuantity).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = updatePriceViews()
            override fun afterTextChanged(s: Editable?) {}
        })

        requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = updatePriceViews()
            override fun afterTextChanged(s: Editable?) {}
        })

        // An explicit first calculation, because the initial setText calls ran before the watchers
        // were attached.
        updatePriceViews()

        // Shares the handler assigned to the bottom numpad, so that handler must be set first.
        requireView().findViewById<Numpad>(R.id.sideNumpad)?.onKeyPressed = requireView().findViewById<Numpad>(R.id.numpad).onKeyPressed

        requireView().findViewById<MaterialButton>(R.id.saveQuantity).setOnClickListener {
            currentQuantity = quantityInputBuilder.toBigDecimal()
            if (currentQuantity > maxQuantity) {
                currentQuantity = maxQuantity
            }
            currentAmountDiscount = amountDiscountInputBuilder.toBigDecimal()
            if (currentAmountDiscount > maxAmountDiscount)
                currentAmountDiscount = maxAmountDiscount

            // The check uses the unrounded product: with unit price 2.50 and quantity 3 the limit
            // is 7.50, so a discount of 8 shows the error snack and the dialog stays open.
            if (currentAmountDiscount.compareTo(grossUnitPrice * currentQuantity) > 0)
                context?.let {
                    Snack.build(it,
                                dialog?.window)
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setText(getString(R.string.error_discount_bigger_than_price))
                        .show()
                }
            else {
                // finished is set before cancel so that onDismiss, reached through the cancel,
                // reports the values.
                finished = true
                dialog?.cancel()
            }
        }

        requireView().findViewById<MaterialButton>(R.id.cancelQuantity).setOnClickListener {
            canceled = true
            dialog?.cancel()
        }
    }

    /**
     * Acts only on the focused field and rewrites its text, which in turn triggers
     * updatePriceViews.
     */
    private fun removeNumber() {
        when {
            requireView().findViewById<TextInputEditText>(R.id.editQuantity).hasFocus() -> {
                quantityInputBuilder.removeLast()
                requireView().findViewById<TextInputEditText>(R.id.editQuantity).setText(quantityInputBuilder.output())
            }
            requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).hasFocus() -> {
                amountDiscountInputBuilder.removeLast()
                requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).setText(amountDiscountInputBuilder.output())
            }
        }
    }

    /**
     * Mirrors removeNumber: the digit goes to the builder of the focused field, and nothing
     * happens when neither field has focus.
     */
    private fun addNumber(number: String) {
        when {
            requireView().findViewById<TextInputEditText>(R.id.editQuantity).hasFocus() -> {
                quantityInputBuilder.add(number)
                requireView().findViewById<TextInputEditText>(R.id.editQuantity).setText(quantityInputBuilder.output())
            }
            requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).hasFocus() -> {
                amountDiscountInputBuilder.add(number)
                requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).setText(amountDiscountInputBuilder.output())
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // A zero quantity is treated as a cancel
        if (currentQuantity.compareTo(BigDecimal.ZERO) == 0) {
            canceled = true
        }

        if (!canceled && finished) {
            // The result goes to targetFragment only when it implements
            // DismissSelectQuantityDialog; otherwise nothing is reported.
            val listener = targetFragment as? DismissSelectQuantityDialog
            listener?.onDismissSelectQuantity(currentQuantity, currentAmountDiscount)
        }
        super.onDismiss(dialog)
    }

    /**
     * Caps copies of the builder values rather than the builders themselves. An over-limit entry
     * therefore stays visible in its field with an error, while the prices use the cap.
     */
    private fun updatePriceViews() {
        // onDestroyView's clearing removes the fields one by one, and a focus change on the way sets a text
        if (view?.findViewById<View>(R.id.editQuantity) == null || view?.findViewById<View>(R.id.editAmountDiscount) == null) return
        currentQuantity = quantityInputBuilder.toBigDecimal()

        if (currentQuantity > maxQuantity) {
            currentQuantity = maxQuantity
            requireView().findViewById<TextInputEditText>(R.id.editQuantity).error = getString(R.string.error_max_quantity_exceeded, maxQuantity)
        } else if (requireView().findViewById<TextInputEditText>(R.id.editQuantity).error != null)
            requireView().findViewById<TextInputEditText>(R.id.editQuantity).error = null

        // The gross price is rounded to two places, half up: a unit price of 1.999 times 3 gives
        // 5.997, shown as 6.00.
        val grossPrice = grossUnitPrice.multiply(currentQuantity).setScale(2, RoundingMode.HALF_UP)

        currentAmountDiscount = amountDiscountInputBuilder.toBigDecimal()

        if (currentAmountDiscount > maxAmountDiscount) {
            currentAmountDiscount = maxAmountDiscount
            requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).error = getString(R.string.error_max_amount_discount_exceeded, maxAmountDiscount)
        } else if (requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).error != null)
            requireView().findViewById<TextInputEditText>(R.id.editAmountDiscount).error = null

        // Continuing that example, a discount of 0.50 gives 5.50. A discount larger than the gross
        // price shows here as a negative total; it is rejected only when saving.
        val grossPriceWithDiscount = grossPrice.subtract(currentAmountDiscount)?.setScale(2, RoundingMode.HALF_UP)

        requireView().findViewById<TextView>(R.id.totalPriceTextView).text =
            getString(R.string.price_with_discount_text_view, grossPriceWithDiscount)
        requireView().findViewById<TextView>(R.id.priceTextView).text = getString(R.string.price_text_view, grossPrice)
    }

    /**
     * The builders' raw values are stored, not the clamped ones, along with each section's
     * visibility; unpackArguments reads these back under the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(MAX_QUANTITY, maxQuantity)
        outState.putSerializable(MAX_AMOUNT_DISCOUNT, maxAmountDiscount)
        outState.putSerializable(GROSS_UNIT_PRICE, grossUnitPrice)
        outState.putSerializable(EDIT_QUANTITY, quantityInputBuilder.toBigDecimal())
        outState.putBoolean(EDIT_QUANTITY_AVAILABLE, requireView().findViewById<ConstraintLayout>(R.id.quantityLayout).visibility == View.VISIBLE)
        outState.putSerializable(EDIT_AMOUNT_DISCOUNT, amountDiscountInputBuilder.toBigDecimal())
        outState.putBoolean(EDIT_AMOUNT_DISCOUNT_AVAILABLE, requireView().findViewById<ConstraintLayout>(R.id.amountDiscountLayout).visibility == View.VISIBLE)
    }

    /**
     * Implemented by the target fragment. It receives the quantity and discount as capped by the
     * save handler, and only on a finished, non-cancelled dismissal with a non-zero quantity.
     */
    interface DismissSelectQuantityDialog {
        fun onDismissSelectQuantity(quantity: BigDecimal, amountDiscount: BigDecimal)
    }
}
