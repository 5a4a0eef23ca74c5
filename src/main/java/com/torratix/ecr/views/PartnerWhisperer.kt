/*
 * Partner picker built on a generic Whisperer. It loads clients sorted by name into a dropdown
 * adapter and checks typed text against them. It reports picks through the base class's
 * onSelectItem and onAddItem callbacks. A lone dash in the field stands for no partner: focus
 * clears it, validation accepts it, and the selection getter maps it to null.
 */
package com.torratix.ecr.views

import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.google.android.material.textfield.TextInputLayout

class PartnerWhisperer(
    private val activity: MainActivity,
    private val partnerPicker : AutoCompleteTextView,
    private val whispererInputLayout : TextInputLayout,
    ) : Whisperer<PartnerEntity>(activity, partnerPicker, whispererInputLayout) {

    companion object {
        const val TAG = "PartnerWhisperer"
    }

    /**
     * Built from the base class's list before init runs loadClients, which then replaces the
     * adapter's data.
     */
    var adapter = PartnerWhispererAdapter(
        activity,
        R.layout.holder_spinner_item, list.toMutableList()
    )

    init {
        loadClients()
        partnerPicker.setAdapter(adapter)
        partnerPicker.onItemClickListener = this
        adapter.setAutoComplete(partnerPicker)
        adapter.setAutoCompleteInputLayout(whispererInputLayout)

        // on focus on whisperer make sure the dash is removed
        partnerPicker.setOnFocusChangeListener{ _, isOnFocus ->
            if (isOnFocus && partnerPicker.text.toString() == "-") {
                partnerPicker.setText("")
            }
        }
    }

    fun loadClients() {
        PartnerAdapter().findAllClients().sortedBy { it.name }.run {
            list = toMutableList()
        }
        // The adapter gets its own copy, so later edits to list reach it only through another
        // loadClients.
        adapter.setData(list.toMutableList())
    }

    fun validateSelection() : Boolean {
        val enteredText = partnerPicker.text.toString()
        var isOk = true
        if (!enteredTextExistsInList(enteredText)) {
            // Empty text or a lone dash passes as no partner. Any other text without a match, for
            // example "Acme" when no partner has that name and VAT id, shows the error and returns
            // false.
            if (enteredText.isNotEmpty() && enteredText != "-") {
                whispererInputLayout.error = activity.getString(R.string.whisperer_error_msg)
                isOk = false
            } else {
                whispererInputLayout.error = null
            }
        } else {
            whispererInputLayout.error = null
        }
        return isOk
    }

    val selectedWhispererItem get() =
        if (partnerPicker.text.isNullOrEmpty() || partnerPicker.text.toString() == "-") null
        else selectedItem as PartnerEntity

    override fun enteredTextExistsInList(text: String): Boolean {
        // Matches the combined name and VAT id, ignoring case. This is the same text
        // setPartnerNameWithCompanyId writes into the field, so a picked partner always validates.
        return list.find { it.getPartnerNameAndVatId().equals(text, true) } != null
    }

    /**
     * A missing selection, a partner without an _id or one marked deleted is shown as the dash
     * that means no partner.
     */
    fun setPartnerNameWithCompanyId() {
        (selectedItem as? PartnerEntity).let { partner ->
            if (partner?._id == null || partner.deleted == true) partnerPicker.setText("-")
            else partnerPicker.setText(partner.getPartnerNameAndVatId())
        }
    }

    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        activity.hideKeyboard()
        whispererInputLayout.error = null

        // The clicked row becomes the shared selectedItem that selectedWhispererItem and
        // setPartnerNameWithCompanyId read.
        selectedItem = parent?.getItemAtPosition(position)

        // A row whose string form is "+" calls the add callback instead of selecting a partner.
        if (selectedItem.toString() == "+") {
            onAddItem.invoke()
        } else {
            setPartnerNameWithCompanyId()
            onSelectItem.invoke()
            activity.hideKeyboard(partnerPicker)
        }
    }

}
