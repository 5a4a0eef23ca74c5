/*
 * Collects bank-transfer payment details for one receipt: due date, reference number, reference
 * model and, when shown, an invoice type code and a process mark. It checks them and stores them
 * in the receipt's Croatian receipt entity, then reports back to the target fragment. Saving runs
 * from the save button through a product-classification check. If a domestic business receipt has
 * products without a classification, an alert and a selection dialog appear first, and the save
 * resumes after the classifications are written on a background thread. The receipt id and payment
 * date are state shared by every step and survive recreation through the saved-instance bundle.
 * Counts of how often each reference model is used are kept in shared preferences as JSON.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.cro.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.cro.screenCashRegister.productPicker.ProductClassificationAdapter
import com.torratix.ecr.views.SearchableSpinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.receipt.CroatiaReceiptEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Callers set receiptId, and optionally paymentMethod, before the view is created, because
 * configureDatePicker and invoiceTypeCodeInitialize read the receipt during onViewCreated; the
 * target fragment receives results only if it implements OnDateBankTransfer.
 */
class BankTransferDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "BankTransferDialogFragment"

        /**
         * Bundle keys written in onSaveInstanceState and read back in onViewStateRestored.
         */
        const val EXTRA_DATE_OF_PAYMENT = "EXTRA_DATE_OF_PAYMENT"
        const val EXTRA_PROCESS_MARK = "EXTRA_PROCESS_MARK"
        const val EXTRA_RECEIPT_ID = "com.torratix.ecr.extra.BANK_TRANSFER_EXTRA_RECEIPT_ID"

        /**
         * Prefilled into an empty model field; it already matches the HR plus two digits check in
         * saveDateOfPayment, so an untouched field passes.
         */
        const val DEFAULT_REFERENCE_MODEL_VALUE = "HR00"
        /**
         * Preferences file and key holding one JSON object that maps a model string to its usage
         * count, for example {"HR00":3,"HR01":1}.
         */
        const val PREF_NAME = "model_reference_usage"
        const val PREF_KEY = "usage_map"

        // year from which fiscalization 2 applies regardless of the config flag
        const val FISCALIZATION_2_YEAR = 2026
    }

    /**
     * onDateOfPaymentDialogClosed is called only after the entity was stored without error, so its
     * error argument is always null here; onCancelOfPaymentHideProgress is called only from the
     * cancel button.
     */
    interface OnDateBankTransfer {
        fun onDateOfPaymentDialogClosed(error: ECRError?, paymentMethod: PaymentMethod?)
        fun onCancelOfPaymentHideProgress()
    }

    /**
     * Not read by this dialog except to hand it back unchanged in onDateOfPaymentDialogClosed.
     */
    var paymentMethod: PaymentMethod? = null
    /**
     * When null, saveDateOfPayment returns without doing anything and the classification check is
     * skipped.
     */
    var receiptId: EntityId? = null

    private var initialDate: Date = Date()
    /**
     * Starts as now, is replaced in configureDatePicker by the stored due date or today, then
     * follows picker choices and restored state; this is the value written as bankTransferDueDate.
     */
    private var bankTransferDate = Date()

    private var currentSelectedProcessMark: String? = null

    private var activeProcessMarks = listOf<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_bank_transfer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initialDate = bankTransferDate
        // All wiring happens only while attached to a context; configureDatePicker runs first so
        // bankTransferDate is loaded before the other fields are filled.
        context?.let { context ->
            requireView().findViewById<MaterialButton>(R.id.cancelButton)?.setOnClickListener {
                // The target is notified only while still attached, but the dialog is dismissed
                // either way.
                if (this.context != null) {
                    (targetFragment as? OnDateBankTransfer)?.onCancelOfPaymentHideProgress()
                }
                this.dialog?.dismiss()
            }
            requireView().findViewById<MaterialButton>(R.id.saveButton)?.setOnClickListener {
                handleSaveButtonClick()
            }
            configureDatePicker(context)
            modelReferenceInitialize()
            invoiceTypeCodeInitialize()
        }
    }

    /**
     * A true result means the missing-classification alert is already on screen; the save then
     * continues later through updateClassificationsAndProceed instead of here.
     */
    private fun handleSaveButtonClick() {
        if (shouldValidateProductClassification(receiptId)) {
            // Validation is showing or waiting for async completion; do not save here.
        } else {
            saveDateOfPayment()
        }
    }

    /**
     * Both spinners are shown only when the receipt's partner is a BUSINESS client and
     * fiscalization 2 is active; saveDateOfPayment uses that same visibility to decide whether the
     * invoice type and process mark are required.
     */
    private fun invoiceTypeCodeInitialize() {
        val receipt = receiptId?.let {
            ecrModel.receiptProvider.get(it)
        }

        val customer = receipt?.partnerId?.let {
            ecrModel.partnerProvider.getPartnerById(it)
        }

        // A missing receipt, partner id or partner gives false, which hides both spinners.
        val isBusiness = customer?.clientType == ClientType.BUSINESS
        val fiscalization2Enabled = shouldShowFiscalization2Flag()

        requireView().findViewById<SearchableSpinner>(R.id.invoiceTypeCodeSpinner)?.apply {
            visibility = if (isBusiness && fiscalization2Enabled) View.VISIBLE else View.GONE
        }

        requireView().findViewById<SearchableSpinner>(R.id.invoiceTypeCodeSpinner).apply {
            setHint(R.string.document_type_hint)
        }

        // The config value is comma separated, so " A, B ,," yields ["A", "B"], and a null value
        // yields an empty list.
        val invoiceCodes = parseDefaultLabels(
            ecrModel.configService.config.fiscalization.defaultInvoiceTypeCodes
        ).toList()

        requireView().findViewById<SearchableSpinner>(R.id.invoiceTypeCodeSpinner)?.apply {
            setItems(invoiceCodes)
        }

        requireView().findViewById<SearchableSpinner>(R.id.processMarkSpinner)?.apply {
            visibility = if (isBusiness && fiscalization2Enabled) View.VISIBLE else View.GONE
        }

        // createProcessMarkAdapter fills the spinner from activeProcessMarks, then
        // initProcessMarkSpinner replaces those items with the resource array, so the resource
        // list is what ends up shown.
        if (isBusiness && fiscalization2Enabled) {
            createProcessMarkAdapter()
            initProcessMarkSpinner()
        }
    }

    /**
     * Splits on commas, trims each part and drops empty parts; null input gives an empty list
     * rather than failing.
     */
    private fun parseDefaultLabels(raw: String?): List<String> {
        return raw?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
    }

    private fun initProcessMarkSpinner() {
        // The list comes from the process_marks array in the com.torratix.ecr resources, not this
        // module's R.
        val processMarks = resources.getStringArray(com.torratix.ecr.R.array.process_marks).toList()
        requireView().findViewById<SearchableSpinner>(R.id.processMarkSpinner)?.apply {
            setHint(R.string.process_mark_hint)
            setItems(processMarks)
        }
    }

    private fun createProcessMarkAdapter() {
        accessView {
            // The spinner gets a copy of activeProcessMarks, so later changes to that list do not
            // reach the spinner.
            val adapterItems = activeProcessMarks.toMutableList()
            requireView().findViewById<SearchableSpinner>(R.id.processMarkSpinner)?.apply {
                setItems(adapterItems)
            }
        }
    }


    /**
     * The popup lists at most five models, read once when the dialog is set up, so a count
     * recorded by a save in this dialog shows up only the next time it opens.
     */
    private fun modelReferenceInitialize() {
        val context = requireContext()

        val mostUsedModelReferences = getTopUsedModelReferences(context)
        requireView().findViewById<TextInputEditText>(R.id.modelReferenceNumberEditText)
            ?.let { editText ->
            editText.setOnClickListener {
                val popup = PopupMenu(editText.context, editText)

                mostUsedModelReferences.forEach { ref ->
                    popup.menu.add(ref)
                }

                popup.setOnMenuItemClickListener { item ->
                    editText.setText(item.title)
                    true
                }

                popup.show()
            }
        }

        // Prefills HR00 only when the field is empty and moves the cursor to the end (position 4)
        // so typing appends.
        if (requireView().findViewById<TextInputEditText>(R.id.modelReferenceNumberEditText)?.text.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.modelReferenceNumberEditText)
                ?.setText(DEFAULT_REFERENCE_MODEL_VALUE)
            requireView().findViewById<TextInputEditText>(R.id.modelReferenceNumberEditText)
                ?.setSelection(
                    requireView().findViewById<TextInputEditText>(R.id.modelReferenceNumberEditText)
                    ?.text?.length
                        ?: DEFAULT_REFERENCE_MODEL_VALUE.length
                )
        }
    }

    /**
     * Adds one to the model's count and then keeps only the five highest counts. For example,
     * {A:4,B:3,C:2,D:2,E:2} plus a new model F gives F a count of 1; F is the lowest of the six
     * entries and is not written back.
     */
    private fun updateMostUsedModelReferences(context: Context, model: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val usageMapJson = prefs.getString(PREF_KEY, null)
        // A stored string that is not valid JSON makes the JSONObject constructor throw
        // JSONException.
        val usageMap = if (usageMapJson != null) JSONObject(usageMapJson) else JSONObject()

        val currentCount = usageMap.optInt(model, 0)
        usageMap.put(model, currentCount + 1)

        // sortedByDescending is stable, so models with equal counts keep the order that keys()
        // returned.
        val topFive = usageMap.keys().asSequence()
            .map { it to usageMap.getInt(it) }
            .sortedByDescending { it.second }
            .take(5)
            .associate { it.first to it.second }

        val json = JSONObject()
        topFive.forEach { (key, value) -> json.put(key, value) }
        prefs.edit { putString(PREF_KEY, json.toString()) }
    }

    /**
     * Returns model keys ordered from highest to lowest count, at most limit of them; returns an
     * empty list when nothing has been stored yet.
     */
    private fun getTopUsedModelReferences(context: Context, limit: Int = 5): List<String> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val usageMapJson = prefs.getString(PREF_KEY, null) ?: return emptyList()
        val usageMap = JSONObject(usageMapJson)

        return usageMap.keys().asSequence()
            .map { it to usageMap.getInt(it) }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
            .toList()
    }

    /**
     * Accepts up to 22 characters forming one to three digit groups joined by single hyphens:
     * "123-45-6" passes, while "", "12--3", "1-2-3-4" and "12a" fail.
     */
    private fun isValidReferenceNumber(reference: String): Boolean {
        if (reference.length > 22) return false
        val hrvRegex = Regex("""^[0-9]+(-[0-9]+){0,2}$""")
        return hrvRegex.matches(reference)
    }

    private fun configureDatePicker(context: Context) {
        val cal = Calendar.getInstance()
        val currentYear = cal.get(Calendar.YEAR)
        val currentMonth = cal.get(Calendar.MONTH)
        val currentDay = cal.get(Calendar.DATE)

        // The listener writes into the captured cal, which was created at setup time, so the
        // chosen date keeps that time of day.
        val onDateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.DATE, dayOfMonth)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.YEAR, year)
            bankTransferDate = cal.time

            requireView().findViewById<TextInputEditText>(R.id.dateOfPaymentInputField).setText(
                dateFormatter.formatShortDate(context, bankTransferDate)
            )
        }

        // Uses the due date already stored on the receipt's Croatian entity; otherwise it uses the
        // current moment.
        bankTransferDate = receiptId?.let { id ->
            ecrModel.receiptProvider.get(id)?.croatiaReceiptEntity?.bankTransferDueDate
        } ?: cal.time

        requireView().findViewById<TextInputEditText>(R.id.dateOfPaymentInputField)?.apply {
            setText(dateFormatter.formatShortDate(context, bankTransferDate))
        }

        // The reference number is prefilled from the company config each time the dialog is set
        // up, replacing any earlier text.
        requireView().findViewById<TextInputEditText>(R.id.referenceNumberEditText)?.apply {
            setText(ecrModel.configService.config.company.referenceNumber)
        }




        requireView().findViewById<TextInputEditText>(R.id.dateOfPaymentInputField)?.apply {
            setOnClickListener {
                // The picker opens at the year, month and day captured when configureDatePicker
                // ran.
                DatePickerDialog(
                    hostActivity(), R.style.ECRDesign_datepicker, onDateSetListener,
                    currentYear, currentMonth, currentDay
                ).show()
            }
        }
    }

    /**
     * Checks run in this order and stop at the first failure, showing a snack above the footer:
     * configured IBAN, a non-empty reference, the reference format, the invoice type if visible,
     * the model format, and then the process mark if visible. Only after all of them pass is the
     * entity stored.
     */
    fun saveDateOfPayment() {
        val receiptId = this.receiptId ?: return
        val iban = ecrModel.configService.config.company.iban
        val referenceNumber = requireView().findViewById<TextInputEditText>(R.id.referenceNumberEditText)?.text.toString()
        val modelReferenceNumber = requireView().findViewById<TextInputEditText>(R.id.modelReferenceNumberEditText)?.text.toString()
        // Both spinner inputs are read even when the spinners are hidden and are stored as read.
        val processMark = requireView().findViewById<SearchableSpinner>(R.id.processMarkSpinner).getInput()
        val invoiceType = requireView().findViewById<SearchableSpinner>(R.id.invoiceTypeCodeSpinner).getInput()

        if (iban.isNullOrEmpty()) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(getString(R.string.bank_transfer_iban_missing))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements().show()
            }
            return
        }

        if (referenceNumber.isEmpty()) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(getString(R.string.bank_transfer_reference_missing))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements().show()
            }
            return
        }

        if (!isValidReferenceNumber(referenceNumber)) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(getString(R.string.reference_number_not_valid))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements().show()
            }
            return
        }

        // The invoice type is required only while its spinner is visible, that is, for a business
        // partner with fiscalization 2 active.
        if (requireView().findViewById<SearchableSpinner>(R.id.invoiceTypeCodeSpinner).visibility == View.VISIBLE && invoiceType.isEmpty()) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(getString(R.string.invoice_type_code_not_valid))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements().show()
            }
            return
        }

        // "HR00" and "HR12" pass; "hr00", "HR1" and "HR123" fail.
        val regex = Regex("""^HR\d{2}$""")
        if (!regex.matches(modelReferenceNumber)) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(getString(R.string.reference_model_not_valid))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements().show()
            }
            return
        }

        val context = requireContext()
        // The usage count is recorded once the model passes its check, before the process mark
        // check runs.
        updateMostUsedModelReferences(context, modelReferenceNumber)

        if (requireView().findViewById<SearchableSpinner>(R.id.processMarkSpinner).visibility == View.VISIBLE && processMark.isEmpty()) {
            this.context?.let {
                Snack.build(it, dialog?.window)
                    .setText(getString(R.string.process_mark_missing))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements().show()
            }

            return
        }

        val receipt = ecrModel.receiptProvider.get(receiptId)
        // Reuses the receipt's existing Croatian entity or starts a new one; the fields below are
        // overwritten on either path.
        val croatiaReceiptEntity = receipt?.croatiaReceiptEntity ?: CroatiaReceiptEntity()
        croatiaReceiptEntity.bankTransferDueDate = bankTransferDate
        croatiaReceiptEntity.iban = iban
        croatiaReceiptEntity.receiptReferenceNumber = referenceNumber
        croatiaReceiptEntity.modelReferenceNumber = modelReferenceNumber
        croatiaReceiptEntity.invoiceTypeCode = invoiceType

        croatiaReceiptEntity.processMark = processMark

        // On error only a plain snack appears and the target is not notified; on success the
        // target receives a null error. The dialog is dismissed in both cases.
        ecrModel.receiptProvider.addCroatianReceiptEntityToReceipt(receiptId, croatiaReceiptEntity) { error ->
            if (error != null) {
                this.context?.let {
                    Snack.build(it).setText(getString(R.string.error)).setBackgroundColor(Snack.COLOR_ERROR).show()
                }
            } else {
                if (this.context != null) {
                    val parentFragment = targetFragment as? OnDateBankTransfer
                    parentFragment?.onDateOfPaymentDialogClosed(error, paymentMethod)
                }
            }
            this.dialog?.dismiss()
        }
    }

    /**
     * Returns true only when the receipt exists, fiscalization 2 is active, the company type is
     * DOMESTIC, the client type is BUSINESS and at least one product lacks a classification. Here
     * the client type comes from the receipt itself, not from the partner as in
     * invoiceTypeCodeInitialize.
     */
    private fun shouldValidateProductClassification(receiptId: EntityId?): Boolean {
        val id = receiptId ?: return false
        val receipt = ecrModel.receiptProvider.get(id) ?: return false
        val isDomestic = receipt.companyType == CompanyType.DOMESTIC
        val isBusiness = receipt.clientType == ClientType.BUSINESS
        if (!shouldShowFiscalization2Flag()) {
            return false
        }
        return if (isDomestic && isBusiness) validateProductClassificationMarks() else false
    }

    private fun validateProductClassificationMarks(): Boolean {
        val id = receiptId ?: return false

        // Lines without a journal entry product id, and ids with no product found, are skipped
        // silently.
        val items = ecrModel.receiptLineProvider.find(id)
        val products = items
            .mapNotNull { it.journalEntryItem?.productId }
            .mapNotNull { productId -> ecrModel.productProvider.getProductById(productId) }

        // Null and empty classifications both count as missing.
        val missingClassification = products.filter { it.productClassification.isNullOrEmpty() }

        if (missingClassification.isEmpty()) {
            return false
        }

        showClassificationMissingAlert(missingClassification)
        return true
    }

    /**
     * Fiscalization 2 counts as active when the current year is at least 2026 or the config flag
     * is true. For example, in 2025 with the flag null or false the result is false; in 2026 the
     * flag no longer matters.
     */
    private fun shouldShowFiscalization2Flag(): Boolean {
        val isEnabledInConfig = ecrModel.configService.config.fiscalization.fiscalization2Enabled
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // if fiscalization2Enabled is explicitly set to bypass the date restriction and enable the flag
        val isActiveByDate = currentYear >= FISCALIZATION_2_YEAR
        return isActiveByDate || isEnabledInConfig == true
    }

    /**
     * The alert can't be dismissed by tapping outside it. Cancel only closes it, which leaves the
     * bank-transfer dialog open with nothing saved.
     */
    private fun showClassificationMissingAlert(products: List<ProductCatalogItemEntity>) {
        val context = context ?: return
        AlertDialog.Builder(context, com.torratix.ecr.R.style.ECRAlertDialogs)
            .setTitle(getString(R.string.classification_required_title))
            .setMessage(getString(R.string.product_classification_required_message))
            .setPositiveButton(getString(R.string.button_continue)) { dialog, _ ->
                dialog.dismiss()
                // The classification dialog needs this fragment's context and resources, so it is
                // skipped once the fragment is detached.
                if (this.context == null) return@setPositiveButton
                showClassificationDialog(products) { selectionsMap ->
                    if (selectionsMap != null) {
                        updateClassificationsAndProceed(selectionsMap)
                    } else {
                        showCancelledMessage()
                    }
                }
            }
            .setNegativeButton(getString(R.string.button_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Writes each chosen classification to the product and to every receipt line for that product
     * on the IO dispatcher, ignoring the callbacks. It then returns to the main thread to run
     * saveDateOfPayment, which repeats all field checks but not the classification check. Entries
     * with a null classification are left unchanged.
     */
    fun updateClassificationsAndProceed(selectionsMap: Map<ProductCatalogItemEntity, String?>) {
        val id = receiptId ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            val receiptLines = ecrModel.receiptLineProvider.find(id)

            selectionsMap.forEach { (product, classification) ->
                if (classification != null) {
                    ecrModel.productProvider.updateClassification(product, classification) { _, _ -> }
                    receiptLines.filter { it.journalEntryItem?.productId == product._id }.forEach { line ->
                        ecrModel.receiptLineProvider.updateClassification(line, classification) { _ -> }
                    }
                }
            }

            withContext(Dispatchers.Main) {
                saveDateOfPayment()
            }
        }
    }

    /**
     * Shows the generic error text with the warning colour above the dialog footer.
     */
    fun showCancelledMessage() {
        context?.let { context ->
            Snack.build(context, dialog?.window)
                .setText(getString(R.string.error))
                .setBackgroundColor(Snack.COLOR_WARNING)
                .setAboveDialogFooterElements().show()
        }
    }

    private fun showErrorMessage() {
        context?.let { context ->
            Snack.build(context, dialog?.window)
                .setText(getString(R.string.error))
                .setBackgroundColor(Snack.COLOR_ERROR)
                .setAboveDialogFooterElements().show()
        }
    }

    /**
     * Returns the adapter's selections through onResult on confirm, or null on cancel or when the
     * fragment has no context; confirm stays disabled until the adapter reports that every product
     * has a selection.
     */
    private fun showClassificationDialog(
        products: List<ProductCatalogItemEntity>,
        onResult: (Map<ProductCatalogItemEntity, String?>?) -> Unit
    ) {
        val context = context ?: return onResult(null)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_product_classification_list, null, false)

        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.productsRecyclerView)
        val confirmButton = dialogView.findViewById<MaterialButton>(R.id.confirmProductButton)
        val cancelButton = dialogView.findViewById<MaterialButton>(R.id.cancelProductButton)

        val classifications = resources.getStringArray(R.array.product_classifications).toList()
        val adapter = ProductClassificationAdapter(products, classifications) { allSelected ->
            confirmButton.isEnabled = allSelected
        }
        recyclerView.adapter = adapter
        confirmButton.isEnabled = false

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()

        dialog.setOnShowListener {
            // Clearing these flags lets text fields inside an AlertDialog built with setView bring
            // up the soft keyboard.
            dialog.window?.clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            // Pads the bottom of the content by the keyboard inset so the list and buttons stay
            // above the keyboard.
            ViewCompat.setOnApplyWindowInsetsListener(dialogView) { v, insets ->
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, imeInsets.bottom)
                insets
            }
        }

        // onResult runs before dismiss, so the selections are taken while the adapter still holds
        // them.
        confirmButton.setOnClickListener {
            onResult(adapter.getSelections())
            dialog.dismiss()
        }
        cancelButton.setOnClickListener {
            onResult(null)
            dialog.dismiss()
        }
        dialog.show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The receipt id and date are saved because they live only in fields that a recreated
        // fragment would reset.
        outState.putSerializable(EXTRA_RECEIPT_ID, receiptId)
        outState.putSerializable(EXTRA_DATE_OF_PAYMENT, bankTransferDate)

        // Saves the spinner's current input even when the spinner is hidden, where it is read back
        // as the restored selection.
        outState.putSerializable(EXTRA_PROCESS_MARK, requireView().findViewById<SearchableSpinner>(R.id.processMarkSpinner).getInput())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        (savedInstanceState?.getSerializable(EXTRA_RECEIPT_ID) as? EntityId)?.let {
            receiptId = it
        }

        (savedInstanceState?.getSerializable(EXTRA_DATE_OF_PAYMENT) as? Date)?.let {
            // Overrides the date that configureDatePicker loaded and rewrites the date field to
            // match.
            bankTransferDate = it
            context?.let { context ->
                requireView().findViewById<TextInputEditText>(R.id.dateOfPaymentInputField).setText(dateFormatter.formatShortDate(context, bankTransferDate))
            }
        }

        (savedInstanceState?.getSerializable(EXTRA_PROCESS_MARK) as? String)?.let {
            // Selects the saved process mark in the spinner and keeps a copy in
            // currentSelectedProcessMark.
            requireView().findViewById<SearchableSpinner>(R.id.processMarkSpinner).selectItem(it)
            currentSelectedProcessMark = it
        }
    }
}
