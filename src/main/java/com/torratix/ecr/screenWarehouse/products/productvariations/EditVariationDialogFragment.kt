/*
 * Lets the user set the price of one product variation and returns it to the target
 * ProductVariationDialogFragment. The variation and the product price come from the arguments. The
 * starting price is the variation's own price, else the product price, else zero. It seeds a
 * RateBuilder, which a NumericTextWatcher drives from the price field while the dialog is resumed.
 * Saved state keeps the builder's current price and the variation, and restoring resets the
 * builder and the field.
 */
package com.torratix.ecr.screenWarehouse.products.productvariations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecr.views.NumericTextWatcher
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.button.MaterialButton
import java.math.BigDecimal

class EditVariationDialogFragment : BaseDialogFragment() {

    private var variation: ProductCatalogItemEntity? = null
    private var productPrice: BigDecimal? = null
    private var priceInputBuilder: RateBuilder? = null
    private var priceTextWatcher: NumericTextWatcher? = null
    /**
     * Price last taken from the arguments, the builder or saved state; the result itself is read
     * from priceInputBuilder.
     */
    private var price: BigDecimal? = null


    companion object {
        const val TAG = "EditVariationDialog"
        const val VARIATION = "variation"
        const val PRODUCT_PRICE = "productPrice"
        const val EXTRA_PRICE = "extraPrice"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_edit_evariation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        variation = arguments?.getSerializable(VARIATION) as? ProductCatalogItemEntity
        (arguments?.getSerializable(PRODUCT_PRICE) as? BigDecimal)?.let { productPrice = it }
        // If the variation has no price and the product price is 12.50, the field starts at 12.50;
        // with neither set, the builder starts at zero.
        price = variation?.price ?: productPrice

        val decimalZero = price ?: BigDecimal.ZERO
        priceInputBuilder = RateBuilder(decimalZero, false, true)
        priceTextWatcher = NumericTextWatcher(priceInputBuilder!!, requireView().findViewById(R.id.variationPrice))
        requireView().findViewById<NumericTextInputEditText>(R.id.variationPrice).setText(priceInputBuilder?.output())


        view.findViewById<MaterialButton>(R.id.cancelEditVariationsButton).setOnClickListener { dialog?.dismiss() }
        // Sends the variation, which may be null, and the builder's current value; nothing is sent
        // unless the target is a ProductVariationDialogFragment, but the dialog is dismissed
        // either way.
        view.findViewById<MaterialButton>(R.id.confirmEditVariationsButton).setOnClickListener {
            (targetFragment as? ProductVariationDialogFragment)?.onEditVariationDialogClosed(
                variation,
                priceInputBuilder?.toBigDecimal()
            )
            dialog?.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // The watcher is attached only while resumed, so the setText calls in onViewCreated and
        // onViewStateRestored run before it exists and do not feed the builder.
        requireView().findViewById<NumericTextInputEditText>(R.id.variationPrice).addTextChangedListener(priceTextWatcher)
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<NumericTextInputEditText>(R.id.variationPrice).removeTextChangedListener(priceTextWatcher)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Refreshes price from the builder so the saved value holds what was typed.
        price = priceInputBuilder?.toBigDecimal()
        outState.putSerializable(EXTRA_PRICE, price)
        outState.putSerializable(VARIATION, variation)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        (savedInstanceState?.getSerializable(EXTRA_PRICE) as? BigDecimal)?.let {
            price = it
            // The builder is reset before the field text is set, so both show the restored price.
            priceInputBuilder?.reset(it)
            requireView().findViewById<NumericTextInputEditText>(R.id.variationPrice).setText(priceInputBuilder?.output())

        }

        (savedInstanceState?.getSerializable(VARIATION) as? ProductCatalogItemEntity)?.let { variation = it }
    }

    /**
     * Callback contract that carries the variation and the chosen price.
     */
    interface EditVariationDialogDelegate {
        fun onEditVariationDialogClosed(
            variation: ProductCatalogItemEntity?,
            price: BigDecimal?
        )
    }
}
