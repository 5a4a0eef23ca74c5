/*
 * Shows the realm, type, offset and content of one transaction database row in a dialog with a
 * cancel button. onCreateView applies the window look and default sizing, then onViewCreated reads
 * any saved text before filling the four text views. trxText picks the text from the trx property
 * or, when a recreated fragment has no row, from the saved array. onSaveInstanceState stores that
 * same text, so it survives more than one recreation.
 */
package com.torratix.ecr.screenSettings.trxDatabase.trxDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

/**
 * The row is held only in this constructor property; its displayed text is kept in the saved
 * instance state so a fragment recreated by the system still shows it.
 */
class TrxDialogFragment(var trx: TrxDatabaseRowEntity? = null) : BaseDialogFragment() {
    private var restoredTrxText: Array<String>? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        setDefaultDialogSizing()

        return inflater.inflate(R.layout.dialog_trx, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must run before configureDialog, because trxText reads the restored array.
        restoredTrxText = savedInstanceState?.getStringArray(KEY_TRX_TEXT)
        configureDialog()
    }

    private fun configureDialog() {
        configureTrxData()
        configureCancelButton()
    }

    private fun configureTrxData() {
        val text = trxText()
        requireView().findViewById<MaterialTextView>(R.id.realm)?.text = text[0]
        requireView().findViewById<MaterialTextView>(R.id.type)?.text = text[1]
        requireView().findViewById<MaterialTextView>(R.id.offset)?.text = text[2]
        requireView().findViewById<MaterialTextView>(R.id.content)?.text = text[3]
    }

    /**
     * The saved array is used only when trx is null and it holds exactly four entries; otherwise
     * each field is converted with toString, so a null trx with no saved text shows "null" in all
     * four views.
     */
    private fun trxText(): Array<String> =
        (if (trx == null) restoredTrxText?.takeIf { it.size == 4 } else null)
            ?: arrayOf(trx?.realm.toString(), trx?.type.toString(), trx?.offset.toString(), trx?.content.toString())

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving trxText rather than trx keeps the text available even while trx stays null after
        // recreation.
        outState.putStringArray(KEY_TRX_TEXT, trxText())
    }

    private fun configureCancelButton() {
        requireView().findViewById<MaterialButton>(R.id.cancelTrxButton)?.setOnClickListener {
            dismiss()
        }
    }

    companion object {
        const val TAG = "TrxDialogFragment"
        private const val KEY_TRX_TEXT = "trx_text"
    }
}
