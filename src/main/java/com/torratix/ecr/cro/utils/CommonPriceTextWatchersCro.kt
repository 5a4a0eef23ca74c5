/*
 * Keeps the price-with-fees, buying price, margin, markup and selling price inputs of a product
 * form consistent as the user types into any one of them. Three text watchers, built in
 * initiateTextWatchers, feed each keystroke into a shared input builder, rewrite the field from
 * that builder, then recompute the dependent fields through setItemPrice, setPriceWithFees,
 * setMarginBasedOnPrice, setPriceBasedOnMargin or setBuyingPrice. Every programmatic write
 * detaches the target field's watcher first and reattaches it afterwards, so the write does not
 * re-enter that watcher. The calculatePriceUsingMargin flag, changed by the buying price watcher,
 * decides whether a new buying price moves the total or the margin. initiateTextWatchers must run
 * before addTextWatchers or removeTextWatchers.
 */
package com.torratix.ecr.cro.utils

import android.text.Editable
import android.text.TextWatcher
import com.torratix.ecr.screenCashRegister.helper.PercentBuilder
import com.torratix.ecr.utils.CommonPriceTextWatchers
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecr.views.ReturnablePackagingSpinner
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.math.BigDecimal
import java.math.MathContext

/**
 * Extends the shared price watcher class with a markup field and with watchers that recompute the
 * selling price after deducting returnable packaging. itemMarkup is kept here only, while product
 * and isIncoming stay as private properties: product is used for the packaging lookup, and
 * isIncoming chooses which price the markup is computed against.
 */
class CommonPriceTextWatchersCro(
    ecrModel: Model,
    itemSellingPrice: NumericTextInputEditText,
    itemBuyingPrice: NumericTextInputEditText,
    priceWithFees: NumericTextInputEditText,
    itemMargin: NumericTextInputEditText,
    itemMarkup: NumericTextInputEditText,
    returnablePackagingSpinner: ReturnablePackagingSpinner? = null,
    calculatePriceUsingMargin: Boolean = true,
    isVolatile: Boolean = false,
    private var product: ProductCatalogItemEntity? = null,
    private var isIncoming: Boolean = false
) : CommonPriceTextWatchers(
    ecrModel,
    itemSellingPrice,
    itemBuyingPrice,
    priceWithFees,
    itemMargin,
    returnablePackagingSpinner,
    calculatePriceUsingMargin,
    isVolatile
) {
    /**
     * These are assigned only inside initiateTextWatchers. The watchers reach each other through
     * these fields to detach and reattach one another, so any use before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var priceWithFeesTextWatcher: TextWatcher
    private lateinit var buyingPriceTextWatcher: TextWatcher
    private lateinit var marginTextWatcher: TextWatcher

    /**
     * This field is written to directly and never watched, so changing it triggers no
     * recalculation.
     */
    private val markupField: NumericTextInputEditText = itemMarkup


    /**
     * Price including the VAT - TOTAL
     * We keep this one constant and only change product selling price field
     */
    override fun initiateTextWatchers() {
        // Starts the markup display at zero, so it shows a value before the first calculation at
        // the end of this method.
        markupField.setText(PercentBuilder(BigDecimal.ZERO).output())

        priceWithFeesTextWatcher = object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            /**
             * This will take care of the price with VAT change.
             * It will change the selling price appropriately.
             * also, selling price has to change before the buying price and the margin change
             */
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // With dashAsZero set, a lone dash is treated as an incomplete entry: the builder
                // is left untouched and nothing is recomputed until the next character arrives.
                if (priceWithFeesInputBuilder?.dashAsZero == true && "-" == s.toString()) {
                    //we are waiting for the final value to arrive after "-". So this should setItemPrice following an anchor click
                    return
                }

                // The builder, not the field text, is the source of truth. When characters were
                // added, the last character of the new text is appended; a deletion (count 0) or
                // an emptied field removes the builder's last entry, whatever position the user
                // edited.
                if (s.toString().isNotEmpty()) {
                    val c = s.toString()[s.toString().length - 1]

                    if (count == 0) {
                        priceWithFeesInputBuilder?.removeLast()
                    } else {
                        priceWithFeesInputBuilder?.add(c.toString())
                    }
                } else {
                    priceWithFeesInputBuilder?.removeLast()
                }

                // Detached because setItemPrice rewrites this same field; without that, the write
                // would re-enter this watcher and feed the rewritten text back into the builder.
                priceWithFees?.removeTextChangedListener(this)

                // Runs first so the field and the selling price reflect the new total before the
                // margin or buying price is derived from it.
                setItemPrice()


                //basically, everything messes when the price is 0
                //reset margin and markup
                if (priceWithFeesInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) == 0) {
                    // A zero total makes the ratio calculations meaningless, so only the margin is
                    // zeroed, and only when it is null or not already zero; the buying price keeps
                    // its value.
                    if ((marginInputBuilder?.toBigDecimal() == null || marginInputBuilder?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) != 0)
                    ) {
                        //margin is not yet 0, set it to 0 which will force markup to 0
                        itemMargin?.removeTextChangedListener(marginTextWatcher)
                        // The margin watcher is detached around this write so the reset does not
                        // run the margin flow and recompute the price that was just entered.
                        marginInputBuilder?.reset(BigDecimal.ZERO)
                        itemMargin?.setText(marginInputBuilder?.output())
                        itemMargin?.addTextChangedListener(marginTextWatcher)
                    }
                } else if (buyingPriceInputBuilder?.toBigDecimal()
                        ?.compareTo(BigDecimal.ZERO) == 0
                ) {
                    if ((buyingPriceInputBuilder?.toBigDecimal() == null || buyingPriceInputBuilder?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) != 0) &&
                        (marginInputBuilder?.toBigDecimal() == null || marginInputBuilder?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) != 0)
                    ) {
                        setBuyingPrice()
                    }
                } else {
                    // When both the total and the buying price are nonzero, the margin is derived
                    // from the price rather than the price from the margin.
                    setMarginBasedOnPrice()
                }

                // Reattached only after all dependent fields are written. The cursor is then moved
                // to the end because the whole text was replaced.
                priceWithFees?.addTextChangedListener(this)
                priceWithFees?.setSelection(priceWithFees?.length() ?: 0)
            }

            override fun afterTextChanged(s: Editable?) {}
        }

        /**
         * Buying Price - Net
         * We keep this one the same and change the price with VAT
         */
        buyingPriceTextWatcher = object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (buyingPriceInputBuilder?.dashAsZero == true && "-" == s.toString()) {
                    //we are waiting for the final value to arrive after "-". So this should setItemPrice following an anchor click
                    return
                }
                if (s.toString().isNotEmpty()) {
                    val c = s.toString()[s.toString().length - 1]

                    if (count == 0) {
                        buyingPriceInputBuilder?.removeLast()
                    } else {
                        buyingPriceInputBuilder?.add(c.toString())
                    }
                } else {
                    buyingPriceInputBuilder?.removeLast()
                }
                itemBuyingPrice?.removeTextChangedListener(this)
                // Rewrites the field from the builder so the displayed text matches the builder's
                // formatting, with this watcher already detached.
                itemBuyingPrice?.setText(buyingPriceInputBuilder?.output())

                if (!isVolatile) {
                    //volatile prices don't update the dependent fields
                    if (buyingPriceInputBuilder?.toBigDecimal()?.compareTo(BigDecimal.ZERO) == 0) {
                        // A zero buying price forces the margin to zero and switches to
                        // margin-driven mode, so the next nonzero buying price rebuilds the total
                        // from the margin.
                        calculatePriceUsingMargin = true
                        itemMargin?.removeTextChangedListener(marginTextWatcher)
                        marginInputBuilder?.reset(BigDecimal.ZERO)
                        itemMargin?.setText(marginInputBuilder?.output())
                        itemMargin?.addTextChangedListener(marginTextWatcher)
                    } else if ((marginInputBuilder?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) == 0) &&
                        (priceWithFeesInputBuilder?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) == 0)
                    ) {
                        //margin and price with fees are both 0: reset the price with fees to the buying price
                        priceWithFees?.removeTextChangedListener(priceWithFeesTextWatcher)
                        // Example: a buying price of 8.00, with margin and total both zero, gives
                        // a total of 8.00, which setItemPrice writes out along with the selling
                        // price.
                        priceWithFeesInputBuilder?.reset(
                            buyingPriceInputBuilder?.toBigDecimal() ?: BigDecimal.ZERO
                        )
                        setItemPrice()
                        priceWithFees?.addTextChangedListener(priceWithFeesTextWatcher)
                    } else if (marginInputBuilder?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) == 0 &&
                        (priceWithFeesInputBuilder == null || priceWithFeesInputBuilder?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) != 0)
                    ) {
                        //margin is 0 but the price with fees is not: reset the price and recalculate the margin
                        calculatePriceUsingMargin = false

                        // From here on, a new buying price keeps the total fixed and moves the
                        // margin instead. The total is first reset to equal the buying price, then
                        // the margin is recomputed from the two.
                        priceWithFees?.removeTextChangedListener(priceWithFeesTextWatcher)
                        priceWithFeesInputBuilder?.reset(
                            buyingPriceInputBuilder?.toBigDecimal() ?: BigDecimal.ZERO
                        )
                        setItemPrice()
                        priceWithFees?.addTextChangedListener(priceWithFeesTextWatcher)

                        setMarginBasedOnPrice()
                        // This branch reattaches the watcher and moves the cursor itself because
                        // it returns early, skipping the common reattach at the end.
                        itemBuyingPrice?.addTextChangedListener(this)
                        itemBuyingPrice?.setSelection(itemBuyingPrice?.length() ?: 0)
                        return
                    } else if (marginInputBuilder?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) != 0 &&
                        priceWithFeesInputBuilder?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) == 0
                    ) {
                        //keep margin constant, calculate new price
                        calculatePriceUsingMargin = true
                        // With a margin but no total, the total is derived from the buying price
                        // and the margin, and the mode switches back to margin-driven.
                        setPriceBasedOnMargin()
                    } else if (marginInputBuilder
                            ?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) != 0 &&
                        priceWithFeesInputBuilder?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) != 0
                    ) {
                        // When both margin and total are nonzero, the flag set by earlier edits
                        // decides which of the two stays fixed.
                        if (calculatePriceUsingMargin) {
                            setPriceBasedOnMargin()
                        } else {
                            //keep the price constant, calculate new margin
                            setMarginBasedOnPrice()
                        }
                    }
                }

                itemBuyingPrice?.addTextChangedListener(this)
                itemBuyingPrice?.setSelection(itemBuyingPrice?.length() ?: 0)
            }

            override fun afterTextChanged(s: Editable?) {}
        }


        /**
         * Margin
         * When Margin is changed this should calculate the price including VAT (price with fees)
         */
        marginTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (marginInputBuilder?.dashAsZero == true && "-" == s.toString()) {
                    //we are waiting for the final value to arrive after "-". So this should setItemPrice following an anchor click
                    return
                }
                // Saved before the builder changes so that a rejected margin can be put back.
                val oldText = marginInputBuilder?.output()
                if (s.toString().isNotEmpty()) {
                    val c = s.toString()[s.toString().length - 1]
                    if (count == 0) {
                        marginInputBuilder?.removeLast()
                    } else {
                        marginInputBuilder?.add(c.toString())
                    }
                } else {
                    marginInputBuilder?.removeLast()
                }
                itemMargin?.removeTextChangedListener(this)
                //a margin of 10000 or more is rejected and the previous text restored
                val newMargin = marginInputBuilder?.toBigDecimal()
                // The comparison is against the constant converted to BigDecimal, so a null
                // builder value passes through. On rejection the field text is restored and the
                // builder's last entry is dropped, except when the old text has the length
                // MARGIN_INPUT_LENGTH_OF_XXX_XX_X. The early return leaves the dependent fields
                // unchanged.
                if (newMargin != null && newMargin >= MARGIN_MAX_VALUE.toBigDecimal()) {
                    itemMargin?.setText(oldText)
                    if (oldText?.length != MARGIN_INPUT_LENGTH_OF_XXX_XX_X)
                        marginInputBuilder?.removeLast()
                    itemMargin?.addTextChangedListener(this)
                    return
                }
                itemMargin?.setText(marginInputBuilder?.output())

                // A zero margin over a nonzero buying price makes the total equal to the buying
                // price: a buying price of 12.00 with margin 0 gives a total of 12.00.
                if (marginInputBuilder?.toBigDecimal()
                        ?.compareTo(BigDecimal.ZERO) == 0 &&
                    (buyingPriceInputBuilder?.toBigDecimal()
                        ?.compareTo(BigDecimal.ZERO) != 0)
                ) {
                    //margin is 0: reset the price with fees to the buying price
                    priceWithFees?.removeTextChangedListener(priceWithFeesTextWatcher)
                    priceWithFeesInputBuilder?.reset(
                        buyingPriceInputBuilder?.toBigDecimal() ?: BigDecimal.ZERO
                    )
                    setItemPrice()
                    priceWithFees?.addTextChangedListener(priceWithFeesTextWatcher)
                } else if (buyingPriceInputBuilder?.toBigDecimal()
                        ?.compareTo(BigDecimal.ZERO) == 0
                ) {
                    // With no buying price, a nonzero total is kept and the buying price is
                    // derived back from it and the margin; a zero total leaves everything as it
                    // is.
                    if (priceWithFeesInputBuilder == null || priceWithFeesInputBuilder?.toBigDecimal()
                            ?.compareTo(BigDecimal.ZERO) != 0
                    ) {
                        //keep price constant, calculate new buying
                        setBuyingPrice()
                    }
                } else {
                    // Otherwise the buying price stays fixed and the total follows the margin.
                    setPriceBasedOnMargin()
                }

                itemMargin?.addTextChangedListener(this)
                itemMargin?.setSelection(itemMargin?.length() ?: 0)
                // The markup is recomputed after every accepted margin edit. It is taken against
                // the price with fees, or against the selling price (after the packaging
                // deduction) when isIncoming is true; a missing calculator or a null result shows
                // zero.
                val mc = ecrModel.marginCalculator
                val markup = mc?.getMargin(
                    buyingPriceInputBuilder?.toBigDecimal(),
                    if (!isIncoming)
                        priceWithFeesInputBuilder?.toBigDecimal()
                    else
                        sellingPriceInputBuilder?.toBigDecimal()
                )
                val markupText = if (markup != null) {
                    PercentBuilder(markup).output()
                } else {
                    PercentBuilder(BigDecimal.ZERO).output()
                }
                markupField.setText(markupText)
            }

            override fun afterTextChanged(s: Editable?) {}
        }
        // Same calculation as in the margin watcher, run once so the markup field matches the
        // values already present when the watchers are created.
        val mc = ecrModel.marginCalculator
        val markup = mc?.getMargin(
            buyingPriceInputBuilder?.toBigDecimal(),
            if (!isIncoming)
                priceWithFeesInputBuilder?.toBigDecimal()
            else
                sellingPriceInputBuilder?.toBigDecimal()
        )
        val markupText = if (markup != null) {
            PercentBuilder(markup).output()
        } else {
            PercentBuilder(BigDecimal.ZERO).output()
        }
        markupField.setText(markupText)

    }

    /**
     * Recalculates the margin from the buying price and the price with fees
     * (or the selling price for incoming items) and updates the markup field.
     */
    override fun setMarginBasedOnPrice() {
        // The value returned by getMarkup is what goes into the margin field, while the result of
        // getMargin is what goes into the markup field.
        val mc = ecrModel.marginCalculator
        val markup = mc?.getMarkup(
            buyingPriceInputBuilder?.toBigDecimal(),
            if (!isIncoming)
                priceWithFeesInputBuilder?.toBigDecimal()
            else
                sellingPriceInputBuilder?.toBigDecimal()
        )
        // Compared first so that an unchanged value causes no rewrite. A null markup compares as
        // not equal, so the fields are rewritten with the margin builder left as it was.
        if (markup?.compareTo(marginInputBuilder?.toBigDecimal()) != 0) {

            // Detached so writing the margin does not trigger the margin flow and recompute the
            // price this margin was derived from.
            itemMargin?.removeTextChangedListener(marginTextWatcher)
            markup?.let {
                marginInputBuilder?.reset(it)
            }
            val margin = mc?.getMargin(
                buyingPriceInputBuilder?.toBigDecimal(),
                if (!isIncoming)
                    priceWithFeesInputBuilder?.toBigDecimal()
                else
                    sellingPriceInputBuilder?.toBigDecimal()
            )
            itemMargin?.setText(marginInputBuilder?.output())
            itemMargin?.addTextChangedListener(marginTextWatcher)

            val markupText = if (margin != null) {
                PercentBuilder(margin).output()
            } else {
                PercentBuilder(BigDecimal.ZERO).output()
            }
            markupField.setText(markupText)
        }
    }

    /**
     * When we try to change the margin, this is the flow
     * @see marginTextWatcher
     * and keeps the buying price constant
     */
    override fun setPriceBasedOnMargin() {
        val mc = ecrModel.marginCalculator
        // The total comes from the buying price and the margin; the buying price is never changed
        // here.
        val total = mc?.getSellingPrice(
            buyingPriceInputBuilder?.toBigDecimal(),
            marginInputBuilder?.toBigDecimal()
        )
        // Only a changed total is written, which avoids rewriting the field and moving the cursor
        // when nothing changed.
        if (total?.compareTo(priceWithFeesInputBuilder?.toBigDecimal()) != 0) {

            priceWithFees?.removeTextChangedListener(priceWithFeesTextWatcher)

            // A null result leaves the builder as it was, but setItemPrice still rewrites the
            // total and the selling price.
            total?.let {
                priceWithFeesInputBuilder?.reset(it)
            }

            setItemPrice()

            priceWithFees?.addTextChangedListener(priceWithFeesTextWatcher)
        }
    }

    /**
     * If the margin is not 0, calculates the buying price from the price with fees
     * while keeping the margin constant.
     */
    fun setBuyingPrice() {
        val buyingPrice = buyingPriceInputBuilder?.toBigDecimal()
        val totalPriceWithFees = priceWithFeesInputBuilder?.toBigDecimal()
        val margin = marginInputBuilder?.toBigDecimal()
        //basically, everything messes when the price is 0
        //so if margin is 0 do nothing
        if (margin?.compareTo(BigDecimal.ZERO) != 0) {
            // The margin is a percentage. A margin of 25 gives a rate of 0.25 and a divisor of
            // 1.25, so a total of 125.00 yields a buying price of 100.00, divided with DECIMAL64
            // precision.
            val marginRate = margin?.divide(BigDecimal(100))
            // A margin of -100 makes the divisor zero. takeIf then yields null instead of dividing
            // by zero, and the builder is not reset.
            val newBuyPrice = marginRate?.let { BigDecimal.ONE.add(it) }?.takeIf { it.signum() != 0 }
                ?.let { totalPriceWithFees?.divide(it, MathContext.DECIMAL64) }
            // Unchanged values skip the write. The buying watcher is detached so that setting the
            // text does not rerun the buying price flow.
            if (newBuyPrice?.compareTo(buyingPriceInputBuilder?.toBigDecimal()) != 0) {
                itemBuyingPrice?.removeTextChangedListener(buyingPriceTextWatcher)
                newBuyPrice?.let {
                    buyingPriceInputBuilder?.reset(it)
                }
                itemBuyingPrice?.setText(buyingPriceInputBuilder?.output())
                itemBuyingPrice?.addTextChangedListener(buyingPriceTextWatcher)
            }
        }
    }

    /**
     * Detaches all three watchers at once and is the counterpart of addTextWatchers.
     */
    override fun removeTextWatchers() {
        priceWithFees?.removeTextChangedListener(priceWithFeesTextWatcher)
        itemBuyingPrice?.removeTextChangedListener(buyingPriceTextWatcher)
        itemMargin?.removeTextChangedListener(marginTextWatcher)
    }

    override fun addTextWatchers() {
        priceWithFees?.addTextChangedListener(priceWithFeesTextWatcher)
        itemBuyingPrice?.addTextChangedListener(buyingPriceTextWatcher)
        itemMargin?.addTextChangedListener(marginTextWatcher)
    }

    override fun setItemPrice() {
        // Only the total is written here, without detaching its watcher, so callers must detach
        // priceWithFeesTextWatcher first, as every call in this class does.
        priceWithFees?.setText(priceWithFeesInputBuilder?.output())
        setPriceWithFees()
    }

    /**
     * The selling price is the price with fees minus the price of the returnable packaging
     */
    override fun setPriceWithFees() {
        // Starts from the total, or zero if it is absent, and subtracts one packaging price.
        // Example: a total of 10.50 with packaging priced at 0.50 gives a selling price of 10.00.
        var price = priceWithFeesInputBuilder?.toBigDecimal() ?: BigDecimal.ZERO
        // When a spinner exists, its selection is used, and a spinner with nothing selected
        // deducts nothing. Only when there is no spinner is the first packaging ID of product
        // looked up through the product provider.
        if (returnablePackagingSpinner != null) {
            returnablePackagingSpinner?.let {
                it.selectedReturnablePackaging?.let { pack ->
                    price = price.subtract(pack.price ?: BigDecimal.ZERO)
                }
            }
        } else {
            product?.returnablePackaging?.let { packs ->
                packs.firstOrNull()?.let { ecrModel.productProvider.getProductById(it) }?.let { pack ->
                    price = price.subtract(pack.price ?: BigDecimal.ZERO)
                }
            }
        }
        // The selling field is written without detaching any watcher, since no watcher in this
        // class is attached to it.
        sellingPriceInputBuilder?.reset(price)
        itemSellingPrice?.setText(sellingPriceInputBuilder?.output())
    }
}
