/*
 * Dialog that edits the paragon number stored in a receipt's Croatia entity. The caller sets
 * receiptId before showing it. Save is enabled only when an id is present, and the field is
 * prefilled from the stored receipt. Save writes the typed text into the receipt's existing
 * Croatia entity, or a new one, and hands it to the receipt provider. The provider's callback
 * shows a success or error snack and closes the dialog only on success. receiptId is kept across
 * recreation through the saved-instance bundle.
 */
package com.torratix.ecr.cro.screenCashRegister

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.cro.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receipt.CroatiaReceiptEntity
import kotlinx.android.synthetic.main.dialog_add_paragon_number.*

class AddParagonNumberDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "AddParagonNumberDialogFragment"

        const val EXTRA_RECEIPT_ID = "ADD_PARAGON_EXTRA_RECEIPT_ID"
    }

    // Set by the caller before the dialog is shown; while it is null, Save stays disabled and
    // nothing is loaded or written.
    var receiptId: EntityId? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_add_paragon_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttonSave.isEnabled = receiptId != null

        receiptId?.let {
            val receipt = it?.let { ecrModel.receiptProvider.get(it) }
            val paragonText = receipt?.croatiaReceiptEntity?.paragon
            // The field is left empty when the receipt or its paragon is missing.
            if (paragonText != null) newParagonNumber.setText(paragonText)
        }

        buttonSave.setOnClickListener {
            val paragonNumberText = newParagonNumber?.text?.toString()
            receiptId?.let {
                addParagonNumberToReceipt(it, paragonNumberText)
            }
        }

        buttonCancel.setOnClickListener { dialog?.dismiss() }
    }

    private fun addParagonNumberToReceipt(receiptId: EntityId?, paragonNumber: String?) {
        if (receiptId != null) {
            val receipt = ecrModel.receiptProvider.get(receiptId)
            // Only paragon is overwritten, so other fields of an existing entity are passed back
            // unchanged; a receipt without one gets a fresh entity.
            val croatiaReceiptEntity = receipt?.croatiaReceiptEntity ?: CroatiaReceiptEntity()
            croatiaReceiptEntity.paragon = paragonNumber
            ecrModel.receiptProvider.addCroatianReceiptEntityToReceipt(
                    receiptId,
                    croatiaReceiptEntity
            ) { error ->
                if (error == null) {
                    // The callback can run when the fragment no longer has a context, so the snack
                    // is shown only if one exists.
                    context?.let {
                        Snack.build(it).setText(getString(R.string.paragon_number_saved))
                                .setBackgroundColor(Snack.COLOR_SUCCESS).show()
                    }
                    // The dialog stays open on failure, so the user can try saving again.
                    dialog?.dismiss()
                } else {
                    context?.let {
                        Snack.build(it).setText(getString(R.string.paragon_number_not_saved))
                                .setBackgroundColor(Snack.COLOR_ERROR).show()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // EntityId is stored as a Serializable under EXTRA_RECEIPT_ID.
        outState.putSerializable(EXTRA_RECEIPT_ID, receiptId)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (savedInstanceState != null) {
            // A missing key gives null, which fails the type check and leaves receiptId as it was.
            savedInstanceState.getSerializable(EXTRA_RECEIPT_ID).let { value ->
                if (value is EntityId) {
                    receiptId = value
                    buttonSave?.isEnabled = receiptId != null
                }
            }
        }
    }

}
