/*
 * Runs a dialog that creates, edits or previews a write-off warehouse document, made of a name or
 * ordinal number, a write-off type, a date and time, and a table of product lines. Lines are
 * collected in memory in listWarehouseDocumentItems and are written only when the user saves.
 * saveDocument validates the form, then either hands a new document to the presenter's
 * createWarehouseDocument or updates the existing document header and then its lines. Each stored
 * line gets its quantity negated, and for documents dated now or earlier the product and
 * ingredient stock is changed after the line is stored. Each finished save tells the target
 * fragment through IWarehouseDocumentDialogFragmentDelegate and then dismisses the dialog.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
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
import com.torratix.ecr.screenWarehouse.warehouseDocument.AddWarehouseItemDialogFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.IAddItemToWarehouseDocument
import com.torratix.ecr.screenWarehouse.warehouseDocument.IWarehouseDocumentDialogFragmentDelegate
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentItemsMemoryViewModel
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.entity.warehousedocument.TypeOfWriteOfGoods
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemAdapter
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.torratix.ecrmodel.user.StockError
import kotlinx.android.synthetic.main.dialog_write_off_goods.*
import org.bson.Document
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

/**
 * A null warehouseDocumentEntity puts the dialog in create mode with a freshly generated document
 * id, and a non-null one edits that document. isEditable set to false turns the dialog into a
 * read-only preview in which input is disabled and the add and save buttons are hidden. The
 * fragment is both the view its presenter works with and the receiver of added items through
 * IAddItemToWarehouseDocument.
 */
open class WriteOffGoodsDialogFragment(
    private var warehouseDocumentEntity: WarehouseDocumentEntity? = null,
    private var isEditable: Boolean = true
) : BaseDialogFragment(), WriteOffGoodsView.WriteOffDialog,
    IAddItemToWarehouseDocument {

    /**
     * Bundle keys that onSaveInstanceState writes and onViewStateRestored reads back; the same key
     * must be used on both sides.
     */
    companion object {
        const val TAG = "WriteOffGoodsDialog"
        const val EXTRA_WRITE_OFF_RECEIPT = "com.torratix.ecr.extra.EXTRA_INCOMING_RECEIPT"
        const val EXTRA_WRITE_OFF_RECEIPT_ID =
            "com.torratix.ecr.extra.EXTRA_INCOMING_RECEIPT_ID"
        const val EXTRA_LIST_OF_ITEMS = "com.torratix.ecr.extra.EXTRA_LIST_OF_ITEMS"
        const val EXTRA_WRITE_OFF_RECEIPT_TYPE = "com.torratix.ecr.extra.EXTRA_INCOMING_RECEIPT_TYPE"
        const val EXTRA_WRITE_OFF_RECEIPT_DATE = "com.torratix.ecr.extra.EXTRA_INCOMING_RECEIPT_DATE"
        const val EXTRA_IS_EDITABLE = "com.torratix.ecr.extra.EXTRA_IS_EDITABLE"
    }

    /**
     * Set either by setPresenter or lazily in onCreateView from createPresenter. onViewCreated,
     * saveDocument and getOrdinalNumberForUpdate throw UninitializedPropertyAccessException if it
     * is still null when they run.
     */
    private var presenter: WriteOffGoodsPresenter.WriteOffDialog? = null
    /**
     * The id that lines are attached to: the edited document's id, or, for a new document, an
     * EntityId generated in onViewCreated so that lines can reference it before the document
     * itself is created.
     */
    private var warehouseDocumentId: EntityId? = null
    private var writeOffGoodsType: TypeOfWriteOfGoods? = null
    /**
     * Holds the document's date and time. The pickers write it, getDocumentDate exposes it, and
     * every save path compares it with now to set the updated flag and to decide whether stock
     * changes.
     */
    private var dateOnWarehouseDocument: Date = Date()
    /**
     * Working copy of the document's lines, including stored lines flagged removed. The table
     * shows only the non-removed ones, but the update pass still needs the flagged lines to send
     * removed = true.
     */
    private var listWarehouseDocumentItems: ArrayList<WarehouseDocumentItemEntity> =
        arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        // Created here so that onViewCreated, which runs next, already has a presenter, unless
        // setPresenter supplied one earlier.
        if (presenter == null) presenter = createPresenter()
        return inflater.inflate(R.layout.dialog_write_off_goods, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On a fresh start the id and the lines are set up here; after recreation
        // onViewStateRestored restores them from the bundle instead.
        if (savedInstanceState == null) {
            // An edited document keeps its own id. A new document gets a new EntityId, so the
            // findAll call below looks up lines for that new id.
            warehouseDocumentId = if (warehouseDocumentEntity != null)
                warehouseDocumentEntity?._id
            else EntityId()
            // Loads the document's existing lines into the working list that later saves iterate.
            listWarehouseDocumentItems.addAll(
                WarehouseDocumentItemAdapter().findAll(warehouseDocumentId)
            )
            // The table's view model wraps the same list object that the save methods read.
            if (warehouseDocumentId != null)
                dataTableWarehouseDocumentItems.setViewModel(
                    WarehouseDocumentItemsMemoryViewModel(listWarehouseDocumentItems),
                    this
                )
        }

        // Fails fast with UninitializedPropertyAccessException when no presenter exists at this
        // point.
        presenter?.let { thisPresenter ->
            // set Ordinal number
            if (thisPresenter.useCroOrdinalNumber() && warehouseDocumentEntity == null) {
                // Only a new document gets an ordinal number set; editing keeps the stored name.
                thisPresenter.setOrdinalNumber()
            }
        } ?: throw UninitializedPropertyAccessException("presenter")


        // The spinner list must be filled before setDataTable runs configureDialog, which selects
        // the edited document's type; in the reverse order the default first type would overwrite
        // that selection. applyIsEditableProperty comes last, so it disables views whose values
        // and listeners are already set.
        initializeReceiptTypePicker()
        setDataTable()
        applyIsEditableProperty()
    }

    // disable elements for preview mode
    private fun applyIsEditableProperty() {
        // Only input fields and the add and save buttons are affected; cancel stays usable, so a
        // preview can still be closed.
        if (!isEditable) {
            warehouseDocumentName?.isEnabled = false
            writeOffGoodsSpinner?.isEnabled = false
            warehouseDocumentDate?.isEnabled = false
            warehouseDocumentTime?.isEnabled = false
            addNewItem?.visibility = View.GONE
            saveButton?.visibility = View.GONE
        }
    }

    private fun setDataTable() {
        // set formatter, adapter, etc.
        dataTableWarehouseDocumentItems?.numberFormatter = numberFormatter
        dataTableWarehouseDocumentItems?.dateFormatter = dateFormatter
        dataTableWarehouseDocumentItems?.ecrModel = ecrModel
        dataTableWarehouseDocumentItems?.type = WarehouseDocumentType.WRITE_OFF_GOODS
        dataTableWarehouseDocumentItems?.isEditable = isEditable

        // on primary action --- on edit document item
        if (isEditable) {
            // Tapping a line reopens the item editor only while the line's stored selling and cost
            // prices both equal the product's current price and buying price. If either price has
            // changed since the line was entered, an error snack blocks the edit. If the product
            // is not found, both current prices are null, so only a line whose stored prices are
            // also null can be edited.
            dataTableWarehouseDocumentItems?.primaryAction = { _, entity ->
                warehouseDocumentId?.let {
                    val product = entity.productId?.let { productId -> ecrModel.productProvider.getProductById(productId) }
                    val thePrice = product?.price
                    val theBuyingPrice = product?.buyingPrice

                    if (entity.grossSellingPrice == thePrice && entity.grossCostPrice == theBuyingPrice) {
                        openAddWarehouseDocumentItemDialog(it, entity)
                    } else {
                        // Without a context no message is shown and the tap does nothing.
                        context?.let { context ->
                            val snack = Snack.build(context, dialog?.window)
                            snack.setText(
                                context.getString(
                                    R.string.write_off_price_changed_msg
                                )
                            )
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setAboveDialogFooterElements().show()
                        }
                    }
                }
            }
            // on delete action
            dataTableWarehouseDocumentItems?.deleteAction = { _, entity ->
                if (entity._id == null) {
                    // A line that was never stored has no _id and is simply dropped. A stored line
                    // is only flagged removed, so updateItemsToWarehouseDocument can send removed
                    // = true and editStockAmount can route it to deleteStockAmount.
                    listWarehouseDocumentItems.remove(entity)
                } else
                    entity.removed = true

                updateDataTable()
            }
        }
        // Without a context the buttons and pickers get no listeners and the document values are
        // not filled in.
        context?.let { configureDialog(it) }
        updateDataTable()
    }

    private fun configureDialog(context: Context) {
        // Fills in the name and type of the document being edited. This runs after
        // initializeReceiptTypePicker, so this selection replaces the default.
        warehouseDocumentEntity?.let { itWarehouseDocument ->
            warehouseDocumentName.setText(itWarehouseDocument.warehouseDocumentNumber)
            writeOffGoodsSpinner?.selectItem(itWarehouseDocument.writeOffGoodsType)
        }

        if (warehouseDocumentEntity != null)
            setStringsForEditingDocument()

        // saveDocument disables this button itself and re-enables it on each path that stops the
        // save.
        saveButton.setOnClickListener {
            saveDocument()
        }

        cancelButton.setOnClickListener {
            dismiss()
        }

        // Lines are added only when a document id exists; the editor opens with no item, which
        // means a new line.
        addNewItem.setOnClickListener {
            warehouseDocumentId?.let { it ->
                openAddWarehouseDocumentItemDialog(it, null)
            }
        }

        configureDatePicker(context)
    }

    private fun setStringsForEditingDocument() {
        // Switches the title and button texts to the editing wording; also used after state
        // restore.
        titleTextView?.text = context?.getString(R.string.write_off_receipt_edit_title)
        saveButton?.text = context?.getString(R.string.button_save)
    }

    /**
     * The spinner offers every TypeOfWriteOfGoods value in declaration order and defaults to the
     * first one. configureDialog later replaces this default for an edited document.
     */
    private fun initializeReceiptTypePicker() {
        // get list of write-off types and select the first one
        val listReceiptsType =
            TypeOfWriteOfGoods.values().toMutableList() as ArrayList<TypeOfWriteOfGoods>

        writeOffGoodsSpinner?.let {
            it.setList(listReceiptsType)
            it.selectItem(listReceiptsType[0])
        }
    }

    /**
     * A null item opens the editor to create a line, and a non-null item opens it to edit that
     * line. The document type tells the editor that it works on a write-off.
     */
    private fun openAddWarehouseDocumentItemDialog(warehouseDocumentId: EntityId,
                                                   warehouseDocumentItemEntity: WarehouseDocumentItemEntity?) {
        val fragmentManager = parentFragmentManager
        val dialog = AddWarehouseItemDialogFragment()
        val bundle = Bundle()
        bundle.putSerializable("warehouseDocumentId", warehouseDocumentId)
        bundle.putSerializable("warehouseDocumentItemEntity", warehouseDocumentItemEntity)
        bundle.putSerializable("warehouseDocumentType", WarehouseDocumentType.WRITE_OFF_GOODS)
        dialog.apply {
            arguments = bundle
            // Makes this dialog the item dialog's target fragment, which is how the item dialog
            // can reach this fragment.
            setTargetFragment(this@WriteOffGoodsDialogFragment, 0)
            show(fragmentManager, "WriteOffGoodsDialogAddWarehouseItemDialogFragment")
        }
    }

    /**
     * Wires the date and time fields. Both display dateOnWarehouseDocument, and each picker writes
     * its part back into it through the shared mCalendar.
     */
    private fun configureDatePicker(context: Context) {
        // set calendar, time and date formats
        val mCalendar = Calendar.getInstance()
        // Read once here, so the pickers always open at the moment the dialog was configured, not
        // at the document's current value.
        val year = mCalendar.get(Calendar.YEAR)
        val month = mCalendar.get(Calendar.MONTH)
        val day = mCalendar.get(Calendar.DAY_OF_MONTH)
        val hour = mCalendar.get(Calendar.HOUR_OF_DAY)
        val minute = mCalendar.get(Calendar.MINUTE)

        val myDateListener =
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                mCalendar.set(Calendar.DAY_OF_MONTH, day)
                mCalendar.set(Calendar.MONTH, month)
                mCalendar.set(Calendar.YEAR, year)
                dateOnWarehouseDocument = mCalendar.time

                warehouseDocumentDate.setText(
                    dateFormatter.formatShortDate(
                        context,
                        dateOnWarehouseDocument
                    )
                )
            }

        val myTimeListener =
            TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                mCalendar.time = dateOnWarehouseDocument
                mCalendar.set(Calendar.HOUR_OF_DAY, hour)
                mCalendar.set(Calendar.MINUTE, minute)
                dateOnWarehouseDocument = mCalendar.time

                warehouseDocumentTime.setText(
                    dateFormatter.format(
                        dateOnWarehouseDocument,
                        DateFormats.TIME_SHORT
                    )
                )
            }
        // Editing starts from the stored document date, and a new document starts from now.
        dateOnWarehouseDocument = warehouseDocumentEntity?.warehouseDocumentDate
            ?: mCalendar.time

        warehouseDocumentDate.setText(
            dateFormatter.formatShortDate(
                context,
                dateOnWarehouseDocument
            )
        )
        warehouseDocumentTime.setText(
            dateFormatter.format(
                dateOnWarehouseDocument,
                DateFormats.TIME_SHORT
            )
        )
        warehouseDocumentDate.setOnClickListener {
            val dialog = DatePickerDialog(
                hostActivity(),
                R.style.ECRDesign_datepicker,
                myDateListener,
                year,
                month,
                day
            )
            // Future days are blocked only when the edited document is already dated in the past;
            // in every other case the picker has no upper limit.
            if (warehouseDocumentEntity?.warehouseDocumentDate?.before(Date()) == true) {
                dialog.datePicker.maxDate = Date().time
            }
            dialog.show()
        }

        warehouseDocumentTime.setOnClickListener {
            // The false argument requests a 12-hour clock instead of a 24-hour one.
            TimePickerDialog(
                hostActivity(),
                myTimeListener,
                hour, minute,
                false
            ).show()
        }
    }

    /**
     * Validates the form and starts saving; subclasses can override it. The button is disabled
     * first to block a second tap while the save runs, and every branch that does not go on turns
     * it back on.
     */
    protected open fun saveDocument() {
        var isFormValid = true
        saveButton.isEnabled = false
        // Trimmed and stripped of line breaks for the empty check only. getWarehouseDocumentName
        // and updateWarehouseDocument read the field text again without this cleanup.
        val name = warehouseDocumentName.text.toString().trim().replace("\n", "")

        if (name.isEmpty()) {
            warehouseDocumentNameInputLayout.error = getString(R.string.error_field_empty)
            isFormValid = false
        } else {
            warehouseDocumentNameInputLayout.error = null
        }

        //prevent from saving empty list
        val dataTableAdapter = dataTableWarehouseDocumentItems?.adapter
        // An empty table blocks the save. A null adapter does not, because null == 0 is false.
        if (dataTableAdapter?.itemCount == 0) {
            isFormValid = false
            context?.let {
                val snack = Snack.build(it, dialog?.window)
                snack.setText(
                    it.getString(
                        R.string.incoming_receipt_empty_datatable_msg
                    )
                )
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements().show()
            }
        }

        // If choosed date is older than last inventory date
        val lastInventoryDate = ecrModel.warehouseDocumentProvider.lastInventoryDate
        // A picked date before the last inventory stops the save with a warning, even when the
        // form is otherwise valid. A name error set above still stays visible.
        if (lastInventoryDate != null && dateOnWarehouseDocument.before(lastInventoryDate)) {
            context?.let {
                val snack = Snack.build(it, dialog?.window)
                snack.setText(it.getString(R.string.document_before_last_inventory_warning))
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .setAboveDialogFooterElements().show()
            }
            // Re-enabled so the user can change the date and try again.
            saveButton.isEnabled = true
        } else {
            if (isFormValid) {
                // A new document is created by the presenter with the pre-generated id; an
                // existing one is updated here.
                if (warehouseDocumentEntity == null) {
                    presenter?.let { thisPresenter ->
                        thisPresenter.createWarehouseDocument(warehouseDocumentId, ecrModel)
                    } ?: throw UninitializedPropertyAccessException("presenter")
                } else {
                    // updateWarehouseDocument(true) compares the inventory date with the
                    // document's stored date, while the check above used the picked date.
                    updateWarehouseDocument(true) // check inventory for this case only
                }
            } else saveButton.isEnabled = true
        }
    }

    /**
     * Returns the field text as typed, without the trimming that saveDocument applies.
     */
    override fun getWarehouseDocumentName() = warehouseDocumentName?.text.toString()

    override fun getDocumentDate() = dateOnWarehouseDocument

    override fun showSnackMessage(
        message: String,
        color: Int
    ) {
        context?.let {
            val snack = Snack.build(it, dialog?.window)
            snack.setText(message)
                .setBackgroundColor(color)
                .setAboveDialogFooterElements()
                .show()
        }
    }

    override fun setPresenter(presenter: WriteOffGoodsPresenter.WriteOffDialog) {
        this.presenter = presenter
    }

    override fun createPresenter(): WriteOffGoodsPresenter.WriteOffDialog {
        // The default presenter receives this fragment as its view.
        return WriteOffGoodsPresenterImpl.WriteOffGoodsDialog(this)
    }

    override fun getTypeOfWriteOffGoods(): TypeOfWriteOfGoods? {
        return writeOffGoodsSpinner?.getSelectedItem<TypeOfWriteOfGoods>()
    }

    /**
     * Stores every line currently in the table under warehouseDocumentId, with the quantity
     * negated and the ingredients included. Removed lines are already filtered out of the table.
     * Each successful store changes stock through addStockAmount, and a failure shows an error
     * snack on the main thread. showClosingDialog runs after the loop has issued every add.
     */
    override fun addItemsToWarehouseDocument() {
        val warehouseDocumentItemAdapter = dataTableWarehouseDocumentItems.adapter
        // This local shadows the field: it is the adapter's list, which updateDataTable filled
        // from the non-removed entries.
        val listWarehouseDocumentItems = warehouseDocumentItemAdapter.currentList
        listWarehouseDocumentItems?.let { list ->
            for (item in list) {
                // Documents dated before now are accepted immediately
                val isAccepted = dateOnWarehouseDocument.before(Date())
                // Example: a table line with quantity 3 is sent as -3. The updated flag is true
                // only when the document date is before now.
                ecrModel.warehouseDocumentItemProvider.add(
                    entity = item,
                    warehouseDocumentId = warehouseDocumentId,
                    productId = item.productId,
                    productName = item.productName,
                    measuringUnitId = item.measuringUnitId,
                    measuringUnitName = item.measuringUnitName,
                    quantity = item.quantity?.negate(),
                    grossCostPrice = item.grossCostPrice,
                    grossSellingPrice = item.grossSellingPrice,
                    inputVatPercentageRate = item.inputVatPercentageRate,
                    inputVatAmount = item.inputVatAmount,
                    ingredients = item.ingredients,
                    updated = isAccepted
                ) { entity, exception ->
                    if (exception == null) {
                        // Stock is changed from the entity passed to the callback, not from the
                        // table line.
                        addStockAmount(entity)
                    } else
                        MainThreadExecutor().execute {
                            context?.let {
                                val snack = Snack.build(it, dialog?.window)
                                snack.setText(exception.message.toString())
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .setAboveDialogFooterElements()
                                    .show()
                            }
                        }
                }
            }
        }
        showClosingDialog()
    }

    /**
     * Suggests the next ordinal number. It counts the write-off documents dated in the current
     * calendar year and writes count + 1 into the name field. Example: four write-offs so far this
     * year gives "5".
     */
    override fun presetOrdinalNumber() {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)

        calendar.set(Calendar.YEAR, year)
        // Start of the range is 1 January 00:00:00 of the current year.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.MONTH, 0)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)

        val start = calendar.time

        calendar.set(Calendar.YEAR, year)
        // December (index 11) is set before asking for its actual maximum, so the day becomes 31
        // and the end is 31 December 23:59:59.
        calendar.set(Calendar.MONTH, 11)
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)

        val end = calendar.time

        // MongoDB-style BSON query: document type equals WRITE_OFF_GOODS and the date lies from
        // start inclusive ($gte) to end exclusive ($lt).
        val queryObject = Document(
            "\$and", arrayListOf(
                Document().append("warehouseDocumentType", WarehouseDocumentType.WRITE_OFF_GOODS.name),
                Document().append(
                    "warehouseDocumentDate",
                    Document().append("\$gte", start).append("\$lt", end)
                )
            )
        )

        // Only the number of matches is used.
        val hits = WarehouseDocumentAdapter().findAllWarehouseDocumentsByType(
            WarehouseDocumentType.WRITE_OFF_GOODS,
            queryObject
        )
            .toList().size

        warehouseDocumentName?.setText((hits + 1).toString())
    }

    /**
     * Applies a stored line to stock: the product changes by the line's quantity, and each
     * ingredient changes as described below. When the date is later than now, the dialog is
     * dismissed here instead. Product stock errors show a snack on the main thread, while
     * ingredient errors are only logged.
     */
    private fun addStockAmount(warehouseDocumentItemEntity: WarehouseDocumentItemEntity?) {
        // Future-dated documents don't change the stock yet
        if (dateOnWarehouseDocument > DateUtils.now()) {
            dismiss()
        } else {
            // A null entity or a line without a productId changes nothing, including its
            // ingredients.
            if (warehouseDocumentItemEntity != null) {
                warehouseDocumentItemEntity.productId?.let { thisProductId ->
                    val stockProvider = ecrModel.stockProvider
                    stockProvider.updateStockAmount(
                        thisProductId,
                        warehouseDocumentItemEntity.quantity
                    ) { _: StockEntity?, exception: StockError? ->
                        if (exception != null)
                            MainThreadExecutor().execute {
                                context?.let {
                                    val snack = Snack.build(it, dialog?.window)
                                    snack.setText(exception.message.toString())
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .setAboveDialogFooterElements()
                                        .show()
                                }
                            }
                    }
                    // Ingredient changes are issued after the product change, each with its own
                    // callback.
                    if (!warehouseDocumentItemEntity.ingredients.isNullOrEmpty()) {
                        warehouseDocumentItemEntity.ingredients?.let {
                            // Each ingredient changes by stored quantity × amount per unit.
                            // Because the stored quantity is negative, the result is negative. For
                            // example, a stored -2 with an ingredient amount of 0.5 gives -1.0.
                            // This is the same direction as the product's own stock change.
                            for ((thisIngredientId, thisIngredientAmount) in it) {
                                ecrModel.stockProvider.updateStockAmount(
                                    thisIngredientId,
                                    warehouseDocumentItemEntity.quantity
                                        ?.multiply(thisIngredientAmount)
                                ) { _: StockEntity?, exception: StockError? ->
                                    if (exception != null) Log.e(
                                        TAG,
                                        "updateStock failed! $exception"
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Decides the ordinal number sent with an update. With useCroOrdinalNumber true, the typed
     * name is used when it differs from the stored ordinal, and the stored ordinal otherwise. With
     * it false, the stored ordinal is always kept. Example: with stored "7" and typed "8", the
     * result is "8" only when useCroOrdinalNumber is true. For a new document with the flag on,
     * the typed text differs from null, so it is used.
     */
    private fun getOrdinalNumberForUpdate(): String? {
        var ordinalNumber: String? = null
        val tempOrdinalNumber = warehouseDocumentName?.text.toString()

        if ((presenter ?: throw UninitializedPropertyAccessException("presenter")).useCroOrdinalNumber()) {
            if (tempOrdinalNumber != warehouseDocumentEntity?.warehouseDocumentOrdinalNumber) {
                ordinalNumber = tempOrdinalNumber
            } else if (warehouseDocumentEntity != null) {
                ordinalNumber = warehouseDocumentEntity?.warehouseDocumentOrdinalNumber
            }
        } else if (warehouseDocumentEntity != null) {
            ordinalNumber = warehouseDocumentEntity?.warehouseDocumentOrdinalNumber
        }
        return ordinalNumber
    }

    /**
     * Updates an edited document's header, then its lines through updateItemsToWarehouseDocument.
     * With checkIsBeforeInventory true, a stored date earlier than the last inventory stops here
     * and asks for confirmation, and confirming calls this method again with false.
     */
    private fun updateWarehouseDocument(checkIsBeforeInventory: Boolean) {
        if (checkIsBeforeInventory) {
            val lastInventoryDate = ecrModel.warehouseDocumentProvider.lastInventoryDate
            // Compares against the document's stored date, not against the newly picked date.
            if (lastInventoryDate != null && lastInventoryDate.after(warehouseDocumentEntity?.warehouseDocumentDate)) {
                showInventoryWarningDialog()
                // Re-enabled before the dialog opens, so Cancel leaves the form ready for another
                // save.
                saveButton.isEnabled = true
                return
            }
        }

        val tempWarehouseDocumentName = warehouseDocumentName?.text.toString()
        // The name and type are read from the views at save time.
        val typeOfWriteOfGoods = writeOffGoodsSpinner?.getSelectedItem<TypeOfWriteOfGoods>()

        warehouseDocumentEntity?.let { itWarehouseDocument ->
            val ordinalNumberForUpdate = getOrdinalNumberForUpdate()

            ecrModel.warehouseDocumentProvider.update(
                document = itWarehouseDocument,
                name = tempWarehouseDocumentName,
                ordinalNumber = ordinalNumberForUpdate,
                writeOffGoodsType = typeOfWriteOfGoods,
                warehouseDocumentDate = dateOnWarehouseDocument,
                userId = ecrModel.userService.currentUser?._id
            ) { _: WarehouseDocumentEntity?, exception: ECRError? ->
                if (exception != null) {
                    context?.let {
                        val snack = Snack.build(it, dialog?.window)
                        snack.setText(exception.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                } else {
                    // Lines are saved only after the header update succeeds; on failure an error
                    // snack shows and the dialog stays open.
                    updateItemsToWarehouseDocument()
                }
            }
        }
    }

    /**
     * Non-cancelable confirmation: OK repeats the update without the inventory check, and Cancel
     * does nothing further.
     */
    private fun showInventoryWarningDialog() {
        context?.let {
            val builder = AlertDialog
                .Builder(it, R.style.ECRAlertDialogs)

            builder.setTitle(it.getString(R.string.inventory_dialog_warning_title))
                .setMessage(it.getString(R.string.inventory_dialog_warning_msg))
                .setCancelable(false)
                .setPositiveButton(it.getString(android.R.string.ok))
                { _, _ -> updateWarehouseDocument(false) }
                .setNegativeButton(it.getString(android.R.string.cancel))
                { _, _ -> }
                .setIcon(resources.getDrawable(R.drawable.ic_warning, null))

            val error = builder.create()
            error.show()
        }
    }

    /**
     * Stores one line that has no _id yet during an edit. The quantity is negated, and updated is
     * set from whether the document date is before now. On success addStockAmount applies the
     * stored entity to stock.
     */
    private fun addSingleItemToWarehouseDocument(warehouseDocumentItem: WarehouseDocumentItemEntity) {
        // Documents dated before now are accepted immediately
        val isAccepted = dateOnWarehouseDocument.before(Date())
        ecrModel.warehouseDocumentItemProvider.add(
            entity = warehouseDocumentItem,
            warehouseDocumentId = warehouseDocumentId,
            productId = warehouseDocumentItem.productId,
            productName = warehouseDocumentItem.productName,
            measuringUnitId = warehouseDocumentItem.measuringUnitId,
            measuringUnitName = warehouseDocumentItem.measuringUnitName,
            quantity = warehouseDocumentItem.quantity?.negate(),
            grossCostPrice = warehouseDocumentItem.grossCostPrice,
            grossSellingPrice = warehouseDocumentItem.grossSellingPrice,
            inputVatPercentageRate = warehouseDocumentItem.inputVatPercentageRate,
            inputVatAmount = warehouseDocumentItem.inputVatAmount,
            updated = isAccepted
        ) { entity, exception ->
            if (exception != null) {
                context?.let {
                    val snack = Snack.build(it, dialog?.window)
                    snack.setText(exception.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
            } else {
                addStockAmount(entity)
            }
        }
    }

    /**
     * Looks up the quantity previously stored for the line's product in the same document; the
     * last stored line with the same productId and updated true wins. Returns zero when the line
     * has no document id or nothing matches, and null when the matching quantity is null.
     * editStockAmount uses the result as the old amount.
     */
    private fun findOldWarehouseDocumentItemQuantity(
        warehouseDocumentItemEntity: WarehouseDocumentItemEntity?
    ): BigDecimal? {
        var oldQuantity: BigDecimal? = BigDecimal.ZERO

        val warehouseDocumentId = warehouseDocumentItemEntity?.warehouseDocumentId
        val documentItems =
            warehouseDocumentId?.let {
                ecrModel.warehouseDocumentItemProvider.find(
                    it
                )
            }

        documentItems?.forEach { item ->
            if (warehouseDocumentItemEntity?.productId == item.productId && item.updated == true) {
                oldQuantity = item.quantity
            }
        }
        return oldQuantity
    }

    /**
     * Saves each line of the working list. Lines with an _id are updated, including the removed
     * flag, and their stock is adjusted through editStockAmount. Lines without an _id are stored
     * through addSingleItemToWarehouseDocument. The close is queued in both branches, even when
     * the list is empty.
     */
    private fun updateItemsToWarehouseDocument() {
        if (listWarehouseDocumentItems.size != 0) {
            listWarehouseDocumentItems.forEach { item ->
                if (item._id != null) {
                    // Read before the update call below, so it reflects what was stored before
                    // this save.
                    val oldQuantity = findOldWarehouseDocumentItemQuantity(item)

                    // Documents dated before now are accepted immediately
                    val isAccepted = dateOnWarehouseDocument.before(Date())
                    ecrModel.warehouseDocumentItemProvider.update(
                        entity = item,
                        productId = item.productId, productName = item.productName,
                        quantity = item.quantity?.negate(),
                        inputVatPercentageRate = item.inputVatPercentageRate,
                        inputVatAmount = item.inputVatAmount,
                        removed = item.removed, updated = isAccepted
                    ) { entity, exception ->
                        if (exception != null) {
                            context?.let {
                                val snack = Snack.build(it, dialog?.window)
                                snack.setText(exception.message.toString())
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .setAboveDialogFooterElements()
                                    .show()
                            }
                        } else {
                            editStockAmount(entity, oldQuantity)
                        }
                    }
                } else {
                    addSingleItemToWarehouseDocument(item)
                }
            }
            // Queued after every line's update or add call has been issued.
            showClosingDialog()
        } else showClosingDialog()
    }

    /**
     * Re-applies an edited line to stock. Both quantities are forced to be non-positive: a
     * positive value is negated, and zero or negative values pass unchanged. Example: old 3 and
     * new -5 become -3 and -5 and are passed to stockProvider.editStockAmount for the product. A
     * line flagged removed goes to deleteStockAmount instead, and a future-dated document
     * dismisses the dialog.
     */
    private fun editStockAmount(
        warehouseDocumentItemEntity: WarehouseDocumentItemEntity?, oldItemQuantity: BigDecimal?
    ) {
        // Future-dated documents don't change the stock yet
        if (dateOnWarehouseDocument > DateUtils.now()) {
            dismiss()
        } else {
            if (warehouseDocumentItemEntity != null) {
                warehouseDocumentItemEntity.productId?.let { thisProductId ->
                    // if removed
                    if (warehouseDocumentItemEntity.removed == true) {
                        deleteStockAmount(warehouseDocumentItemEntity)
                    } else {
                        ecrModel.stockProvider.editStockAmount(
                            thisProductId,
                            if (oldItemQuantity?.signum() == 1) oldItemQuantity?.negate() else oldItemQuantity,
                            if (warehouseDocumentItemEntity.quantity?.signum() == 1)
                                warehouseDocumentItemEntity.quantity?.negate()
                            else warehouseDocumentItemEntity.quantity
                        ) { _: StockEntity?, exception: StockError? ->
                            if (exception != null)
                                // Product stock errors are passed to the target fragment through
                                // onDialogClosed, and the dialog is dismissed on the main thread.
                                MainThreadExecutor().execute {
                                    context?.let {
                                        (targetFragment as? IWarehouseDocumentDialogFragmentDelegate)?.onDialogClosed(
                                            this,
                                            true,
                                            getString(R.string.saved)
                                        )
                                    }
                                    this.dismiss()
                                }
                        }

                        if (!warehouseDocumentItemEntity.ingredients.isNullOrEmpty()) {
                            warehouseDocumentItemEntity.ingredients?.let {
                                // Both quantities are normalised as for the product, then
                                // multiplied by the ingredient amount. Example with amount 0.5:
                                // old 3 becomes -1.5 and new -5 becomes -2.5.
                                for ((ingredientId, ingredientAmount) in it) {
                                    ecrModel.stockProvider.editStockAmount(
                                        ingredientId,
                                        if (oldItemQuantity?.signum() == 1)
                                            oldItemQuantity?.negate()
                                                ?.multiply(ingredientAmount)
                                        else oldItemQuantity?.multiply(ingredientAmount),
                                        if (warehouseDocumentItemEntity.quantity?.signum() == 1)
                                            warehouseDocumentItemEntity.quantity?.negate()
                                                ?.multiply(ingredientAmount)
                                        else
                                            warehouseDocumentItemEntity.quantity?.multiply(
                                                ingredientAmount
                                            )
                                    ) { _: StockEntity?, exception: StockError? ->
                                        if (exception != null) Log.e(
                                            TAG,
                                            "updateStock failed! $exception"
                                        )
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
     * Applies a removed line's quantity as a stock change for the product and, multiplied by the
     * ingredient amount, for each ingredient. This happens only when the document is dated now or
     * earlier, and nothing happens for a line without a productId. Product errors show a snack on
     * the main thread, and ingredient errors are logged.
     */
    private fun deleteStockAmount(
        warehouseDocumentItemEntity: WarehouseDocumentItemEntity
    ) {
        if (dateOnWarehouseDocument <= DateUtils.now()) {
            warehouseDocumentItemEntity.productId?.let {thisProductId ->
                ecrModel.stockProvider.updateStockAmount(
                    thisProductId, warehouseDocumentItemEntity.quantity
                ) { _, exception ->
                    if (exception != null)
                        MainThreadExecutor().execute {
                            context?.let {
                                val snack = Snack.build(it, dialog?.window)
                                snack.setText(exception.message.toString())
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .setAboveDialogFooterElements()
                                    .show()
                            }
                        }
                }
                if (!warehouseDocumentItemEntity.ingredients.isNullOrEmpty()) {
                    warehouseDocumentItemEntity.ingredients?.let {
                        for ((ingredientId, ingredientAmount) in it) {
                            ecrModel.stockProvider.updateStockAmount(
                                ingredientId,
                                warehouseDocumentItemEntity.quantity?.multiply(ingredientAmount)
                            ) { _: StockEntity?, exception: StockError? ->
                                if (exception != null) Log.e(
                                    TAG,
                                    "updateStock failed! $exception"
                                )
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Posts to the main thread. If a context is still present, it tells the target fragment, when
     * that fragment implements IWarehouseDocumentDialogFragmentDelegate, that the dialog closed
     * with success and the saved message. The dismiss runs even when the context is gone.
     */
    private fun showClosingDialog() {
        MainThreadExecutor().execute {
            context?.let {
                (targetFragment as? IWarehouseDocumentDialogFragmentDelegate)?.onDialogClosed(
                    this,
                    true,
                    getString(R.string.saved)
                )
            }
            this.dismiss()
        }
    }

    /**
     * Merges an added item into the working list. An item that matches a non-removed line by name,
     * productId and VAT rate adds its quantity to that line: existing 2 plus new 3 gives 5.
     * Otherwise the item is bound to warehouseDocumentId and appended. The table is refreshed in
     * both cases.
     */
    override fun onAddItem(entity: WarehouseDocumentItemEntity?) {
        var wasAdded = false
        for (existingEntity in listWarehouseDocumentItems) {
            if (areItemsTheSame(existingEntity, entity)) {
                existingEntity.quantity = existingEntity.quantity?.add(entity?.quantity)
                wasAdded = true
                break
            }
        }
        if (!wasAdded && entity != null) {
            entity.warehouseDocumentId = warehouseDocumentId
            listWarehouseDocumentItems.add(entity)
        }
        updateDataTable()
    }

    private fun areItemsTheSame(
        existingItem: WarehouseDocumentItemEntity,
        itemToAdd: WarehouseDocumentItemEntity?
    ): Boolean {
        // Lines flagged removed never match, so adding a product again after deleting it creates a
        // new line instead of reviving the flagged one.
        return (existingItem.productName == itemToAdd?.productName)
                && (existingItem.productId == itemToAdd?.productId)
                && (existingItem.inputVatPercentageRate == itemToAdd?.inputVatPercentageRate)
                && (existingItem.removed != true)
    }

    override fun onEditItem(entity: WarehouseDocumentItemEntity?) {
        // Only redraws the table; the working list is not touched here.
        dataTableWarehouseDocumentItems.adapter.notifyDataSetChanged()
    }

    /**
     * The field keeps the removed lines, so this filter is the only thing that hides them from the
     * table.
     */
    private fun updateDataTable() {
        dataTableWarehouseDocumentItems.adapter.submitAnyList(listWarehouseDocumentItems.filter { it.removed != true })
        dataTableWarehouseDocumentItems.adapter.notifyDataSetChanged()
    }

    /**
     * Saves the id, the document, the working list, the selected type, the date and the editable
     * flag under the companion keys. If the working list is empty, it is first filled from the
     * table's list so the lines on screen are kept.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_WRITE_OFF_RECEIPT_ID, warehouseDocumentId)
        outState.putSerializable(EXTRA_WRITE_OFF_RECEIPT, warehouseDocumentEntity)

        if (listWarehouseDocumentItems.size == 0) {
            val itemAdapter = dataTableWarehouseDocumentItems.adapter
            val theList = itemAdapter.currentList
            if (theList != null) listWarehouseDocumentItems.addAll(theList)
        }
        outState.putSerializable(EXTRA_LIST_OF_ITEMS, listWarehouseDocumentItems)
        outState.putSerializable(EXTRA_WRITE_OFF_RECEIPT_TYPE, writeOffGoodsSpinner?.getSelectedItem<TypeOfWriteOfGoods>())
        outState.putSerializable(EXTRA_WRITE_OFF_RECEIPT_DATE, dateOnWarehouseDocument)
        outState.putBoolean(EXTRA_IS_EDITABLE, isEditable)

        super.onSaveInstanceState(outState)
    }

    /**
     * Restores the saved state after recreation and replaces the working list with the saved one.
     * A restored document also switches the title and save button to the editing texts. Missing
     * values, or values of the wrong type, leave the current fields unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        val savedWarehouseDocument =
            savedInstanceState?.getSerializable(EXTRA_WRITE_OFF_RECEIPT) as? WarehouseDocumentEntity
        if (savedWarehouseDocument != null) {
            warehouseDocumentEntity = savedWarehouseDocument
            setStringsForEditingDocument()
        }
        val savedWarehouseDocumentId =
            savedInstanceState?.getSerializable(EXTRA_WRITE_OFF_RECEIPT_ID) as? EntityId
        if (savedWarehouseDocumentId != null) warehouseDocumentId = savedWarehouseDocumentId

        val savedItems =
            savedInstanceState?.getSerializable(EXTRA_LIST_OF_ITEMS) as? ArrayList<WarehouseDocumentItemEntity>
        if (savedItems != null) {
            listWarehouseDocumentItems = savedItems
            updateDataTable()
        }
        val savedReceiptType =
            savedInstanceState?.getSerializable(EXTRA_WRITE_OFF_RECEIPT_TYPE) as? TypeOfWriteOfGoods
        if (savedReceiptType != null) writeOffGoodsType = savedReceiptType
        val savedReceiptDate = savedInstanceState?.getSerializable(EXTRA_WRITE_OFF_RECEIPT_DATE)
        if (savedReceiptDate is Date) {
            dateOnWarehouseDocument = savedReceiptDate

            context?.let {
                warehouseDocumentDate.setText(
                    dateFormatter.formatShortDate(
                        it,
                        dateOnWarehouseDocument
                    )
                )
            }
        }

        // Bundle.getBoolean returns false for a missing key, so the current isEditable is kept
        // only when the bundle itself is null.
        isEditable = savedInstanceState?.getBoolean(EXTRA_IS_EDITABLE) ?: isEditable

        updateDataTable()
    }
}
