/*
 * Shows a dialog for adding a catalog product to the current order with a quantity and, for items
 * with a volatile price, a typed price. Digits come only from the on-screen Numpad. They go into a
 * RateBuilder for the price or a PrecisionQuantityBuilder for the quantity, chosen by which text
 * field has focus. After each change the field text is rewritten from that builder's output.
 * Weighted products get a quantity builder with the item's decimal count as precision and start at
 * zero. The add button builds a Line from both builders and the item's VATs and hands it to the
 * host activity's order listener, while item, price and quantity are kept across recreation
 * through the saved-instance Bundle.
 */
package com.torratix.ecr.screenCashRegister.inputVolatileProductDialog

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenCashRegister.helper.PrecisionQuantityBuilder
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.screenCashRegister.helper.onlyNumbers
import com.torratix.ecr.screenCashRegister.model.Line
import com.torratix.ecr.views.Numpad
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

open class InputVolatileProductDialogFragment : BaseDialogFragment(), InputVolatileProductDialogView {
    /**
     * Set either by setPresenter or lazily in onCreateView, so it is ready before onViewCreated
     * reads VAT status.
     */
    private lateinit var presenter: InputVolatileProductDialogPresenter

    val priceInputBuilder = RateBuilder(BigDecimal.ZERO)
    /**
     * At field initialisation the fragment is not yet attached, so context is null and maxLength
     * falls back to 10; onViewCreated replaces this builder for weighted products.
     */
    var quantityInputBuilder: PrecisionQuantityBuilder = PrecisionQuantityBuilder(
        BigDecimal.ZERO,
        false,
        precision = 2,
        unitSymbol = "",
        maxLength = context?.resources?.getInteger(R.integer.cash_register_product_weight_max_length) ?: 10
    )
    /**
     * The product being added; when the view is recreated, it is restored from the saved Bundle
     * under KEY_ITEM.
     */
    var item: ProductCatalogItemEntity? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Keeps a presenter injected through setPresenter instead of replacing it.
        if (!::presenter.isInitialized)
            presenter = createPresenter()

        setWindowAppearance()

        return inflater.inflate(R.layout.dialog_input_volatile_price_dialog, container, false)
    }

    /**
     * Starting quantity for weighted products; the class is open, so a subclass can change it.
     */
    override fun getDefaultQuantity(): BigDecimal {
        return BigDecimal.ZERO
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (savedInstanceState?.getSerializable(KEY_ITEM) as? ProductCatalogItemEntity)?.let {
            item = it
        }

        val measuringUnitName = item?.measuringUnitId?.let { measuringUnitId ->
            ecrModel.configService.config.measuringUnit.getMeasuringUnit(measuringUnitId)?.name
        } ?: ""

        val productName = item?.name ?: ""

        var editable = item?.isVolatilePrice ?: false

        // A decimal count of 99 marks a product that is not weighed
        var isWeightedProduct =
            item?.weightProductDecimalCount?.let {
                // Weighted only when the item has a decimal count; a null count gives false. For
                // example, a count of 3 makes this true and the quantity builder keeps three
                // decimals.
                item == null || item?.weightProductDecimalCount != 99
            } ?: false

        val label = "${productName.trimStart()} / $measuringUnitName"

        requireView().findViewById<MaterialTextView>(R.id.infoProductLabel)?.text = label

        if (isWeightedProduct) {
            val symbol = item?.measuringUnitId?.let { measuringUnitId ->
                ecrModel.configService.config.measuringUnit.getMeasuringUnit(measuringUnitId)?.symbol
            } ?: ""

            // Replaces the default two-decimal builder so quantity is entered to the product's own
            // precision, with its unit symbol.
            quantityInputBuilder =
                PrecisionQuantityBuilder(
                    getDefaultQuantity(),
                    false,
                    precision = item?.weightProductDecimalCount ?: 0,
                    unitSymbol = symbol,
                    maxLength = context?.resources?.getInteger(R.integer.cash_register_product_weight_max_length) ?: 10
                )
            // Hides the quantityPad layout for weighted products.
            requireView().findViewById<LinearLayout>(R.id.quantityPad).visibility = View.GONE
        }

        // priceEditText disable showing default keyboard
        preventFieldFromShowKeyboardInput(requireView().findViewById<TextInputEditText>(R.id.priceEditText))

        onlyNumbers(requireView().findViewById<TextInputEditText>(R.id.priceEditText))

        requireView().findViewById<TextInputEditText>(R.id.priceEditText).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    hideKeyboard(v)
                }
            }

        // quantityEditText disable showing default keyboard
        preventFieldFromShowKeyboardInput(requireView().findViewById<TextInputEditText>(R.id.quantityEditText))

        onlyNumbers(requireView().findViewById<TextInputEditText>(R.id.quantityEditText))

        requireView().findViewById<TextInputEditText>(R.id.quantityEditText).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // Rewrites the field from the builder on focus, so the shown text matches the
                    // builder's value.
                    requireView().findViewById<TextInputEditText>(R.id.quantityEditText)
                        .setText(quantityInputBuilder.output())
                    hideKeyboard(v)
                }
            }

        priceInputBuilder.reset(
            BigDecimal.ZERO
        )
        requireView().findViewById<TextInputEditText>(R.id.priceEditText).setText(priceInputBuilder.output())

        // Weighted products start at getDefaultQuantity (zero), other products start at one piece.
        quantityInputBuilder.reset(
            if (isWeightedProduct) getDefaultQuantity() else BigDecimal.ONE
        )
        requireView().findViewById<TextInputEditText>(R.id.quantityEditText).setText(quantityInputBuilder.output())

        // Only volatile-price items let the cashier enter a price; otherwise the price row is
        // hidden and digits go to quantity.
        if (editable) {
            requireView().findViewById<TextInputEditText>(R.id.priceEditText).requestFocus()
        } else {
            requireView().findViewById<TextInputEditText>(R.id.quantityEditText).requestFocus()
            requireView().findViewById<TextInputLayout>(R.id.priceLayout).visibility = View.GONE
        }

        // Goes through the presenter, which calls back changeWeightedProductHint on this view;
        // that only changes the hint when weighted is true.
        presenter.changeWeightedProductHint(isWeightedProduct)

        // Disable default keyboard
        requireView().findViewById<TextInputEditText>(R.id.priceEditText).inputType = InputType.TYPE_NULL
        requireView().findViewById<TextInputEditText>(R.id.quantityEditText).inputType = InputType.TYPE_NULL

        requireView().findViewById<MaterialButton>(R.id.quantityMinusButton).setOnClickListener {
            quantityInputBuilder.decrementBy(ADDER_VALUE)
            requireView().findViewById<TextInputEditText>(R.id.quantityEditText)
                .setText(quantityInputBuilder.output())
        }
        requireView().findViewById<MaterialButton>(R.id.quantityPlusButton).setOnClickListener {
            // Each press adds ADDER_VALUE, with MAX_ADDER_VALUE passed as the upper limit.
            quantityInputBuilder.incrementBy(ADDER_VALUE, MAX_ADDER_VALUE)
            requireView().findViewById<TextInputEditText>(R.id.quantityEditText)
                .setText(quantityInputBuilder.output())
        }

        // Set keyboard click listeners
        requireView().findViewById<Numpad?>(R.id.numpad)?.onKeyPressed = {
            if (it == "back") {
                removeNumber()
            } else {
                addNumber(it)
            }
        }

        requireView().findViewById<TextInputLayout>(R.id.priceLayout).hint =
            if (presenter.isVatPayer())
                getString(R.string.input_price_label)
            else
                getString(R.string.input_price_not_vat_payer_label)

        requireView().findViewById<MaterialButton>(R.id.addButton)?.setOnClickListener {
            addButtonAction()
        }

        requireView().findViewById<MaterialButton>(R.id.cancelButton)?.setOnClickListener {
            dialog?.dismiss()
        }
    }

    /**
     * Open so subclasses can change what happens on confirm; the dialog is dismissed after the
     * line is handed off.
     */
    open fun addButtonAction() {
        val quantity = quantityInputBuilder.toBigDecimal()
        var discount = BigDecimal.ZERO
        var price: BigDecimal? = null

        // A volatile price is written into the item's price and priceWithFees, so the product
        // carried in the Line has the entered price.
        if (item?.isVolatilePrice == true) {
            price = priceInputBuilder.toBigDecimal()
            item?.price = price
            item?.priceWithFees = price
        } else {
            price = item?.price
        }

        // A non-volatile item must have a price, otherwise the !! throws a NullPointerException
        // here.
        val line = com.torratix.ecr.screenCashRegister.model.Line(
            description = item?.name ?: "",
            quantity = quantity,
            rate = price!!,
            vats = getVatAmount(),
            product = item
        )

        addProductToOrder(line)

        dialog?.dismiss()
    }

    /**
     * Sends the digit to whichever field has focus; if neither has focus, the key is ignored.
     */
    private  fun addNumber(number: String) {
        when {
            requireView().findViewById<TextInputEditText>(R.id.priceEditText).hasFocus() -> {
                priceInputBuilder.add(number)
                requireView().findViewById<TextInputEditText>(R.id.priceEditText)
                    .setText(priceInputBuilder.output())
            }
            requireView().findViewById<TextInputEditText>(R.id.quantityEditText).hasFocus() -> {
                quantityInputBuilder.add(number)
                requireView().findViewById<TextInputEditText>(R.id.quantityEditText)
                    .setText(quantityInputBuilder.output())
            }
        }
    }

    /**
     * Same focus routing as addNumber, deleting the last entered character from the matching
     * builder.
     */
    private fun removeNumber() {
        when {
            requireView().findViewById<TextInputEditText>(R.id.priceEditText).hasFocus() -> {
                priceInputBuilder.removeLast()
                requireView().findViewById<TextInputEditText>(R.id.priceEditText)
                    .setText(priceInputBuilder.output())
            }
            requireView().findViewById<TextInputEditText>(R.id.quantityEditText).hasFocus() -> {
                quantityInputBuilder.removeLast()
                requireView().findViewById<TextInputEditText>(R.id.quantityEditText)
                    .setText(quantityInputBuilder.output())
            }
        }
    }

    /**
     * Returns null for a non-VAT payer. For a payer it returns the item's resolved VATs, skipping
     * ids the config cannot resolve, or an empty list if the item has none.
     */
    fun getVatAmount(): List<VAT>? {
        if (presenter.isVatPayer()) {
            val vats = ArrayList<VAT>()
            item?.vatIds?.forEach { vatId ->
                ecrModel.configService.config.vats.getVat(vatId)?.let {
                    vats.add(it)
                }
            }
            return vats
        } else {
            return null
        }
    }

    fun addProductToOrder(line: Line) {
        // If the host activity has no orderFragmentListener, the line is not added anywhere.
        hostActivity().orderFragmentListener?.onAddLine(line)
    }

    /**
     * The listener returns true for every key event, consuming hardware key input so the Numpad is
     * the only input path.
     */
    private fun preventFieldFromShowKeyboardInput(editText: TextInputEditText) {
        editText.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            true
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Price and quantity are saved as BigDecimal values, not as field text, and fed back into
        // the builders when restored.
        outState.putSerializable(KEY_ITEM, item)
        outState.putSerializable(KEY_PRICE, priceInputBuilder.toBigDecimal())
        outState.putSerializable(KEY_QUANTITY, quantityInputBuilder.toBigDecimal())
    }

    /**
     * Called after onViewCreated, so these resets override the defaults set there.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        (savedInstanceState?.getSerializable(KEY_PRICE) as? BigDecimal)?.let {
            priceInputBuilder.reset(it)
        }
        (savedInstanceState?.getSerializable(KEY_QUANTITY) as? BigDecimal)?.let {
            quantityInputBuilder.reset(it)
        }
    }

    override fun getModel(): Model = ecrModel

    override fun changeWeightedProductHint(weighted: Boolean) {
        if (weighted) {
            // Non-weighted products keep the layout's default hint.
            requireView().findViewById<TextInputLayout>(R.id.quantityLayout)?.hint =
                getString(R.string.warehouse_product_weight)
        }
    }

    override fun setPresenter(presenter: InputVolatileProductDialogPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): InputVolatileProductDialogPresenter = InputVolatileProductDialogPresenterImpl(this)

    companion object {
        const val TAG = "InputVolatilePriceDialogFragment"
        const val KEY_PRICE = "price"
        const val KEY_QUANTITY = "quantity"
        const val KEY_ITEM = "item"

        // Step used by the plus and minus quantity buttons.
        const val ADDER_VALUE = 1.0
        const val MAX_ADDER_VALUE = 9999.99
    }
}
