/*
 * Dialog for viewing and saving the note on one receipt. The caller sets receiptId before the view
 * is built. onViewCreated then enables the save button only when an id is set, caps the input
 * length and prefills the note stored in receiptProvider. Saving goes through
 * receiptProvider.addNoteToReceipt, whose callback shows a success or error snack and dismisses
 * the dialog only on success. The id is written to the instance state bundle and read back in
 * onViewStateRestored, which re-enables the button after recreation.
 */
package com.torratix.ecr.screenCashRegister

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class AddNoteDialogFragment : BaseDialogFragment() {
    companion object {
        const val TAG = "AddNoteDialogFragment"
        const val EXTRA_RECEIPT_ID = "com.torratix.ecr.extra.ADD_NOTE_EXTRA_RECEIPT_ID"
        const val MAX_NOTE_LENGHT = 256
    }

    /**
     * Must be assigned before onViewCreated runs, or the note is not prefilled and the save button
     * stays disabled.
     */
    var receiptId: EntityId? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_add_receipt_note, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialButton>(R.id.createNote)?.isEnabled = receiptId != null
        showTextLimiters()
        var receiptNote: String? = null
        // If the provider finds no receipt, the field stays empty.
        receiptId?.let { receiptId ->
            receiptNote = ecrModel.receiptProvider.get(receiptId)?.receiptNote
        }
        receiptNote?.let {
            requireView().findViewById<TextInputEditText>(R.id.newReceiptNote).setText(it)
        }
        view.findViewById<MaterialButton>(R.id.createNote)?.setOnClickListener {
            val content = requireView().findViewById<TextInputEditText>(R.id.newReceiptNote)?.text.toString()
            addNoteToReceipt(receiptId, content)
        }

        view.findViewById<MaterialButton>(R.id.cancelNote)?.setOnClickListener {
            this?.dialog?.dismiss()
        }
    }

    private fun addNoteToReceipt(receiptId: EntityId?, text: String?) {
        receiptId?.let { receiptId ->
            ecrModel.receiptProvider.addNoteToReceipt(receiptId, text) { e ->
                if (e == null) {
                    // Skips the snack when the fragment has no context, which happens if it was
                    // detached before the callback runs.
                    context?.let {
                        Snack.build(it)
                                .setText(getString(
                                        R.string.note_saved))
                                .setBackgroundColor(Snack.COLOR_SUCCESS)
                                .show()
                    }
                    // Dismissed only on success, so after an error the dialog stays open with the
                    // text for another try.
                    dialog?.dismiss()
                } else {
                    context?.let {
                        Snack.build(it)
                                .setText(getString(R.string.note_not_saved))
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .show()
                    }
                }
            }
        }
    }

    private fun showTextLimiters() {
        // Limits the note to MAX_NOTE_LENGHT, 256 characters, whether typed or pasted.
        requireView().findViewById<TextInputEditText>(R.id.newReceiptNote).filters = (arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_NOTE_LENGHT)))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSerializable(EXTRA_RECEIPT_ID, receiptId)
    }

    /**
     * This runs after onViewCreated, so it redoes the button state that onViewCreated set from a
     * still-null id once the saved id is back.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.let { bundle ->
            bundle.getSerializable(EXTRA_RECEIPT_ID)?.let { s ->
                (s as? EntityId)?.let {
                    receiptId = it
                    view?.findViewById<MaterialButton>(R.id.createNote)?.isEnabled = receiptId != null
                }
            }
        }
    }

}
