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
 * The row is held only in this constructor property, so a fragment recreated by the system gets
 * the default and every field shows "null".
 */
class TrxDialogFragment(var trx: TrxDatabaseRowEntity? = null) : BaseDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        setDefaultDialogSizing()

        return inflater.inflate(R.layout.dialog_trx, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDialog()
    }

    private fun configureDialog() {
        configureTrxData()
        configureCancelButton()
    }

    private fun configureTrxData() {
        // Kotlin's toString on a null receiver yields "null", so a missing trx or field is shown
        // as that text rather than left blank.
        requireView().findViewById<MaterialTextView>(R.id.realm)?.text = trx?.realm.toString()
        requireView().findViewById<MaterialTextView>(R.id.type)?.text = trx?.type.toString()
        requireView().findViewById<MaterialTextView>(R.id.offset)?.text = trx?.offset.toString()
        requireView().findViewById<MaterialTextView>(R.id.content)?.text = trx?.content.toString()
    }

    private fun configureCancelButton() {
        // Only dismisses; nothing about the row is changed here.
        requireView().findViewById<MaterialButton>(R.id.cancelTrxButton)?.setOnClickListener {
            dismiss()
        }
    }

    companion object {
        const val TAG = "TrxDialogFragment"
    }
}
