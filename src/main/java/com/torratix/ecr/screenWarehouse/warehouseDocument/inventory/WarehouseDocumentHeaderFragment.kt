/*
 * Shows the header step for creating or editing an inventory warehouse document, where the user
 * enters a name, a date, a time and a note before moving on to the item dialog. The fragment acts
 * as the view for an InventoryPresenter.WarehouseDocumentHeader, which it creates when none has
 * been set. The continue button checks the name and hands control to the presenter, and
 * showInventoryDialog then opens InventoryDialogFragment with the values gathered here. The date
 * and time live in one shared Date field that both pickers update. State is saved to the bundle
 * and restored after onViewCreated, so restored values replace the defaults that setup writes.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenWarehouse.warehouseDocument.IWarehouseDocumentDialogFragmentDelegate
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.util.Calendar
import java.util.Date
import org.bson.Document

/**
 * A null entity means a new document. An isEditable of false disables the name, date, time and
 * note fields in applyIsEditableProperty.
 */
open class WarehouseDocumentHeaderFragment(private var warehouseDocumentEntity: WarehouseDocumentEntity? = null, private var isEditable: Boolean = true) :
    BaseDialogFragment(), IWarehouseDocumentDialogFragmentDelegate, InventoryView.WarehouseDocumentHeader {

    /**
     * Either injected through setPresenter or created in onCreateView. Click handlers in
     * configureDialog use it, so it must exist before the view is set up.
     */
    private lateinit var presenter: InventoryPresenter.WarehouseDocumentHeader
    /**
     * Holds the entity's id when editing, or a fresh EntityId for a new document. It is saved and
     * restored across recreation.
     */
    private var warehouseDocumentId: EntityId? = null
    /**
     * These are only assigned from saved state, then written back to it on the next save. The
     * getters read the text fields instead.
     */
    private var inventoryName: String = ""
    private var inventoryNote: String = ""
    /**
     * The one source for both the date and the time fields. Each picker listener edits only its
     * own part of this value.
     */
    private var dateOnWarehouseDocument: Date = Date()
    /**
     * Passed along unchanged to InventoryDialogFragment through getInitialDate and
     * showInventoryDialog.
     */
    private var initialDate: Date = Date()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Skips creation when setPresenter has already supplied a presenter, so an injected one is
        // not replaced.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }

        setWindowAppearance()

        return inflater.inflate(R.layout.dialog_warehouse_document_header, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Copied before configureDialog runs configureDatePicker, which reassigns
        // dateOnWarehouseDocument. So this keeps the value the field held at this point.
        initialDate = dateOnWarehouseDocument
        
        if (savedInstanceState == null) {
            // Runs only on a fresh start. After recreation, onViewStateRestored sets the id from
            // the bundle instead.
            warehouseDocumentId = if (warehouseDocumentEntity != null) warehouseDocumentEntity?._id else EntityId()

            // Date and time stay fixed for an existing document that is not a draft
            warehouseDocumentEntity?.let { entity ->
                if (entity.draft != true) {
                    // A finalized document keeps its date and time. These fields are disabled here
                    // on a fresh start and in onViewStateRestored after recreation, and
                    // applyIsEditableProperty may disable them too.
                    requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentDate).isEnabled = false
                    requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentTime).isEnabled = false
                }
            }
        }

        context?.let {
            // Wires the buttons and fills the fields. This needs a context for the date formatting
            // inside configureDatePicker.
            configureDialog(it)
        }
        // Runs last, so the disabling here wins over any enabling done by the setup above it.
        applyIsEditableProperty()
    }

    /**
     * Disables the inputs when the document is not editable. The length limits are applied in
     * every case, and since the filter arrays are replaced rather than appended, repeated calls
     * leave the same filters.
     */
    private fun applyIsEditableProperty() {
        if (!isEditable) {
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName)?.isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentDate)?.isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentTime)?.isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentNote)?.isEnabled = false
        }
        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName).filters =
            arrayOf(InputFilter.LengthFilter(resources.getInteger(R.integer.warehouse_document_name_max_length)))
        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentNote).filters =
            arrayOf(InputFilter.LengthFilter(resources.getInteger(R.integer.warehouse_document_note_max_length)))

    }

    override fun onStart() {
        super.onStart()
        // Makes the dialog window fill the screen. This is done in onStart because the dialog
        // window exists by then.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private fun configureDialog(context: Context) {
        requireView().findViewById<MaterialButton>(R.id.continueButton)?.setOnClickListener {
            // The name is trimmed and then has its line breaks removed, so "  12\n3 " becomes
            // "123". A name made only of spaces ends up empty and is rejected.
            val name = requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName).text.toString().trim().replace("\n", "")
            if (name.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.warehouseDocumentNameInputLayout).setError(getString(R.string.error_field_empty))
            } else {
                // Reached only with a non-empty name. The presenter decides what follows, and this
                // class's showInventoryDialog opens the next dialog.
                presenter.showInventoryDialog()
            }
        }

        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clears the empty-name error as soon as non-blank text is typed, so the user does
                // not have to press continue again.
                if (!s.toString().isBlank() && requireView().findViewById<TextInputLayout>(R.id.warehouseDocumentNameInputLayout).isErrorEnabled) {
                    requireView().findViewById<TextInputLayout>(R.id.warehouseDocumentNameInputLayout).setErrorEnabled(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Prefills the fields from the document being edited. For a new document they stay empty
        // until an ordinal number is filled in.
        warehouseDocumentEntity?.let { entity ->
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName).setText(entity.warehouseDocumentNumber)
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentNote).setText(entity.note)
        }

        if (warehouseDocumentEntity != null ) {
            setStringsForEditingDocument()
        }

        // Only new documents get an automatic number, and only when the presenter reports that
        // ordinal numbering is in use.
        if (presenter.useCroOrdinalNumber() && warehouseDocumentEntity == null) {
            presenter.setOrdinalNumber()
        }

        requireView().findViewById<MaterialButton>(R.id.cancelButton)?.setOnClickListener {
            this.dismiss()
        }

        // Called last because it overwrites dateOnWarehouseDocument with the entity's date or the
        // current time, and writes both fields.
        configureDatePicker(context)
    }

    private fun setStringsForEditingDocument() {
        requireView().findViewById<MaterialTextView>(R.id.titleTextView)?.setText(context?.getString(R.string.inventory_edit_title))
    }

    /**
     * Keeps the id, the entity, the date, the name, the note and the editable flag.
     * onViewStateRestored reads back the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_WAREHOUSE_DOCUMENT_ID, warehouseDocumentId)
        outState.putSerializable(EXTRA_WAREHOUSE_DOCUMENT, warehouseDocumentEntity)
        outState.putSerializable(EXTRA_WAREHOUSE_DOCUMENT_DATE, dateOnWarehouseDocument)
        // The name and note are stored with putSerializable but read with getString. This works
        // because a String is Serializable.
        outState.putSerializable(EXTRA_WAREHOUSE_DOCUMENT_NAME, inventoryName)
        outState.putSerializable(EXTRA_WAREHOUSE_DOCUMENT_NOTE, inventoryNote)
        outState.putBoolean(EXTRA_IS_EDITABLE, isEditable)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs after onViewCreated, so the values restored here replace the ones configureDatePicker
     * and configureDialog just set.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        (savedInstanceState?.getSerializable(EXTRA_WAREHOUSE_DOCUMENT) as? WarehouseDocumentEntity)?.let {
            warehouseDocumentEntity = it
            setStringsForEditingDocument()
            // Repeats the fresh-start rule after recreation: only drafts, or entries with a null
            // draft flag, keep their date and time editable.
            if (it.draft != true) {
                requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentDate).isEnabled = false
                requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentTime).isEnabled = false
            }
        }

        (savedInstanceState?.getSerializable(EXTRA_WAREHOUSE_DOCUMENT_ID) as? EntityId)?.let {
            warehouseDocumentId = it
        }

        (savedInstanceState?.getSerializable(EXTRA_WAREHOUSE_DOCUMENT_DATE) as? Date)?.let {
            dateOnWarehouseDocument = it
            // Only the date field is written here, and it uses the restored value.
            context?.let { context ->
                requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentDate).setText(dateFormatter.formatShortDate(context, dateOnWarehouseDocument))
            }
        }

        savedInstanceState?.getString(EXTRA_WAREHOUSE_DOCUMENT_NAME)?.let {
            inventoryName = it
        }
        savedInstanceState?.getString(EXTRA_WAREHOUSE_DOCUMENT_NOTE)?.let {
            inventoryNote = it
        }
        // The block runs for any non-null bundle, because getBoolean returns false when the key is
        // missing.
        savedInstanceState?.getBoolean(EXTRA_IS_EDITABLE)?.let {
            isEditable = it
            applyIsEditableProperty()
        }
    }

    /**
     * Sets up both pickers around one Calendar, shows the current values, and opens a picker when
     * a field is tapped.
     */
    private fun configureDatePicker(context: Context) {
        // The year, month, day, hour and minute read here are taken once, and each picker opens at
        // those values.
        val c: Calendar = Calendar.getInstance()
        val year: Int = c.get(Calendar.YEAR)
        val month: Int = c.get(Calendar.MONTH)
        val day: Int = c.get(Calendar.DAY_OF_MONTH)
        val hours: Int = c.get(Calendar.HOUR_OF_DAY)
        val minutes: Int =  c.get(Calendar.MINUTE)
        val dateListener = DatePickerDialog.OnDateSetListener { _, yearPicker, monthOfYearPicker, dayOfMonthPicker ->
            c.time = dateOnWarehouseDocument
            c.set(Calendar.DAY_OF_MONTH, dayOfMonthPicker)
            c.set(Calendar.MONTH, monthOfYearPicker)
            c.set(Calendar.YEAR, yearPicker)

            dateOnWarehouseDocument = c.time
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentDate).setText(dateFormatter.formatShortDate(context, dateOnWarehouseDocument))
        }

        val timeListener = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            c.time = dateOnWarehouseDocument
            c.set(Calendar.HOUR_OF_DAY, hourOfDay)
            c.set(Calendar.MINUTE, minute)

            dateOnWarehouseDocument = c.time
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentTime).setText(dateFormatter.format(dateOnWarehouseDocument, DateFormats.TIME_SHORT))
        }

        // An existing document shows its own date. A new one uses the moment this method ran.
        dateOnWarehouseDocument = warehouseDocumentEntity?.warehouseDocumentDate ?: c.time

        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentDate).setText(dateFormatter.formatShortDate(context, dateOnWarehouseDocument))
        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentTime).setText(dateFormatter.format(dateOnWarehouseDocument, DateFormats.TIME_SHORT))

        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentDate).setOnClickListener {
            val dialogPickDate = DatePickerDialog(
                hostActivity(), R.style.ECRDesign_datepicker, dateListener, year, month, day
            )

            // Dates after the moment the picker opens cannot be chosen.
            dialogPickDate.datePicker.maxDate = Date().time
            dialogPickDate.show()
        }

        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentTime).setOnClickListener {
            // The false argument asks for a 12-hour clock with AM and PM rather than a 24-hour
            // view.
            val dialogPickTime = TimePickerDialog(
                hostActivity(), timeListener, hours, minutes, false
            )

            dialogPickTime.show()
        }
    }

    /**
     * Called when the child dialog closes. It tells this fragment's own target, if that target
     * implements the delegate, and passes true as dataChanged. Then it closes this header as well.
     */
    override fun onDialogClosed(dialog: Fragment, dataChanged: Boolean, snackMessage: String?) {
        context?.let {
            (targetFragment as? IWarehouseDocumentDialogFragmentDelegate)?.onDialogClosed(this, true, snackMessage)
        }
        dismiss()
    }

    /**
     * Builds the next dialog from the values given, which the presenter can gather through the
     * getters below.
     */
    override fun showInventoryDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, isEditable: Boolean, inventoryName: String?, inventoryNote: String?, dateOnWarehouseDocument: Date, initialDate: Date) {
        val fragment = InventoryDialogFragment(warehouseDocumentEntity, isEditable)
        fragment.inventoryName = inventoryName
        fragment.inventoryNote = inventoryNote
        fragment.dateOnWarehouseDocument = dateOnWarehouseDocument
        fragment.initialDate = initialDate
        fragment.show(parentFragmentManager, TAG + "InventoryDialogFragment")
        // Makes this fragment the target of the child, which is how the child can reach this
        // class's onDialogClosed.
        fragment.setTargetFragment(this, 0)
    }

    override fun getEntity(): WarehouseDocumentEntity? = warehouseDocumentEntity

    override fun getIsEditable(): Boolean = isEditable

    /**
     * Both getters read the live text with the same cleanup as the continue check, removing outer
     * spaces and line breaks.
     */
    override fun getInventoryName(): String = requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName).text.toString().trim().replace("\n", "")

    override fun getInventoryNote(): String = requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentNote).text.toString().trim().replace("\n", "")

    override fun getDateOnWarehouseDocument(): Date = dateOnWarehouseDocument

    override fun getInitialDate(): Date = initialDate

    // Next ordinal number: count of this year's inventory documents plus one
    override fun presetOrdinalNumber() {

        // Builds the range from January 1 at 00:00:00 to December 31 at 23:59:59 of the current
        // year. One Calendar is reused for both ends.
        val calendar = Calendar.getInstance()

        val yearCurrent = calendar.get(Calendar.YEAR)

        calendar.set(Calendar.YEAR, yearCurrent)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.MONTH, 0)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        val firstDayOfYear = calendar.time

        calendar.set(Calendar.YEAR, yearCurrent)
        calendar.set(Calendar.MONTH, Calendar.DECEMBER)
        // After the month is set to December, the actual maximum day is 31, so the end date is
        // December 31.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        val lastDayOfYear = calendar.time

        // Both conditions must match: the type is INVENTORY, and the date is at or after the start
        // of the year and before the end time.
        val dateCondition = arrayListOf(
            Document()
                .append("warehouseDocumentType", WarehouseDocumentType.INVENTORY.name),
            Document()
                .append(
                    "warehouseDocumentDate",
                    Document()
                        .append("\$gte", firstDayOfYear)
                        .append(
                            "\$lt",
                            lastDayOfYear
                        )
                )
        )
        val documentList = Document("\$and", dateCondition)

        // Loads the matching documents and counts them. The list is only used for its size.
        val documents =
            WarehouseDocumentAdapter().findAllWarehouseDocumentsByType(
                WarehouseDocumentType.INVENTORY,
                documentList
            ).toList().size

        // With 4 inventory documents this year, the name field is set to "5". With none, it is set
        // to "1".
        requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName)?.setText((documents + 1).toString())
    }

    override fun setPresenter(presenter: InventoryPresenter.WarehouseDocumentHeader) {
        this.presenter = presenter
    }

    override fun createPresenter(): InventoryPresenter.WarehouseDocumentHeader {
        // Passes this fragment in as the view for the header presenter.
        return InventoryPresenterImpl.WarehouseDocumentHeader(this)
    }


    /**
     * The keys for the saved instance bundle, and the base tag used when showing the child dialog.
     */
    companion object {
        const val EXTRA_WAREHOUSE_DOCUMENT_ID = "EXTRA_WAREHOUSE_DOCUMENT_ID"
        const val EXTRA_WAREHOUSE_DOCUMENT = "EXTRA_WAREHOUSE_DOCUMENT"
        const val EXTRA_WAREHOUSE_DOCUMENT_DATE = "EXTRA_WAREHOUSE_DOCUMENT_DATE"
        const val EXTRA_WAREHOUSE_DOCUMENT_NAME = "EXTRA_WAREHOUSE_DOCUMENT_NAME"
        const val EXTRA_WAREHOUSE_DOCUMENT_NOTE = "EXTRA_WAREHOUSE_DOCUMENT_NOTE"
        const val EXTRA_IS_EDITABLE = "EXTRA_IS_EDITABLE"

        const val TAG = "WarehouseDocumentHeaderFragment"
    }
}
