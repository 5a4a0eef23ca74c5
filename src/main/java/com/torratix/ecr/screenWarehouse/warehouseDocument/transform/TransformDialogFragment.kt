/*
 * Runs the dialog that creates or edits a transformation warehouse document, in which source
 * product rows are paired with result rows through a shared transformationId. Rows live in an
 * in-memory list that the add-item dialog feeds through onAddItem and onEditItem and that the
 * table shows, with source rows as its main list and result rows as its second list. Saving first
 * checks the name, the table and the date against the last inventory. A new document then goes to
 * the presenter, while an existing one is updated and each of its rows is added or updated. The
 * stock of each product and its ingredients is adjusted along the way. Closing notifies the target
 * fragment and dismisses.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.transform

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenWarehouse.warehouseDocument.IAddItemToWarehouseDocument
import com.torratix.ecr.screenWarehouse.warehouseDocument.IWarehouseDocumentDialogFragmentDelegate
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentItemsMemoryViewModel
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemAdapter
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

/**
 * A null warehouseDocumentEntity means a new document. An isEditable of false makes the dialog
 * read-only: no add or save buttons, and no table row actions.
 */
open class TransformDialogFragment(private var warehouseDocumentEntity: WarehouseDocumentEntity? = null, private var isEditable: Boolean = true) : BaseDialogFragment(), TransformView.TransformDialog , IAddItemToWarehouseDocument{

    /**
     * Kept across view recreation because the instance is retained. onCreateView builds one only
     * when none is set yet, and setPresenter can replace it.
     */
    private lateinit var presenter: TransformPresenter.TransformDialog
    /**
     * Set once in onViewCreated. It stays null if the edited entity has no id, and then the add
     * button and the row edit action do nothing.
     */
    private var warehouseDocumentId: EntityId? = null
    private var fromQuantity: BigDecimal = BigDecimal.ZERO
    private var toQuantity: BigDecimal = BigDecimal.ZERO

    /**
     * The date and time the document is saved with. The pickers change it, and it is compared with
     * now to decide whether stock is touched and whether rows are flagged editable.
     */
    private var dateOnWarehouseDocument: Date = Date()
    /**
     * Working copy of all rows, both source and result, including stored rows flagged removed.
     * Nothing in it is persisted until the document is saved.
     */
    private var listWarehouseDocumentItems = ArrayList<WarehouseDocumentItemEntity>()
    companion object {
        const val TAG = "TransformDialog"
    }

    override fun isInTrainingMode(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps the presenter, the row list and the chosen date through
        // configuration changes. That is why onViewCreated loads rows only when there is no saved
        // state.
        retainInstance = true
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        setDefaultDialogSizing()

        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }

        return inflater.inflate(R.layout.dialog_transform, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only on a first creation; after recreation the retained fields already hold the id and
        // rows.
        if (savedInstanceState == null) {
            warehouseDocumentId = if (warehouseDocumentEntity != null) {
                warehouseDocumentEntity?._id
            } else {
                // For new WarehouseDocument, we generate the document id to be able to add items in the same session.
                EntityId()
            }

            // Appends to the list rather than replacing it, so this load must run only once per
            // instance.
            listWarehouseDocumentItems.addAll(WarehouseDocumentItemAdapter().findAll(warehouseDocumentId))
            if (listWarehouseDocumentItems.size > 0 && warehouseDocumentId != null) {
                // Seeds the table with source rows only. The updateDataTable call inside
                // setDataTable then resubmits both lists from the full row list.
                richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems).setViewModel(WarehouseDocumentItemsMemoryViewModel(listWarehouseDocumentItems.filter { it.isTransformationSource == true }), this)
            }
        }

        // Runs on every view creation, including after recreation, so the table, listeners and
        // read-only state are rebuilt from the retained fields.
        setDataTable()
        applyIsEditableProperty()
    }

    private fun applyIsEditableProperty() {
        // Only disables fields and hides buttons. The table's own isEditable flag is set in
        // setDataTable.
        if (!isEditable) {
            richView<TextInputEditText>(R.id.warehouseDocumentName)?.isEnabled = false
            richView<TextInputEditText>(R.id.warehouseDocumentDate)?.isEnabled = false
            richView<TextInputEditText>(R.id.warehouseDocumentTime)?.isEnabled = false
            richView<MaterialButton>(R.id.addNewItem)?.visibility = View.GONE
            richView<MaterialButton>(R.id.saveButton)?.visibility = View.GONE
        }
    }

    private fun setDataTable() {
        richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.numberFormatter = numberFormatter
        richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.dateFormatter = dateFormatter
        richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.ecrModel = ecrModel
        richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.type = WarehouseDocumentType.TRANSFORMATION
        richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.isEditable = isEditable

        // Row actions are attached only in editable mode; otherwise rows can be neither opened nor
        // deleted.
        if (isEditable) {
            // If no result row shares the source row's transformationId, the edit dialog gets null
            // as its result item.
            richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.primaryAction = { _, item ->
                warehouseDocumentId?.let {
                    // The row action edits the chosen source row together with its paired result
                    // item.
                    openAddWarehouseDocumentItemDialog(it, item, listWarehouseDocumentItems.firstOrNull { other -> item.transformationId == other.transformationId && other.isTransformationSource == false })
                }
            }

            richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.deleteAction = { _, item ->
                if (item._id == null) {
                    val itemTo = listWarehouseDocumentItems.firstOrNull { item.transformationId == it.transformationId && it.isTransformationSource == false }

                    // newly added item, safe to remove from the list.
                    listWarehouseDocumentItems.remove(item)
                    itemTo?.let {
                        listWarehouseDocumentItems.remove(itemTo)
                    }

                } else {
                    item.removed = true
                    listWarehouseDocumentItems.firstOrNull { item.transformationId == it.transformationId && it.isTransformationSource == false }?.removed = true
                }
                // re-request a new filtered table.
                updateDataTable()
            }
        }

        // The date pickers need a Context. Without one, none of the buttons or date fields get
        // listeners, and the fields are not filled.
        context?.let { configureDialog(it) }
        updateDataTable()
    }

    private fun configureDialog(context: Context) {
        warehouseDocumentEntity?.let {
            richView<TextInputEditText>(R.id.warehouseDocumentName)?.setText(it.warehouseDocumentNumber)
        }

        // Only an existing document switches the title and the save button label to their editing
        // texts.
        if (warehouseDocumentEntity != null) {
            setStringsForEditingDocument()
        }

        richView<MaterialButton>(R.id.saveButton).setOnClickListener {
            saveDocument()
        }

        richView<MaterialButton>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }

        richView<MaterialButton>(R.id.addNewItem).setOnClickListener {
            warehouseDocumentId?.let {
                openAddWarehouseDocumentItemDialog(it, null, null)
            }
        }

        configureDatePicker(context)
    }

    private fun setStringsForEditingDocument(){
        richView<MaterialTextView>(R.id.titleTextView)?.text = context?.getString(R.string.transform_edit_title)
        richView<MaterialButton>(R.id.saveButton)?.text = context?.getString(R.string.button_save)
    }

    /**
     * Passes the document id, the source row and its paired result row (both null for a new entry)
     * and the TRANSFORMATION type as serialized arguments. It sets this fragment, which implements
     * IAddItemToWarehouseDocument, as the target of the item dialog.
     */
    private fun openAddWarehouseDocumentItemDialog(warehouseDocumentId: EntityId, item: WarehouseDocumentItemEntity?, itemTo: WarehouseDocumentItemEntity?) {
        val ft = parentFragmentManager
        val addWarehouseDocumentItemDialogFragment = AddTransformItemDialogFragment()
        val args = Bundle()
        args.putSerializable("warehouseDocumentId", warehouseDocumentId)
        args.putSerializable("warehouseDocumentItemEntity", item)
        args.putSerializable("warehouseDocumentItemEntityTo", itemTo)
        args.putSerializable("warehouseDocumentType", WarehouseDocumentType.TRANSFORMATION)
        addWarehouseDocumentItemDialogFragment.arguments = args
        addWarehouseDocumentItemDialogFragment.setTargetFragment(this, 0)
        addWarehouseDocumentItemDialogFragment.show(ft, "TransformDialogAddTransformItemDialogFragment")
    }

    private fun configureDatePicker(context: Context) {
        // One calendar is shared by both picker listeners. y, m, d, h and mn are read from it
        // here, so the pickers always open at the current date and time, not at the document's.
        val myCalendar = Calendar.getInstance()

        val y = myCalendar.get(Calendar.YEAR)
        val m = myCalendar.get(Calendar.MONTH)
        val d = myCalendar.get(Calendar.DAY_OF_MONTH)
        val h = myCalendar.get(Calendar.HOUR_OF_DAY)
        val mn = myCalendar.get(Calendar.MINUTE)

        // Sets only day, month and year, so the hour and minute already in the shared calendar
        // carry over into the new date.
        val date = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.YEAR, year)

            // updating value
            dateOnWarehouseDocument = myCalendar.time
            richView<TextInputEditText>(R.id.warehouseDocumentDate).setText(dateFormatter.formatShortDate(context, dateOnWarehouseDocument))
        }

        // The calendar is first reset to the document date, so picking 14:30 keeps the chosen day
        // and replaces only the hour and minute.
        val time = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            myCalendar.time = dateOnWarehouseDocument
            myCalendar[Calendar.HOUR_OF_DAY] = hourOfDay
            myCalendar[Calendar.MINUTE] = minute

            // updating value
            dateOnWarehouseDocument = myCalendar.time
            richView<TextInputEditText>(R.id.warehouseDocumentTime).setText(dateFormatter.format(dateOnWarehouseDocument, DateFormats.TIME_SHORT))
        }

        // An existing document without a stored date starts at the current moment, as does every
        // new document.
        warehouseDocumentEntity?.let {
            dateOnWarehouseDocument = it.warehouseDocumentDate ?: myCalendar.time
        } ?: run {
            dateOnWarehouseDocument = myCalendar.time
        }

        richView<TextInputEditText>(R.id.warehouseDocumentDate).setText(dateFormatter.formatShortDate(context, dateOnWarehouseDocument))
        richView<TextInputEditText>(R.id.warehouseDocumentTime).setText(dateFormatter.format(dateOnWarehouseDocument, DateFormats.TIME_SHORT))

        richView<TextInputEditText>(R.id.warehouseDocumentDate).setOnClickListener {
            val datePickerDialog = DatePickerDialog(hostActivity(), R.style.ECRDesign_datepicker, date, y, m, d)
            // an existing document dated in the past cannot be moved to a future date
            if (warehouseDocumentEntity?.warehouseDocumentDate?.before(Date()) == true) {
                datePickerDialog.datePicker.maxDate = Date().time
            }
            datePickerDialog.show()
        }

        richView<TextInputEditText>(R.id.warehouseDocumentTime).setOnClickListener {
            // Passing false selects the 12-hour clock layout.
            TimePickerDialog(hostActivity(), time, h, mn, false).show()
        }
    }

    /**
     * Save is disabled while checking and re-enabled on every path that does not go on to save.
     * The name check and the table check both run, so both errors can show at once. The inventory
     * check is decided before validity is looked at.
     */
    override fun saveDocument() {
        richView<MaterialButton>(R.id.saveButton).isEnabled = false

        // A name made only of spaces or line breaks counts as empty.
        var valid = if ("${richView<TextInputEditText>(R.id.warehouseDocumentName).text}".trim().replace("\n", "").isEmpty()) {
            richView<TextInputLayout>(R.id.warehouseDocumentNameInputLayout).error = getString(R.string.error_field_empty)
            false
        } else {
            richView<TextInputLayout>(R.id.warehouseDocumentNameInputLayout).error = null
            true
        }
        richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.let {
            // An adapter holding no source rows counts as an empty document.
            if (it.adapter?.itemCount == 0) {
                context?.let { context ->
                    val snack = Snack.build(context, dialog?.window)
                    val message = context.getString(R.string.transformation_empty_datatable_msg)
                    snack.setText(message).setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements().show()
                }
                valid = false
            }
        }

        val lastInventoryDate = ecrModel.warehouseDocumentProvider.getLastInventoryDate()
        // A date before the last inventory blocks saving with a warning, even when everything else
        // is valid. A date equal to the last inventory date passes.
        if (lastInventoryDate != null && dateOnWarehouseDocument.before(lastInventoryDate)) {
            context?.let { context ->
                val snack = Snack.build(context, dialog?.window)
                val message = context.getString(R.string.document_before_last_inventory_warning)
                snack.setText(message)
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .setAboveDialogFooterElements().show()
            }
            richView<MaterialButton>(R.id.saveButton).isEnabled = true
        } else {
            if (valid) {
                // A new document goes to the presenter with the id generated in onViewCreated, so
                // the rows already in the list keep pointing at it.
                if (warehouseDocumentEntity == null) {
                    presenter.createWarehouseDocument(warehouseDocumentId, ecrModel)
                } else {
                    updateWarehouseDocument(true)
                }
            } else {
                richView<MaterialButton>(R.id.saveButton).isEnabled = true
            }
        }
    }

    override fun getWarehouseDocumentName(): String {
        // Returns the text untrimmed; only saveDocument trims it for its emptiness check.
        return "${richView<TextInputEditText>(R.id.warehouseDocumentName)?.text}"
    }

    override fun getDocumentDate(): Date {
        return dateOnWarehouseDocument
    }

    override fun showSnackMessage(message: String, color: Int) {
        context?.let {
            Snack.build(it, dialog?.window).setText(message).setBackgroundColor(color)
                .setAboveDialogFooterElements().show()
        }
    }

    override fun setPresenter(presenter: TransformPresenter.TransformDialog) {
        this.presenter = presenter
    }

    override fun createPresenter(): TransformPresenter.TransformDialog {
        // The presenter gets this fragment as its view.
        return TransformPresenterImpl.TransformDialog(this)
    }

    /**
     * Stores every row of a new document, negating source quantities: a source row of 3 is stored
     * as -3 and its result row of 2 as 2. showClosingDialog runs once the loop has issued every
     * add.
     */
    override fun addItemsToWarehouseDocument() {
        for(item in listWarehouseDocumentItems) {
            // A document dated before now gets its rows flagged editable; a future-dated one does
            // not.
            val isEditable: Boolean = dateOnWarehouseDocument.before(Date())

            ecrModel.warehouseDocumentItemProvider
                .add(
                    item,
                    warehouseDocumentId,
                item.productId,
                item.productName,
                null,
                null,
                null,
                item.measuringUnitId,
                item.measuringUnitName,
                if (item.isTransformationSource == true) {
                    item.quantity?.negate()
                } else {
                    item.quantity
                },
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                item.inputVatPercentageRate,
                item.inputVatAmount,
                null,
                isEditable,
                item.ingredients,
                item.isTransformationSource,
                item.transformationId,
                ) { it, error ->
                if (error == null) {
                    // Stock changes only follow a successful add.
                    addStockAmount(it)
                } else {
                    // On Error
                    val mainHandler = MainThreadExecutor()
                    // The snack is posted through MainThreadExecutor so that it is shown on the
                    // main thread, whatever thread the callback runs on.
                    mainHandler.execute {
                        context?.let { context ->
                            val snack: Snack = Snack.build(context, dialog?.window)
                            snack.setText("${error.message}").setBackgroundColor(Snack.COLOR_ERROR)
                                .setAboveDialogFooterElements().show()
                        }
                    }
                }
            }
        }
        showClosingDialog()
    }

    override fun provideContext(): Context? {
        return context
    }

    /**
     * Applies a stored row to stock. A future-dated document changes no stock and dismisses the
     * dialog instead. Otherwise the product's stock moves by the row's quantity, and each
     * ingredient's stock moves by minus that quantity times the ingredient's amount.
     */
    private fun addStockAmount(item: WarehouseDocumentItemEntity?) {
        if (dateOnWarehouseDocument > DateUtils.now()) {
            dismiss()
        } else {
            item?.let {
                item.productId?.let { id ->
                    ecrModel.stockProvider.updateStockAmount(
                        id,
                        item.quantity
                    ) { _, error ->
                        // On Error
                        if (error != null) {
                            val mainHandler = MainThreadExecutor()
                            mainHandler.execute {
                                context?.let { context ->
                                    val snack: Snack = Snack.build(context, dialog?.window)
                                    snack.setText("${error.message}")
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .setAboveDialogFooterElements().show()
                                }
                            }
                        }
                    }
                    // Ingredient updates are issued right after the product update and do not wait
                    // for its result. Their failures are only logged.
                    if (!item.ingredients.isNullOrEmpty()) {
                        item.ingredients?.let { ingredients ->
                            for (ingredient in ingredients) {
                                // Example: a quantity of 2 with an ingredient amount of 0.5 lowers
                                // that ingredient's stock by 1.
                                ecrModel.stockProvider.updateStockAmount(
                                    ingredient.key,
                                    item.quantity?.negate()?.multiply(ingredient.value)
                                ) { _, error ->
                                    if (error != null) {
                                        Log.e(TAG, "updateStock failed! $error")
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
     * With the check on, a last inventory later than the document's stored date stops the update
     * and shows a warning, and confirming the warning calls this again with the check off. The
     * stored date is used here, while saveDocument already compared the newly picked date.
     */
    private fun updateWarehouseDocument(needToCheckForTheInventory: Boolean) {
        if (needToCheckForTheInventory) {
            val lastInventoryDate = ecrModel.warehouseDocumentProvider.getLastInventoryDate()
            lastInventoryDate?.let {
                // A null stored date goes straight to Date.after, so the comparison depends on how
                // after treats a null argument.
                if (it.after(warehouseDocumentEntity?.warehouseDocumentDate)) {
                    showInventoryWarningDialog()
                    richView<MaterialButton>(R.id.saveButton).isEnabled = true
                    return
                }
            }
        }

        val warehouseDocumentName = "${richView<TextInputEditText>(R.id.warehouseDocumentName)?.text}"

        warehouseDocumentEntity?.let {
            // Saves the name, the picked date and the current user's id. Rows are processed only
            // after this update succeeds.
            ecrModel.warehouseDocumentProvider
                .update(
                    it, warehouseDocumentName,
                    warehouseDocumentDate = dateOnWarehouseDocument,
                    userId = ecrModel.userService.currentUser?._id
                ) { _, error ->
                    if (error != null) {
                        // On Error
                        context?.let { context ->
                            val snack: Snack = Snack.build(context, dialog?.window)
                            snack.setText("${error.message}").setBackgroundColor(Snack.COLOR_ERROR)
                                .setAboveDialogFooterElements().show()
                        }
                    } else {
                        // Called only after the document update succeeds, so on an error the
                        // dialog stays open.
                        updateItemsToWarehouseDocument()
                    }
                }
        }
    }

    private fun showInventoryWarningDialog() {
        context?.let { context ->
            val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.ECRAlertDialogs)

            // The dialog is not cancelable, so the user must choose. Cancel leaves this dialog
            // open with save already re-enabled.
            builder.setTitle(context.getString(R.string.inventory_dialog_warning_title))
                .setMessage(context.getString(R.string.inventory_dialog_warning_msg))
                .setCancelable(false)
                .setPositiveButton(context.getString(android.R.string.ok)
                ) { _: DialogInterface?, _: Int -> updateWarehouseDocument(false) }
                .setNegativeButton(context.getString(android.R.string.cancel)
                ) { _: DialogInterface?, _: Int -> }.setIcon(resources.getDrawable(R.drawable.ic_warning, null))
            val alertDialog: AlertDialog = builder.create()
            alertDialog.show()
        }
    }

    /**
     * Stores a row added while editing an existing document. Source quantities are negated as in
     * addItemsToWarehouseDocument, but no ingredients are passed.
     */
    private fun addSingleItemToWarehouseDocument(item: WarehouseDocumentItemEntity) {
        val isEditable: Boolean = dateOnWarehouseDocument.before(Date())

        ecrModel.warehouseDocumentItemProvider
            .add(
                item,
                warehouseDocumentId,
                item.productId,
                item.productName,
                null,
                null,
                null,
                item.measuringUnitId,
                item.measuringUnitName,
                if (item.isTransformationSource == true) item.quantity?.negate() else item.quantity,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                item.inputVatPercentageRate,
                item.inputVatAmount,
                null,
                isEditable,
                null,
                item.isTransformationSource,
                item.transformationId,
            ) { it, error ->
            if (error != null) {
                // On Error
                context?.let { context ->
                    val snack: Snack = Snack.build(context, dialog?.window)
                    snack.setText("${error.message}").setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements().show()
                }
            } else {
                // On success the row goes through the same stock path as rows of a new document.
                addStockAmount(it)
            }
        }
    }

    /**
     * Looks up a prior quantity for a row by loading every row of its document and taking the
     * quantity of the last row with the same productId whose updated flag is true. It returns zero
     * when the row or its document id is null, when the document has no rows, or when no row
     * matches.
     */
    private fun findOldWarehouseDocumentItemQuantity(warehouseDocumentItemEntity: WarehouseDocumentItemEntity?): BigDecimal? {
        val items: MutableList<WarehouseDocumentItemEntity>? =
            if (warehouseDocumentItemEntity != null && warehouseDocumentItemEntity.warehouseDocumentId != null) {
                warehouseDocumentItemEntity.warehouseDocumentId?.let {
                    ecrModel.warehouseDocumentItemProvider
                        .find(
                            it
                        )?.toMutableList()
                }
            } else {
                null
            }

        // Stays zero unless a matching updated row is found; a later match overwrites an earlier
        // one.
        var old = BigDecimal.ZERO
        // no document item exists currently
        if (items.isNullOrEmpty()) {
            return old
        } else {
            items.let {
                for (item: WarehouseDocumentItemEntity in it) {
                    // The non-null assertion holds because the list is loaded only for a non-null
                    // row, and a null or empty list returns before this loop.
                    if (warehouseDocumentItemEntity!!.productId != item.productId) {
                        continue
                    } else if (item.updated == true) {
                        old = item.quantity
                    }
                }
            }
        }
        return old
    }

    /**
     * Runs after an existing document has been updated. Unsaved rows are added, stored rows are
     * updated with their removed flag and an old quantity for the stock correction, and the dialog
     * closes once every call has been issued.
     */
    private fun updateItemsToWarehouseDocument() {
        if (listWarehouseDocumentItems.size == 0) {
            // no items to update
        } else {
            for (item in listWarehouseDocumentItems) {
                if (item._id == null) {
                    // new item, safe to add
                    addSingleItemToWarehouseDocument(item)
                } else {
                    // existing item, update the quantity before replacing the values.
                    val oldItemQuantity: BigDecimal? = findOldWarehouseDocumentItemQuantity(item)
                    // The same editable rule as for new rows: the row is editable only when the
                    // document date is before now.
                    val isEditable: Boolean = dateOnWarehouseDocument.before(Date())
                    // Source quantities are forced non-positive, so 5 is sent as -5 and -5 stays
                    // -5. A row that already holds a negative quantity is therefore not flipped
                    // back.
                    ecrModel.warehouseDocumentItemProvider
                        .update(
                            item,
                            item.productId,
                            item.productName,
                            null,
                            null,
                            null,
                            null,
                            null,
                            if (item.isTransformationSource == true) {
                                (item.quantity ?: BigDecimal.ZERO).let { if (it > BigDecimal.ZERO) it.negate() else it }
                            } else {
                                item.quantity
                            },
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            item.inputVatPercentageRate,
                            item.inputVatAmount,
                            null,
                            item.removed,
                            isEditable,
                            null,
                            null,
                            null
                        ) { it, error ->
                        if (error != null) {
                            // On Error
                            context?.let { context ->
                                val snack: Snack = Snack.build(context, dialog?.window)
                                snack.setText("${error.message}")
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .setAboveDialogFooterElements().show()
                            }
                        } else {
                            // The old quantity was looked up before the update, so the stock
                            // provider can use both the old and the new value.
                            editStockAmount(it, oldItemQuantity)
                        }
                    }
                }
            }
        }
        showClosingDialog()
    }

    /**
     * Applies an updated row to stock. Future-dated documents dismiss without stock changes, and
     * removed rows are reversed through deleteStockAmount. Other rows pass the old and new product
     * quantity to the stock provider, with the source quantity kept non-positive. Each ingredient
     * gets the old quantity times its amount and minus the new quantity times its amount.
     */
    private fun editStockAmount(
        warehouseDocumentItemEntity: WarehouseDocumentItemEntity?,
        oldItemQuantity: BigDecimal?
    ) {
        if (dateOnWarehouseDocument > DateUtils.now()) {
            dismiss()
        } else {
            warehouseDocumentItemEntity?.let {
                it.productId?.let { id ->
                    if (it.removed == true) {
                        deleteStockAmount(it)
                    } else {
                        ecrModel.stockProvider.editStockAmount(
                            id,
                            oldItemQuantity,
                            if (it.isTransformationSource == true) it.quantity?.let { q -> if (q > BigDecimal.ZERO) q.negate() else q } else it.quantity
                        ) { _, error ->
                            if (error != null) {
                                val mainHandler = MainThreadExecutor()
                                mainHandler.execute {
                                    if (context != null) {
                                        val message = getString(R.string.saved)

                                        val target = targetFragment as? IWarehouseDocumentDialogFragmentDelegate

                                        target?.onDialogClosed(this@TransformDialogFragment, true, message)
                                    }
                                    dismiss()
                                }
                            }
                        }
                        // As in addStockAmount, ingredient edits are issued without waiting for
                        // the product edit, and their failures are only logged.
                        if (!it.ingredients.isNullOrEmpty()) {
                            it.ingredients?.let { ingredients ->
                                for (ingredient in ingredients) {
                                    ecrModel.stockProvider.editStockAmount(
                                        ingredient.key,
                                        oldItemQuantity?.multiply(ingredient.value),
                                        it.quantity?.negate()?.multiply(ingredient.value)
                                    ) { _, error ->
                                        if (error != null) {
                                            Log.e(TAG, "updateStock failed! $error")
                                        }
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
     * Reverses a removed row. The product's stock moves by minus the row quantity, and each
     * ingredient's stock by plus the quantity times its amount, the opposite of addStockAmount.
     * Future-dated documents are left untouched and, unlike the other stock paths, this does not
     * dismiss.
     */
    private fun deleteStockAmount(warehouseDocumentItemEntity: WarehouseDocumentItemEntity) {
        if (dateOnWarehouseDocument > DateUtils.now()) {
            // Don't update stock for documents that are future dated.
        } else {
            warehouseDocumentItemEntity.productId?.let { productId ->
                ecrModel.stockProvider.updateStockAmount(
                    productId,
                    warehouseDocumentItemEntity.quantity?.negate()
                ) { _, error ->
                    if (error != null) {
                        // On Error
                        val mainHandler = MainThreadExecutor()
                        mainHandler.execute {
                            context?.let { context ->
                                val snack: Snack = Snack.build(context, dialog?.window)
                                snack.setText("${error.message}")
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .setAboveDialogFooterElements().show()
                            }
                        }
                    }
                }
                if (!warehouseDocumentItemEntity.ingredients.isNullOrEmpty()) {
                    warehouseDocumentItemEntity.ingredients?.let { ingredients ->
                        for (ingredient in ingredients) {
                            // Example: a removed row of 2 with an ingredient amount of 0.5 gives
                            // that ingredient 1 back.
                            ecrModel.stockProvider.updateStockAmount(
                                ingredient.key,
                                warehouseDocumentItemEntity.quantity?.multiply(ingredient.value)
                            ) { _, error ->
                                if (error != null) {
                                    Log.e(TAG, "updateStock failed! $error")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showClosingDialog() {
        // The work is posted to the main thread.
        MainThreadExecutor().execute {
            // The target is told only while the fragment still has a context; dismiss runs either
            // way.
            if (context != null) {
                val message = getString(R.string.saved)

                // A target that is not an IWarehouseDocumentDialogFragmentDelegate gets no
                // notification.
                val target = targetFragment as? IWarehouseDocumentDialogFragmentDelegate

                target?.onDialogClosed(this@TransformDialogFragment, true, message)
            }
            dismiss()
        }
    }

    override fun onAddItem(item: WarehouseDocumentItemEntity?) {
        // Entries match on product name, id, VAT rate, role and transformation id and ignore removed rows; a match merges
        // quantities instead of adding a second row.
        val foundItem = listWarehouseDocumentItems.firstOrNull { areItemsTheSame(it, item) }

        // A new row is tied to this document's id before it joins the list.
        if (foundItem == null) {
            if (item != null) {
                item.warehouseDocumentId = warehouseDocumentId
                listWarehouseDocumentItems.add(item)
            }
        } else {
            // Merging adds the quantities, so 2 added to an existing 3 gives 5. If the existing
            // quantity is null, it stays null.
            foundItem.quantity = foundItem.quantity?.add(item?.quantity)
        }

        updateDataTable()
    }

    /**
     * Removed rows never match, so re-adding a deleted product creates a fresh row.
     */
    private fun areItemsTheSame(existingItem: WarehouseDocumentItemEntity, itemToAdd: WarehouseDocumentItemEntity?): Boolean {
        return (existingItem.productName == itemToAdd?.productName
                && existingItem.productId == itemToAdd?.productId
                && existingItem.inputVatPercentageRate == itemToAdd?.inputVatPercentageRate
                && existingItem.isTransformationSource == itemToAdd?.isTransformationSource
                && existingItem.transformationId == itemToAdd?.transformationId
                && existingItem.removed != true)
    }

    override fun onEditItem(item: WarehouseDocumentItemEntity?) {
        // Rebuilds the table from the list; the passed item itself is not read here.
        updateDataTable()
        richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.adapter?.notifyDataSetChanged()
    }

    private fun updateDataTable() {
        if (listWarehouseDocumentItems.size > 0) {
            // Non-removed result rows become the table's second list and non-removed source rows
            // the adapter's list. Removed rows vanish from view but stay in the list for saving.
            richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.setSecondItems(listWarehouseDocumentItems.filter { it.removed != true && it.isTransformationSource == false })
            richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.adapter?.submitAnyList(listWarehouseDocumentItems.filter { it.removed != true && it.isTransformationSource == true })
            richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.adapter?.notifyDataSetChanged()
        } else {
            // An empty list clears the adapter but leaves the second list as it was.
            richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.adapter?.submitAnyList(emptyList())
            richView<TransformDocumentItemDataTable>(R.id.dataTableWarehouseDocumentItems)?.adapter?.notifyDataSetChanged()
        }
    }

    /** The view with the given id inside this dialog's content view. */
    private fun <T : View> richView(id: Int): T = requireView().findViewById(id)

}
