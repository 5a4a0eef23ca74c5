/*
 * Provides a dialog for creating or editing a price action: the user enters an amount, either as a
 * percentage or as a currency value depending on actionType, and may pick one product or one
 * product group. onViewCreated restores action and actionType and then runs configureDialog, which
 * builds priceInputBuilder, the title and both pickers. onResume attaches the numeric watcher and
 * onPause detaches it. confirm validates the inputs and calls createAction or updateAction through
 * ecrModel.actionProvider; on success it tells targetFragment via OnActionDialogClosed and
 * dismisses. Percentages are shown as 0–100 but stored as fractions, so 15 is saved as 0.15.
 */
package com.torratix.ecr.screenWarehouse.actions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenCashRegister.helper.CurrencyRateBuilder
import com.torratix.ecr.screenCashRegister.helper.InputBuilder
import com.torratix.ecr.screenCashRegister.helper.PercentBuilder
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecr.views.NumericTextWatcher
import com.torratix.ecr.views.ProductGroupWhispererAdapter
import com.torratix.ecr.views.ProductWhispererAdapter
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.actions.ActionEntity
import com.torratix.ecrmodel.entity.actions.ActionType
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import java.util.Date

/**
 * Open so that subclasses can override configureDialog and the watcher hooks; callers set the
 * public fields before showing the dialog, and confirm reads them when saving.
 */
open class ActionNextDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "ActionNextDialogFragment"
        /**
         * Bundle keys written by onSaveInstanceState and read back by onViewCreated and
         * onViewStateRestored; each key must stay identical on both sides or the value is silently
         * lost on recreation.
         */
        const val EXTRA_ACTION = "com.torratix.ecr.extra.ActionDialogFragment_action_entity"
        const val EXTRA_ACTION_AMOUNT = "com.torratix.ecr.extra.ActionDialogFragment_action_amount"
        const val EXTRA_ACTION_TYPE = "com.torratix.ecr.extra.ActionDialogFragment_action_type"
        const val EXTRA_ACTION_NAME = "com.torratix.ecr.extra.ActionDialogFragment_action_name"
        const val EXTRA_ACTION_DIALOG_WIDTH = "com.torratix.ecr.extra.ActionDialogFragment_dialog_width"
        const val EXTRA_ACTION_DIALOG_HEIGHT = "com.torratix.ecr.extra.ActionDialogFragment_dialog_height"
        const val EXTRA_ACTION_START_DATE = "com.torratix.ecr.extra.ActionDialogFragment_action_start_date"
        const val EXTRA_ACTION_END_DATE = "com.torratix.ecr.extra.ActionDialogFragment_action_end_date"
        const val EXTRA_ACTION_PARTNER = "com.torratix.ecr.extra.ActionNextDialogFragment_action_partner"
        const val EXTRA_ACTION_PAYMENT = "com.torratix.ecr.extra.ActionNextDialogFragment_action_payment"
        const val PERCENTAGE_SYMBOL = "%"

        /**
         * Group name matched exactly by initializeProductGroupPicker to drop that group from the
         * selectable list.
         */
        const val DEFAULT_RETURNABLE_PACKAGING_GROUP = "default_returnable_packaging_group"
    }

    /**
     * Both pickers are created in configureDialog, and confirm reads their selectedItem to decide
     * which id to save.
     */
    private var productWhisperer: Whisperer<ProductCatalogItemEntity>? = null
    private var groupWhisperer: Whisperer<GroupCatalogItemEntity>? = null
    /**
     * Non-null only between onResume and onPause, so removeTextWatcher can detach the same
     * instance that was attached.
     */
    private var numericTextWatcher: NumericTextWatcher? = null
    /**
     * Assigned only by configureDialogByActionType; onSaveInstanceState, onViewStateRestored,
     * confirm and the watcher all read it, so configureDialog must run before any of them.
     */
    private lateinit var priceInputBuilder: InputBuilder

    /**
     * Null means confirm creates a new action; non-null means it updates this one and the title
     * shows the edit label.
     */
    var action: ActionEntity? = null
    /**
     * PERCENTAGE_ACTION selects the percent builder, the 0–100 limit and the divide-by-100
     * conversion; any other value is treated as a currency amount.
     */
    var actionType: ActionType? = null
    var name: String = ""
    /**
     * Applied to the window only when both width and height are non-null.
     */
    var dialogWidth: Int? = null
    var dialogHeight: Int? = null
    var dateFrom: Date? = null
    var dateTo: Date? = null
    var timeFrom: Date? = null
    var timeTo: Date? = null
    /**
     * Preselected picker values; when they are null, the pickers look them up from action's
     * productId and productGroupId.
     */
    var product: ProductCatalogItemEntity? = null
    var group: GroupCatalogItemEntity? = null
    var partner: PartnerEntity? = null
    var paymentMethod: PaymentMethod? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The window appearance is set before inflation so the dialog is styled before its content
        // view exists.
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_action_next, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (savedInstanceState?.getSerializable(EXTRA_ACTION) as? ActionEntity)?.let {
            action = it
        }
        (savedInstanceState?.getSerializable(EXTRA_ACTION_TYPE) as? ActionType)?.let {
            actionType = it
        }
        // Running here ensures priceInputBuilder exists before onViewStateRestored and onResume,
        // which the fragment lifecycle calls after onViewCreated.
        configureDialog()
    }

    override fun onResume() {
        super.onResume()
        setDialogSizeSameAsPreviousDialog()
        // A fresh watcher is attached on each resume and removed in onPause, so exactly one
        // watcher feeds priceInputBuilder while the dialog is in the foreground.
        initializeNumericTextWatcher()
    }

    open fun initializeNumericTextWatcher() {
        numericTextWatcher = NumericTextWatcher(
            priceInputBuilder,
            requireView().findViewById<NumericTextInputEditText>(R.id.actionAmount)
        )
        requireView().findViewById<NumericTextInputEditText>(R.id.actionAmount).addTextChangedListener(numericTextWatcher)
    }

    /**
     * context?.run skips resizing when the fragment is detached, so the dialog keeps its default
     * layout when no size was handed over.
     */
    protected fun setDialogSizeSameAsPreviousDialog() {
        context?.run {
            dialog?.window?.run {
                if (dialogWidth != null && dialogHeight != null) {
                    setLayout(dialogWidth as Int, dialogHeight as Int)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        removeTextWatcher()
    }

    open fun removeTextWatcher() {
        // Removes the exact instance stored in numericTextWatcher, then clears the reference so
        // the next onResume starts with a new one.
        requireView().findViewById<NumericTextInputEditText>(R.id.actionAmount).removeTextChangedListener(numericTextWatcher)
        numericTextWatcher = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_ACTION, this.action)
        // Stores the builder's displayed value, so a percentage is saved as 15 rather than 0.15
        // and is later reset into the same builder unchanged.
        outState.putSerializable(EXTRA_ACTION_AMOUNT, priceInputBuilder.toBigDecimal())
        outState.putSerializable(EXTRA_ACTION_TYPE, this.actionType)
        outState.putSerializable(EXTRA_ACTION_NAME, this.name)
        outState.putSerializable(EXTRA_ACTION_DIALOG_WIDTH, this.dialogWidth)
        outState.putSerializable(EXTRA_ACTION_DIALOG_HEIGHT, this.dialogHeight)
        outState.putSerializable(EXTRA_ACTION_START_DATE, this.dateFrom)
        outState.putSerializable(EXTRA_ACTION_END_DATE, this.dateTo)
        outState.putSerializable(EXTRA_ACTION_PARTNER, this.partner)
        outState.putSerializable(EXTRA_ACTION_PAYMENT, this.paymentMethod)
    }

    /**
     * Overwrites the fields with any saved values; keys that are missing or of the wrong type
     * leave the current field value untouched.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        (savedInstanceState?.getSerializable(EXTRA_ACTION) as? ActionEntity)?.let {
            action = it
        }

        (savedInstanceState?.getSerializable(EXTRA_ACTION_AMOUNT) as? BigDecimal)?.let {
            // The builder is reset before the text is set; the numeric watcher is only attached
            // later in onResume, so this setText does not feed back into the builder.
            priceInputBuilder.reset(it)
            requireView().findViewById<NumericTextInputEditText>(R.id.actionAmount)?.setText(
                priceInputBuilder.output()
            )
        }

        (savedInstanceState?.getSerializable(EXTRA_ACTION_TYPE) as? ActionType)?.let {
            actionType = it
        }

        (savedInstanceState?.getSerializable(EXTRA_ACTION_NAME) as? String)?.let {
            name = it
        }

        (savedInstanceState?.getSerializable(EXTRA_ACTION_DIALOG_WIDTH) as? Int)?.let {
            dialogWidth = it
        }

        (savedInstanceState?.getSerializable(EXTRA_ACTION_DIALOG_HEIGHT) as? Int)?.let {
            dialogHeight = it
        }

        (savedInstanceState?.getSerializable(EXTRA_ACTION_START_DATE) as? Date)?.let {
            dateFrom = it
        }

        (savedInstanceState?.getSerializable(EXTRA_ACTION_END_DATE) as? Date)?.let {
            dateTo = it
        }

        (savedInstanceState?.getSerializable(EXTRA_ACTION_PARTNER) as? PartnerEntity)?.let {
            partner = it
        }

        (savedInstanceState?.getSerializable(EXTRA_ACTION_PAYMENT) as? PaymentMethod)?.let {
            paymentMethod = it
        }

        // The title is refreshed because action and actionType may have changed after
        // configureDialog first set it.
        setTitle(requireView().findViewById(R.id.actionNextTitle))
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * configureDialogByActionType must run before the pickers and before onResume, because it
     * creates the priceInputBuilder that the watcher wraps.
     */
    open fun configureDialog() {
        setTitle(requireView().findViewById(R.id.actionNextTitle))
        configureDialogByActionType()
        initializeProductPicker()
        initializeProductGroupPicker()

        requireView().findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener {
            confirm()
        }

        requireView().findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener {
            // Cancel notifies the target fragment before dismissing, whereas the back button below
            // only dismisses and sends no callback.
            showClosingDialog()
        }

        requireView().findViewById<MaterialButton>(R.id.backButton).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Builds the product autocomplete: an empty-named placeholder comes first, then all products
     * whose isReturnable is not true (null counts as non-returnable), sorted by name.
     */
    private fun initializeProductPicker() {
        val list: MutableList<ProductCatalogItemEntity?> = mutableListOf()

        // add the default product as the first item and then all non-returnable products
        val defaultItem = ProductCatalogItemEntity().apply {
            this.source = "android-product-product picker"
            this.name = ""
        }
        list.add(defaultItem)
        list.addAll(
            CatalogItemAdapter().findAllProducts().filter { it.isReturnable != true }.sortedBy { it?.name }.toMutableList()
        )

        val platformAdapter =
            ProductWhispererAdapter(hostActivity(), R.layout.holder_spinner_item, list.filterNotNull())

        productWhisperer = Whisperer<ProductCatalogItemEntity>(
            activity = hostActivity(),
            autoComplete = requireView().findViewById(R.id.productAutoComplete),
            whispererInputLayout = requireView().findViewById(R.id.productAutoCompleteLayout)
        ).apply {
            // On selection the field shows the name followed by the price, preferring
            // priceWithFees, then price, then nothing; for example "Cola 1.50". It also hides the
            // keyboard and clears the errors on both pickers.
            onSelectItem = {

                val catalogItemEntity = selectedItem as? ProductCatalogItemEntity
                val price = catalogItemEntity?.priceWithFees ?: catalogItemEntity?.price ?: ""
                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productAutoComplete).apply {
                    setText("${catalogItemEntity?.name} $price")
                }
                hostActivity().hideKeyboard(requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productAutoComplete))
                requireView().findViewById<TextInputLayout>(R.id.productAutoCompleteLayout)?.error = null
                requireView().findViewById<TextInputLayout>(R.id.groupAutoCompleteLayout)?.error = null
            }
        }

        // An explicitly set product takes precedence; otherwise it is resolved from the edited
        // action's productId, and it stays null for a new action.
        if (product == null) {
            product = action?.productId?.let {
                ecrModel.productProvider.getProductById(it)
            }
        }
        product?.let {
            productWhisperer?.selectedItem = it
            val price = it.priceWithFees ?: it.price ?: ""
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productAutoComplete)
                .setText("${it.name} $price")
        }

        // The list is assigned before initializeWhisperer so the whisperer starts with the same
        // filtered items as the adapter.
        productWhisperer?.list = list.filterNotNull()
        productWhisperer?.initializeWhisperer(platformAdapter)
    }

    /**
     * Builds the group autocomplete the same way as the product picker, but it includes every
     * group and then removes the one named DEFAULT_RETURNABLE_PACKAGING_GROUP after sorting.
     */
    private fun initializeProductGroupPicker() {
        val list: MutableList<GroupCatalogItemEntity?> = mutableListOf()

        // add the default group as the first item and then the entire list
        val defaultItem = GroupCatalogItemEntity().apply {
            this.source = "android-group-action next"
            this.name = ""
        }
        list.add(defaultItem)
        list.addAll(
            CatalogItemAdapter().findAllGroups().sortedBy { it?.name }.toMutableList()
        )

        // filter default returnable packaging group
        val filteredList = list.filter {
            it?.name != DEFAULT_RETURNABLE_PACKAGING_GROUP
        }.toMutableList()

        val platformAdapter =
            ProductGroupWhispererAdapter(hostActivity(), R.layout.holder_spinner_item, filteredList.filterNotNull())

        groupWhisperer = Whisperer<GroupCatalogItemEntity>(
            activity = hostActivity(),
            autoComplete = requireView().findViewById(R.id.groupAutoComplete),
            whispererInputLayout = requireView().findViewById(R.id.groupAutoCompleteLayout)
        ).apply {
            onSelectItem = {

                val catalogItemEntity = selectedItem as? GroupCatalogItemEntity
                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.groupAutoComplete)
                    .setText(getGroupName(catalogItemEntity))
                hostActivity().hideKeyboard(requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.groupAutoComplete))
                requireView().findViewById<TextInputLayout>(R.id.productAutoCompleteLayout)?.error = null
                requireView().findViewById<TextInputLayout>(R.id.groupAutoCompleteLayout)?.error = null
            }
        }

        if (group == null) {
            group = action?.productGroupId?.let {
                ecrModel.productGroupProvider.getProductGroupById(it)
            }
        }
        group?.let {
            groupWhisperer?.selectedItem = it
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.groupAutoComplete)
                .setText(getGroupName(it))
        }

        groupWhisperer?.list = filteredList.filterNotNull()
        groupWhisperer?.initializeWhisperer(platformAdapter)
    }

    /**
     * Shows the localized default-group label for the root group instead of its stored name, and
     * an empty string for null.
     */
    private fun getGroupName(selectedGroup: GroupCatalogItemEntity?) =
        if (selectedGroup?.isRoot == true) {
            context?.getString(R.string.default_product_group) ?: ""
        } else {
            selectedGroup?.name ?: ""
        }

    /**
     * Derives the currency symbol from the configured default currency code; it is null when no
     * code is set or the manager has no match.
     */
    private fun configureDialogByActionType() {
        val currencySymbol = ecrModel.configService.config.currency.defaultCurrencyCode?.let { currency ->
            ecrModel.currenciesManager.getFromCode(currency)?.symbol
        }
        if (actionType == ActionType.PERCENTAGE_ACTION) {
            // Stored fractions are shown as percentages: an action amount of 0.15 becomes 15 in
            // the input; a new action starts at zero.
            val amount = action?.amount?.multiply(BigDecimal(100)) ?: BigDecimal.ZERO
            priceInputBuilder = PercentBuilder(amount)
            requireView().findViewById<TextInputLayout>(R.id.actionAmountInputLayout)?.hint = "% ${context?.getString(
                R.string.lbl_action_amount
            )}"
        } else {
            val amount = action?.amount ?: BigDecimal.ZERO
            val symbol = currencySymbol ?: ""
            // The maximum input length comes from a resource, falling back to 15 when the fragment
            // has no activity.
            val maxLength = activity?.applicationContext?.resources?.getInteger(R.integer.action_max_amount_length) ?: 15
            priceInputBuilder = CurrencyRateBuilder(amount, false, 2, symbol, maxLength)
            requireView().findViewById<TextInputLayout>(R.id.actionAmountInputLayout)?.hint = "$currencySymbol ${context?.getString(
                R.string.lbl_action_amount
            )}"
        }
        // Shows the initial amount formatted by the builder that was just chosen.
        requireView().findViewById<NumericTextInputEditText>(R.id.actionAmount)?.setText(priceInputBuilder.output())
    }

    private fun confirm() {
        var validInput = true

        val amountInputLayout = requireView().findViewById<TextInputLayout>(R.id.actionAmountInputLayout)

        // compareTo is used instead of equals so that values with any scale, such as 0.00, count
        // as zero.
        if (priceInputBuilder.toBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
            amountInputLayout?.error = getString(R.string.error_field_cannot_be_zero)
            validInput = false
        } else {
            amountInputLayout?.error = null
        }

        if (actionType == ActionType.PERCENTAGE_ACTION) {
            // compareTo returns 1 only when the value is greater, so exactly 100 passes and 100.01
            // is rejected.
            if (priceInputBuilder.toBigDecimal().compareTo(BigDecimal("100")) == 1) {
                requireView().findViewById<TextInputLayout>(R.id.actionAmountInputLayout).error = getString(
                    R.string.input_percent_discount_overlimit_error_short
                )
                validInput = false
            }
        }

        val selectedProduct = productWhisperer?.selectedItem as? ProductCatalogItemEntity
        // A product counts only if the selection has an _id and the field still contains text, so
        // clearing the text drops the product even when the whisperer keeps its selectedItem.
        val validProduct =
            if ((selectedProduct?._id != null) && (requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productAutoComplete).text.isNotEmpty())) {
                selectedProduct?._id ?: product?._id
            } else {
                null
            }
        val selectedGroup = groupWhisperer?.selectedItem as? GroupCatalogItemEntity
        val validGroup =
            if ((selectedGroup?._id != null) && (requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.groupAutoComplete).text.isNotEmpty())) {
                    selectedGroup?._id ?: group?._id
            } else {
                null
            }

        // Fires only when both a product and a group are chosen; choosing exactly one, or neither,
        // passes this check.
        if (!((validProduct == null) || (validGroup == null))) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(it.getString(R.string.msg_only_one_option))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setTextCentered()
                    .setAboveDialogFooterElements()
                    .show()
            }
            validInput = false
        }

        val partnerId = partner?._id
        val paymentMethodId = paymentMethod?.id

        // Every check above has been run, so all errors are shown at once before any save is
        // attempted.
        if (validInput) {
            if (action == null) {
                createAction(
                    name,
                    priceInputBuilder.toBigDecimal(),
                    actionType,
                    validProduct,
                    validGroup,
                    dateFrom,
                    dateTo,
                    timeFrom,
                    timeTo,
                    partnerId,
                    paymentMethodId
                )
            } else {
                updateAction(
                    name,
                    priceInputBuilder.toBigDecimal(),
                    actionType,
                    validProduct,
                    validGroup,
                    dateFrom,
                    dateTo,
                    timeFrom,
                    timeTo,
                    partnerId,
                    paymentMethodId
                )
            }
        }
    }

    private fun createAction(
        name: String,
        amount: BigDecimal,
        actionType: ActionType?,
        productId: EntityId?,
        productGroupId: EntityId?,
        startDate: Date?,
        endDate: Date?,
        timeFrom: Date?,
        timeTo: Date?,
        partnerId: EntityId?,
        paymentMethodId: String?
    ) {
        // Converts the displayed percentage back to a fraction: 15 becomes 0.15, and 12.5 becomes
        // 0.125; dividing by 100 always ends, so no rounding mode is needed.
        val adjustedAmount = if (actionType == ActionType.PERCENTAGE_ACTION) {
            amount.divide(BigDecimal(100))
        } else {
            amount
        }

        // New actions are always saved with status true; the callback receives either the stored
        // entity or a throwable.
        ecrModel.actionProvider.add(
            name = name,
            status = true,
            amount = adjustedAmount,
            type = actionType,
            productId = productId,
            productGroupId = productGroupId,
            dateFrom = startDate,
            dateTo = endDate,
            timeFrom = timeFrom,
            timeTo = timeTo,
            partnerId = partnerId,
            paymentMethodId = paymentMethodId
        ) { actionEntity, throwable ->
            if (throwable != null) {
                // On failure the dialog stays open and shows the error message in a snack above
                // the footer.
                context?.let {
                    Snack.build(it, dialog?.window)
                        .setText(throwable.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
            } else {
                // On success the target fragment receives a localized message containing the saved
                // action's name, then the dialog closes.
                context?.run {
                    val msg = getString(R.string.action_saved, actionEntity?.name)
                    (targetFragment as? OnActionDialogClosed)?.onDialogClosed(this@ActionNextDialogFragment, true, msg)
                }
                dismiss()
            }
        }
    }

    /**
     * Asks the provider to remove the free product from the given action; only failures are
     * reported, and the result entity is ignored.
     */
    private fun deleteProductFreeFromAction(actionEntity: ActionEntity) {
        ecrModel.actionProvider.removeFreeProductFromAction(actionEntity) { _, throwable ->
            if (throwable != null) {
                context?.let {
                    Snack.build(it, dialog?.window)
                        .setText(throwable.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
            }
        }
    }

    private fun updateAction(
        name: String,
        amount: BigDecimal,
        actionType: ActionType?,
        productId: EntityId?,
        productGroupId: EntityId?,
        startDate: Date?,
        endDate: Date?,
        timeFrom: Date?,
        timeTo: Date?,
        partnerId: EntityId?,
        paymentMethodId: String?
    ) {
        // Uses the same percent-to-fraction conversion as createAction, so 20 is saved as 0.2.
        val adjustedAmount = if (actionType == ActionType.PERCENTAGE_ACTION) {
            amount.divide(BigDecimal(100))
        } else {
            amount
        }

        // action is non-null here because confirm calls updateAction only when action is set.
        ecrModel.actionProvider.update(
            action!!,
            name = name,
            status = true,
            amount = adjustedAmount,
            type = actionType,
            productId = productId,
            productGroupId = productGroupId,
            dateFrom = startDate,
            dateTo = endDate,
            timeFrom = timeFrom,
            timeTo = timeTo,
            partnerId = partnerId,
            paymentMethodId = paymentMethodId,
            callback = { actionEntity, throwable ->
                if (throwable != null) {
                    context?.let {
                        Snack.build(it, dialog?.window)
                            .setText(throwable.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                } else {
                    // The free-product removal is started after a successful update and is not
                    // awaited; dismiss follows right away, so its error snack appears only while a
                    // context is still attached.
                    actionEntity?.run {
                        deleteProductFreeFromAction(this)
                    }
                    context?.run {
                        val msg = getString(R.string.action_saved, actionEntity?.name)
                        (targetFragment as? OnActionDialogClosed)?.onDialogClosed(this@ActionNextDialogFragment, true, msg)
                    }
                    dismiss()
                }
            }
        )
    }

    /**
     * Uses the new-action label only when creating with a known type; otherwise it shows the edit
     * label. The type is appended by its enum name, for example " - PERCENTAGE_ACTION".
     */
    fun setTitle(view: MaterialTextView?) {
        view?.text = if (action == null && actionType != null) {
            "${context?.getString(R.string.lbl_new_action)} - $actionType"
        } else {
            "${context?.getString(R.string.lbl_edit_action)} - $actionType"
        }
    }

    /**
     * Reports the close to the target fragment with a true flag and no message, then dismisses
     * whether or not a target is set.
     */
    protected fun showClosingDialog() {
        context?.run {
            (targetFragment as? OnActionDialogClosed)?.onDialogClosed(this@ActionNextDialogFragment, true, null)
        }
        dismiss()
    }
}
