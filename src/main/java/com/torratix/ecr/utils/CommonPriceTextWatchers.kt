/*
 * Keeps three linked price fields in step while the user types: selling price, buying price and
 * margin, plus an optional price-with-fees field. Each watcher feeds the typed or deleted
 * character into its field's builder, rewrites the field from the builder's output, and then
 * derives the other value through the model's margin calculator. Before any programmatic setText,
 * the watchers detach from the field being written, so the edit does not re-enter them.
 * initiateTextWatchers must run before addTextWatchers, removeTextWatchers or the margin setters,
 * because the watchers are lateinit. calculatePriceUsingMargin records which value is derived when
 * the buying price changes.
 */
package com.torratix.ecr.utils

import android.text.Editable
import android.text.TextWatcher
import com.torratix.ecr.screenCashRegister.helper.PercentBuilder
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecr.views.ReturnablePackagingSpinner
import com.torratix.ecrmodel.Model
import java.math.BigDecimal

/**
 * All constructor fields are mutable. When isVolatile is true, buying-price edits only reformat
 * their own field and never recompute the price or the margin.
 */
open class CommonPriceTextWatchers(
    var ecrModel: Model,
    var itemSellingPrice: NumericTextInputEditText,
    var itemBuyingPrice: NumericTextInputEditText,
    var priceWithFees: NumericTextInputEditText?,
    var itemMargin: NumericTextInputEditText,
    var returnablePackagingSpinner: ReturnablePackagingSpinner? = null,
    var calculatePriceUsingMargin: Boolean = true,
    var isVolatile: Boolean = false,
) {
    companion object {
        /**
         * A margin whose value is greater than or equal to this is rejected, and the field's
         * previous text is put back.
         */
        const val MARGIN_MAX_VALUE = "10000"
        const val MARGIN_INPUT_LENGTH_OF_XXX_XX_X = 8 // the last digit is removed unless the previous input already has this length
    }

    /**
     * Every use of these builders is null-safe. A missing builder leaves its value null, and the
     * comparisons below treat that null as "not zero".
     */
    var sellingPriceInputBuilder: RateBuilder? = null
    var buyingPriceInputBuilder: RateBuilder? = null
    var marginInputBuilder: PercentBuilder? = null
    var priceWithFeesInputBuilder: RateBuilder? = null

    private lateinit var buyingPriceTextWatcher: TextWatcher
    private lateinit var priceTextWatcher: TextWatcher
    private lateinit var marginTextWatcher: TextWatcher

    open fun initiateTextWatchers() {

        priceTextWatcher = object : TextWatcher {


            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

                // When the builder treats a dash as zero, a lone dash stays in the field as typed
                // and the builder is not touched.
                if (sellingPriceInputBuilder?.dashAsZero == true && "-" == sequence.toString()) {
                    return
                }

                // Only the last character of the whole text is used. A count of 0 means a
                // deletion, so the builder drops its last character; otherwise that character is
                // appended. For example, typing 3 after "12." calls add("3").
                if (sequence.toString().isNotEmpty()) {
                    val char = sequence.toString()[sequence.toString().length - 1]
                    if (count == 0) sellingPriceInputBuilder?.removeLast() else sellingPriceInputBuilder?.add(char.toString())
                } else {
                    // A cleared field also drops only the builder's last character.
                    sellingPriceInputBuilder?.removeLast()
                }

                // The watcher is detached first because setItemPrice rewrites this same field.
                itemSellingPrice.removeTextChangedListener(this)
                setItemPrice()

                val sellingPrice = sellingPriceInputBuilder?.toBigDecimal()

                // If Selling price is 0, margin is also 0
                if (sellingPrice != null && sellingPrice.compareTo(BigDecimal.ZERO) == 0) {
                    if (marginInputBuilder == null || marginInputBuilder?.toBigDecimal() == null || marginInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0) {
                        itemMargin.removeTextChangedListener(marginTextWatcher)
                        marginInputBuilder?.reset(BigDecimal.ZERO)
                        itemMargin.setText(marginInputBuilder?.output())
                        itemMargin.addTextChangedListener(marginTextWatcher)
                    }
                } else if (buyingPriceInputBuilder == null || buyingPriceInputBuilder?.toBigDecimal() == null || buyingPriceInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0) {
                    setMarginBasedOnPrice()
                }
                itemSellingPrice.addTextChangedListener(this)
                // The cursor goes to the end because the builder only appends or removes at the
                // end.
                itemSellingPrice.setSelection(itemSellingPrice.length())
            }

            override fun afterTextChanged(sequence: Editable?) = Unit
        }


        buyingPriceTextWatcher = object : TextWatcher {


            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

                if (buyingPriceInputBuilder?.dashAsZero == true && "-" == sequence.toString()) return


                if (sequence.toString().isNotEmpty()) {
                    val char = sequence.toString()[sequence.toString().length - 1]
                    if (count == 0) buyingPriceInputBuilder?.removeLast() else buyingPriceInputBuilder?.add(char.toString())
                } else {
                    buyingPriceInputBuilder?.removeLast()
                }


                itemBuyingPrice.removeTextChangedListener(this)

                // The field is rewritten from the builder, so the displayed text is always the
                // builder's formatted output and not the raw keystrokes.
                itemBuyingPrice.setText(buyingPriceInputBuilder?.output())

                // Decision order: a zero buying price switches to margin mode and zeroes the
                // margin. A zero margin with a non-zero selling price switches to price mode and
                // recomputes the margin. A non-zero margin with a zero selling price switches to
                // margin mode and recomputes the price. When both are non-zero, the flag decides.
                // When margin and selling price are both zero, nothing is derived. Example: buying
                // 10, margin 0, selling 12 gives price mode, and the margin becomes the markup of
                // 10 to 12.
                if (!isVolatile) {
                    // Buying price is 0, we set Calculate Price using margin to true and margin to zero
                    if (buyingPriceInputBuilder != null && buyingPriceInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) == 0) {
                        calculatePriceUsingMargin = true
                        itemMargin.removeTextChangedListener(marginTextWatcher)
                        marginInputBuilder?.reset(BigDecimal.ZERO)
                        itemMargin.setText(marginInputBuilder?.output())
                        itemMargin.addTextChangedListener(marginTextWatcher)
                    } else if (marginInputBuilder != null && marginInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) == 0 &&
                        (sellingPriceInputBuilder == null || sellingPriceInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0)
                    ) {
                        calculatePriceUsingMargin = false
                        setMarginBasedOnPrice()
                    } else if ((marginInputBuilder == null || marginInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0) &&
                        sellingPriceInputBuilder != null && sellingPriceInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) == 0
                    ) {
                        calculatePriceUsingMargin = true
                        setPriceBasedOnMargin()
                    } else if ((marginInputBuilder == null || marginInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0) &&
                        (sellingPriceInputBuilder == null || sellingPriceInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0)
                    ) {
                        if (calculatePriceUsingMargin) setPriceBasedOnMargin() else setMarginBasedOnPrice()
                    }
                }

                itemBuyingPrice.addTextChangedListener(this)
                itemBuyingPrice.setSelection(itemBuyingPrice.length())
            }

            override fun afterTextChanged(sequence: Editable?) = Unit
        }

        marginTextWatcher = object : TextWatcher {


            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

                // a lone dash is ignored
                if (marginInputBuilder?.dashAsZero == true && "-" == sequence.toString()) {
                    return
                }
                // backup previous input
                val prev = marginInputBuilder?.output()

                if (sequence.toString().isNotEmpty()) {
                    val char = sequence.toString()[sequence.toString().length - 1]
                    if (count == 0) marginInputBuilder?.removeLast() else marginInputBuilder?.add(char.toString())
                } else { // Empty input
                    marginInputBuilder?.removeLast()
                }

                itemMargin.removeTextChangedListener(this)

                // Restrict entry of 10000 or more
                val marginInput = marginInputBuilder?.toBigDecimal()
                // When the new value reaches the maximum, the field shows the previous text again.
                // The builder drops its last character only when that previous text's length
                // differs from MARGIN_INPUT_LENGTH_OF_XXX_XX_X.
                if (marginInput != null && marginInput >= BigDecimal(MARGIN_MAX_VALUE)) {
                    // restore the previous input
                    itemMargin.setText(prev)
                    if (prev?.length != MARGIN_INPUT_LENGTH_OF_XXX_XX_X) {
                        marginInputBuilder?.removeLast()
                    }

                    itemMargin.addTextChangedListener(this)
                    // The early return leaves the selling price unchanged for a rejected margin.
                    return
                }
                itemMargin.setText(marginInputBuilder?.output())

                // If Margin is 0 and buying price is not 0, selling price is set to the buying price
                val marginDecimal = marginInputBuilder?.toBigDecimal()
                // A zero margin copies the buying price into the selling price, or zero when there
                // is no buying value, unless the buying price is exactly zero.
                if (marginDecimal != null && marginDecimal.compareTo(BigDecimal.ZERO) == 0 && (
                            buyingPriceInputBuilder == null || buyingPriceInputBuilder?.toBigDecimal() == null || buyingPriceInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0)
                ) {
                    itemSellingPrice.removeTextChangedListener(priceTextWatcher)
                    sellingPriceInputBuilder?.reset(buyingPriceInputBuilder?.toBigDecimal() ?: BigDecimal.ZERO)
                    setItemPrice()
                    itemSellingPrice.addTextChangedListener(priceTextWatcher)
                } else if (buyingPriceInputBuilder == null || buyingPriceInputBuilder?.toBigDecimal() == null
                    || buyingPriceInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0
                ) {
                    setPriceBasedOnMargin()
                }
                itemMargin.addTextChangedListener(this)
                itemMargin.setSelection(itemMargin.length())
            }

            override fun afterTextChanged(sequence: Editable?) = Unit

        }

        // Update price with fees when the returnable packaging changes
        returnablePackagingSpinner?.onItemChanged = { setPriceWithFees() }
    }

    /**
     * Computes the markup from the buying and selling prices. When it equals the current margin,
     * the method returns early, so the field and its cursor are left alone. A null markup leaves
     * the builder unchanged, but the field is still rewritten from it. The margin watcher is
     * detached so this rewrite does not recalculate the price.
     */
    open fun setMarginBasedOnPrice() {
        val margin = ecrModel.marginCalculator?.getMarkup(buyingPriceInputBuilder?.toBigDecimal(), sellingPriceInputBuilder?.toBigDecimal())
        if (margin?.compareTo(marginInputBuilder?.toBigDecimal()) == 0) return
        itemMargin.removeTextChangedListener(marginTextWatcher)
        if (margin != null) marginInputBuilder?.reset(margin)
        itemMargin.setText(marginInputBuilder?.output())
        itemMargin.addTextChangedListener(marginTextWatcher)
    }


    /**
     * The mirror of setMarginBasedOnPrice: it derives the selling price from the buying price and
     * the margin and skips the work when the price is unchanged. It goes through setItemPrice, so
     * the price with fees is refreshed as well.
     */
    open fun setPriceBasedOnMargin() {
        val price = ecrModel.marginCalculator?.getSellingPrice(buyingPriceInputBuilder?.toBigDecimal(), marginInputBuilder?.toBigDecimal())
        if (price?.compareTo(sellingPriceInputBuilder?.toBigDecimal()) == 0) return
        itemSellingPrice.removeTextChangedListener(priceTextWatcher)
        if (price != null) sellingPriceInputBuilder?.reset(price)
        setItemPrice()
        itemSellingPrice.addTextChangedListener(priceTextWatcher)
    }

    /**
     * Detaches all three watchers at once, so that the fields can be filled programmatically
     * without triggering recalculation. Pair each call with addTextWatchers.
     */
    open fun removeTextWatchers() {
        itemSellingPrice.removeTextChangedListener(priceTextWatcher)
        itemBuyingPrice.removeTextChangedListener(buyingPriceTextWatcher)
        itemMargin.removeTextChangedListener(marginTextWatcher)
    }

    open fun addTextWatchers() {
        itemSellingPrice.addTextChangedListener(priceTextWatcher)
        itemBuyingPrice.addTextChangedListener(buyingPriceTextWatcher)
        itemMargin.addTextChangedListener(marginTextWatcher)
    }

    /**
     * The selling-price field is written here, so callers detach priceTextWatcher before calling
     * this.
     */
    open fun setItemPrice() {
        itemSellingPrice.setText(sellingPriceInputBuilder?.output())
        setPriceWithFees()
    }

    /**
     * The price with fees is the selling price (zero when absent) plus the selected returnable
     * packaging's price (zero when null). For example, 2.50 plus 0.25 gives 2.75. This also runs
     * whenever the spinner's selection changes.
     */
    open fun setPriceWithFees() {
        var sellingPriceWithFee: BigDecimal = sellingPriceInputBuilder?.toBigDecimal() ?: BigDecimal.ZERO
        returnablePackagingSpinner?.selectedReturnablePackaging?.let {
            sellingPriceWithFee += (it.price ?: BigDecimal.ZERO)
        }

        priceWithFeesInputBuilder?.reset(sellingPriceWithFee)
        priceWithFees?.setText(priceWithFeesInputBuilder?.output())
    }
}
