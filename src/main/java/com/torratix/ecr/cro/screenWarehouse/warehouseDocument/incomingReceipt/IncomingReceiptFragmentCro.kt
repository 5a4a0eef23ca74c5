/*
 * Extends the base incoming-receipt screen with an ordinal-number column, a seller-name filter, a
 * year check on date ranges, a training-mode block on deletion and its own receipt dialog.
 * onCreateView swaps the receipt layout into a ViewStub before the base setup runs. Choosing a
 * filter stores selectedFilter and toggles the matching inputs. applyFilter and getFilter read
 * selectedFilter, and getFilter adds a supplierName condition from the seller field. The seller
 * picker is rebuilt from a fresh partner list each time the seller filter is chosen and after
 * every dialog closes while that filter is active.
 */
package com.torratix.ecr.cro.screenWarehouse.warehouseDocument.incomingReceipt

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.AutoCompleteTextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.Fragment
import com.torratix.ecr.cro.R
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt.IncomingReceiptFragment
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import org.bson.Document

class IncomingReceiptFragmentCro : IncomingReceiptFragment() {

    /**
     * Stays null until initializeSellerPicker runs, and is replaced by a new instance on every
     * call.
     */
    private var sellerWhisperer: Whisperer<PartnerEntity>? = null
    /**
     * Year boundary compared against the four-digit years taken from the date range picker.
     */
    private val yearFilter2023 = 2023
    /**
     * Reloaded from PartnerAdapter on every picker initialization and shared with the whisperer as
     * its item list.
     */
    private var sellersList = listOf<PartnerEntity>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_viewstub, container, false)
        val stub = view.findViewById<View>(R.id.fragmentViewStub) as ViewStub
        // The stub's layout must be set before inflate(), since a ViewStub is replaced by whatever
        // layout it holds at that moment.
        stub.layoutResource = getViewStubLayoutResource()
        stub.inflate()
        // Runs only after the stub is replaced, so lookups for ids from fragment_incoming_receipt
        // can succeed.
        afterViewStubInflated(view)
        return view
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_incoming_receipt
    }

    override fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable) {
        // Added before the base columns. A document with no ordinal number shows "-".
        dataTableWarehouseDocument.addColumn(
            DataTable.Column(dataTableWarehouseDocument, getString(R.string.incoming_receipt_ordinal_number)).text {
                it.warehouseDocumentOrdinalNumber ?: "-"
            }
        )
        super.addDataTableColumns(dataTableWarehouseDocument)
    }

    override fun populateSpinnerList(): ArrayList<String> {
        return arrayListOf(
            getString(Filters.FILTER_BY_DATES.type),
            getString(Filters.FILTER_BY_PARTNER_NAME.type),
            getString(Filters.FILTER_BY_SELLER_NAME.type)
        )
    }

    override fun onFilterSelected(filter: Filters) {
        // Stored before dispatching because applyFilter and getFilter, including the call inside
        // initializeSellerPicker, branch on it.
        selectedFilter = filter
        when (filter) {
            Filters.FILTER_BY_DATES -> onFilterByDatesSelected()
            Filters.FILTER_BY_PARTNER_NAME -> onFilterByPartnerNameSelected()
            Filters.FILTER_BY_SELLER_NAME -> onFilterBySellerNameSelected()
            else -> {}
        }
    }

    override fun applyFilter() {
        // Only date filtering is checked. For example, a range from 2022 to 2023 shows the error
        // snack and skips the base filtering entirely.
        if (selectedFilter == Filters.FILTER_BY_DATES &&
            checkValidFilterRange()
        ) {
            showErrorSnack(getString(R.string.invalid_date_filter))
        } else {
            super.applyFilter()
        }
    }

    override fun onFilterByPartnerNameSelected() {
        super.onFilterByPartnerNameSelected()
        // Hides the seller field so it does not stay visible after the seller filter was chosen
        // earlier.
        view?.findViewById<TextInputLayout>(R.id.sellerInputLayoutIncomingReceipt)?.visibility = View.GONE
    }

    private fun onFilterBySellerNameSelected() {
        // Runs before the date buttons and partner field are hidden. Its applyFilter call
        // therefore sees the seller filter already stored by onFilterSelected.
        initializeSellerPicker()
        view?.findViewById<MaterialButton>(R.id.filterFrom)?.visibility = View.GONE
        view?.findViewById<MaterialButton>(R.id.filterTo)?.visibility = View.GONE
        view?.findViewById<TextInputLayout>(R.id.partnerInputLayoutIncomingReceipt)?.visibility = View.GONE
        view?.findViewById<TextInputLayout>(R.id.sellerInputLayoutIncomingReceipt)?.visibility = View.VISIBLE
    }

    override fun getFilter(): Document {
        var filter = super.getFilter()
        when (selectedFilter) {
            Filters.FILTER_BY_SELLER_NAME -> {
                // Filters on the raw text in the field rather than the selected entity, so typed
                // text narrows results even without a selection. A blank field adds no condition.
                if (view?.findViewById<AppCompatAutoCompleteTextView>(R.id.sellerPickerIncomingReceipt)?.text.isNullOrBlank().not()) {
                    filter = filter.append(
                        WarehouseDocumentEntity::supplierName.name,
                        view?.findViewById<AppCompatAutoCompleteTextView>(R.id.sellerPickerIncomingReceipt)?.text.toString(),
                    )
                    Log.d(TAG, "partner: ${sellerWhisperer?.selectedItem}")
                }
            }

            else -> {
            }
        }
        return filter
    }

    private fun initializeSellerPicker() {
        // Refreshes the list with the current filter before the partner list is reloaded.
        applyFilter()
        // Fetches all partners again on each call, so partners changed elsewhere appear in the
        // picker.
        sellersList = PartnerAdapter().findAllPartners().toMutableList()
        val activity: Activity = hostActivity()
        val arrayAdapter =
            WhispererAdapter(
                activity,
                com.torratix.ecr.R.layout.holder_spinner_item,
                sellersList
            )
        sellerWhisperer = Whisperer<PartnerEntity>(
            hostActivity(),
            requireView().findViewById<AutoCompleteTextView>(R.id.sellerPickerIncomingReceipt),
            requireView().findViewById<TextInputLayout>(R.id.sellerInputLayoutIncomingReceipt)
        )
        // Writes the chosen name into the field, then reapplies the filter so getFilter picks up
        // that name.
        sellerWhisperer?.onSelectItem = {
            val selectedPartner = sellerWhisperer?.selectedItem as PartnerEntity
            view?.findViewById<AppCompatAutoCompleteTextView>(R.id.sellerPickerIncomingReceipt)?.setText(selectedPartner.name)
            hostActivity().hideKeyboard(view?.findViewById(R.id.partnerPickerIncomingReceipt))
            applyFilter()
        }

        // The list is assigned before initializeWhisperer receives the adapter built from the same
        // partners.
        sellerWhisperer?.list = sellersList
        sellerWhisperer?.initializeWhisperer(arrayAdapter)
    }

    override fun onDialogClosed(
        dialog: Fragment,
        dataChanged: Boolean,
        snackMessage: String?
    ) {
        super.onDialogClosed(dialog, dataChanged, snackMessage)
        // The base handling runs first. With the seller filter active, the picker is then rebuilt
        // with a freshly loaded partner list.
        when (selectedFilter) {
            Filters.FILTER_BY_SELLER_NAME -> {
                Log.d(TAG, "refresh seller")
                initializeSellerPicker()
            }
            else -> {}
        }
    }

    override fun showIncomingReceiptDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean) {
        val dialog = IncomingReceiptDialogFragmentCro(warehouseDocumentEntity, editable)
        // A random UUID in the tag gives every shown dialog a distinct fragment tag.
        dialog.show(parentFragmentManager, "IncomingReceiptFragmentIncomingReceiptDialog${UUID.randomUUID()}")
        // Sets this fragment as the dialog's target fragment.
        dialog.setTargetFragment(this@IncomingReceiptFragmentCro, 0)
    }

    // True when the selected range starts before 2023 and ends in 2023 or later
    private fun checkValidFilterRange(): Boolean {
        val dateFormat = SimpleDateFormat("yyyy", Locale.getDefault())
        val yearFrom = dateFormat.format(filterDateRangePicker.startDate)
        val yearTo = dateFormat.format(filterDateRangePicker.endDate)
        // Trace: a range from 2022 to 2023 gives "2022" vs "2023", then 2022 < 2023 and 2023 >=
        // 2023, so true. A range from 2023 to 2024 or from 2021 to 2022 gives false, and so does
        // any range within one year.
        if (yearFrom != yearTo) {
            if (yearFrom.toInt() < yearFilter2023 && (yearTo.toInt() >= yearFilter2023)) {
                return true
            }
        }
        return false
    }

    override fun deleteWarehouseDocument(warehouseDocumentEntity: WarehouseDocumentEntity) {
        /* deleting is not allowed in training mode */
        if (ecrModel.settingsProvider.getTrainingMode()) {
            // The warning is shown only when a context is attached. Otherwise the call does
            // nothing and nothing is deleted.
            context?.let {
                Snack.build(it)
                    .setText(it.getString(R.string.operation_not_permitted_while_in_test_mode))
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .show()
            }
        } else {
            super.deleteWarehouseDocument(warehouseDocumentEntity)
        }
    }

    companion object {
        /**
         * Log tag for the debug messages from the seller filter and dialog refresh.
         */
        private const val TAG = "IncomingReceiptFragment"
    }
}
