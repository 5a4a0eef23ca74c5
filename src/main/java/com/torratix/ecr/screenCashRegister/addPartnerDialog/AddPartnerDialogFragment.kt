/*
 * A dialog fragment that lets the user pick, create or clear the partner on one receipt, chosen by
 * receiptId. A PartnerWhisperer drives the picker, and selecting an item runs
 * ensurePartnerDataAndFinalize. That method asks in follow-up dialogs for a missing client type
 * and, for non-residential partners, a missing company type and VAT ID, saving each through
 * ecrModel.partnerProvider before it stores the partner. The confirm button then attaches that
 * partner to the receipt, or removes the current one, through ecrModel.receiptProvider. On success
 * it reports to the target fragment through PartnerDialogDelegate.
 */
package com.torratix.ecr.screenCashRegister.addPartnerDialog

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenSettings.partners.PartnerDialogDelegate
import com.torratix.ecr.screenSettings.partners.PartnersDialogFragment
import com.torratix.ecr.views.ClientTypeSpinner
import com.torratix.ecr.views.CompanyTypeSpinner
import com.torratix.ecr.views.PartnerWhisperer
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.user.OibValidator
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Open so it can be subclassed; also acts as the delegate that PartnersDialogFragment calls back
 * after a partner is created there.
 */
open class AddPartnerDialogFragment :
    BaseDialogFragment(),
    PartnerDialogDelegate,
    AddPartnerDialogView {

    companion object {
        const val TAG = "AddPartnerDialogFragment"
        const val EXTRA_PARTNER = "com.torratix.ecr.extra.PARTNER"
        const val EXTRA_RECEIPT_ID = "com.torratix.ecr.extra.ADD_NOTE_EXTRA_RECEIPT_ID"
        /**
         * Allowed VAT ID characters: digits only unless the company type is FOREIGN, which
         * switches to the alphanumeric set below.
         */
        private const val VAT_ID_NUMERIC = "0123456789"
        private const val VAT_ID_ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    }

    /**
     * Built in initializePartnerPicker during onViewCreated and null before that, so every use
     * goes through a safe call.
     */
    private var partnerWhisperer: PartnerWhisperer? = null
    /**
     * The partner currently chosen, set only once its required types are filled in or after
     * PartnersDialogFragment returns one; null means no partner. It is written to the saved
     * instance state.
     */
    private var partner: PartnerEntity? = null
    /**
     * Set by the caller before the view is created, because initializePartnerPicker reads it to
     * restore the receipt's current partner.
     */
    var receiptId: EntityId? = null

    private var presenter: AddPartnerDialogPresenter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Created only on the first onCreateView, so a presenter passed earlier through
        // setPresenter is kept.
        if (presenter == null) presenter = createPresenter()
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_add_partner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializePartnerPicker()

        requireView().findViewById<MaterialButton>(R.id.confirmPartnerButton)?.setOnClickListener {
            startSavePartner()
        }

        requireView().findViewById<MaterialButton>(R.id.cancelPartnerButton)?.setOnClickListener {
            dialog?.dismiss()
        }
    }

    /**
     * Decides what confirm does. With no partner it just closes. If a partner is held but the
     * picker has no selected whisperer item, the receipt's partner is removed when it has one.
     * Residential partners and partners with both types set are written to the receipt. Any other
     * partner first goes through the missing-type dialogs.
     */
    private fun startSavePartner() {
        if (partner == null) {
            dialog?.dismiss()
            return
        }

        if (partner != null && partnerWhisperer?.selectedWhispererItem == null) {
            val receipt = receiptId?.let { ecrModel.receiptProvider.get(it) }

            if (receipt?.partnerId != null) {
                removePartnerFromReceipt()
            } else {
                dialog?.dismiss()
            }
        } else if (partner?.clientType == ClientType.RESIDENTIAL) {
            updatePartnerToReceipt()
        } else {
            partner?.let { partner ->
                if (partner.clientType == null || partner.companyType == null) {
                    ensurePartnerDataAndFinalize(partner)
                } else {
                    updatePartnerToReceipt()
                }
            }
        }
    }

    private fun updatePartnerToReceipt() {
        // Stops when the picker rejects its selection. It also stops silently when either id is
        // missing.
        if (partnerWhisperer?.validateSelection() == false) return

        val partnerId = partner?._id ?: return
        val receiptId = receiptId ?: return
        ecrModel.receiptProvider.updatePartnerToReceipt(
            receiptId,
            partnerId,
            partner?.name,
            partner?.addressLine1,
            partner?.zipCode,
            partner?.city,
            partner?.companyId,
            partner?.vatId,
            true,
            partner?.clientType,
            partner?.companyType
        ) {
            // A null callback argument means success. The target fragment is notified only if it
            // implements PartnerDialogDelegate and still has a context, but the dialog closes
            // either way. On error a snack is shown and the dialog stays open, so the user can
            // retry.
            if (it == null) {
                targetFragment?.context?.let { targetContext ->
                    (targetFragment as? PartnerDialogDelegate)?.onPartnerDialogComplete(
                        partner,
                        null,
                        targetContext.getString(R.string.partner_added),
                        this@AddPartnerDialogFragment
                    )
                }
                dialog?.dismiss()
            } else {
                context?.let {
                    Snack.build(it).setText(getString(R.string.partner_not_added))
                        .setBackgroundColor(Snack.COLOR_ERROR).show()
                }
            }
        }
    }

    private fun removePartnerFromReceipt() {
        val receiptId = receiptId ?: return

        // The same contract as updatePartnerToReceipt: null means the partner was removed,
        // anything else is shown as a failure snack.
        ecrModel.receiptProvider.removePartnerFromReceipt(receiptId) {
            if (it != null) {
                context?.let {
                    Snack.build(it).setText(getString(R.string.partner_not_deleted))
                        .setBackgroundColor(Snack.COLOR_ERROR).show()
                }
            } else {
                targetFragment?.context?.let { targetContext ->
                    (targetFragment as? PartnerDialogDelegate)?.onPartnerDialogComplete(
                        partner,
                        null,
                        targetContext.getString(R.string.partner_deleted),
                        this@AddPartnerDialogFragment
                    )
                }
                dialog?.dismiss()
            }
        }
    }

    private fun initializePartnerPicker() {
        partnerWhisperer = PartnerWhisperer(
            hostActivity(this),
            requireView().findViewById(R.id.partnerPicker),
            requireView().findViewById(R.id.partnerInputLayout)
        )
        // A picked item must pass the missing-type checks before it becomes partner. Picking an
        // item alone does not save anything to the receipt.
        partnerWhisperer?.onSelectItem = {
            (partnerWhisperer?.selectedItem as? PartnerEntity)?.let {
                ensurePartnerDataAndFinalize(
                    it
                )
            }
        }
        // The picker's add entry and the add button behave the same: refresh the displayed text,
        // then open PartnersDialogFragment, which reports back through onPartnerDialogComplete.
        partnerWhisperer?.onAddItem = {
            partnerWhisperer?.setPartnerNameWithCompanyId()
            openPartnersDialogFragment()
        }
        requireView().findViewById<MaterialButton>(R.id.addPartnerButton)?.setOnClickListener {
            partnerWhisperer?.setPartnerNameWithCompanyId()
            openPartnersDialogFragment()
        }

        // Restore partner if available
        val receipt = receiptId?.let { ecrModel.receiptProvider.get(it) }
        // partner is set whenever the receipt has a partnerId. The picker shows it only when the
        // receipt also reports hasPartner as true.
        partner = receipt?.partnerId?.let { PartnerAdapter().findPartnerById(it) }
        if (partner != null && receipt?.hasPartner == true) {
            partnerWhisperer?.selectedItem = partner
        }

        partnerWhisperer?.setPartnerNameWithCompanyId()
    }

    /**
     * Recursive. After a client type is saved, the method runs again with the updated entity. For
     * example, a partner with no client type and no company type, given a non-residential client
     * type, reaches the company type branch next. Given RESIDENTIAL, it goes straight to the else
     * branch. Cancelling either dialog clears the selection.
     */
    fun ensurePartnerDataAndFinalize(selected: PartnerEntity) {
        when {
            selected.clientType == null ->
                showMissingClientTypeDialog(selected) { selectedClientType ->
                    if (selectedClientType != null) {
                        ecrModel.partnerProvider.updateClientType(
                            selected,
                            selectedClientType
                        ) { _, error ->
                            handlePartnerUpdateResult(error) {
                                // The local entity is changed only after the provider reports no
                                // error, so the recursive call sees the new value.
                                selected.clientType = selectedClientType
                                ensurePartnerDataAndFinalize(selected)
                            }
                        }
                    } else resetPartnerSelectionUI()
                }

            // Residential partners never need a company type.
            selected.companyType == null &&
                selected.clientType != ClientType.RESIDENTIAL ->
                proceedWithCompanyType(selected)

            else -> {
                this.partner = selected
                finalizePartnerSelection()
            }
        }
    }

    private fun proceedWithCompanyType(selected: PartnerEntity) =
        showMissingCompanyTypeDialog(selected) { selectedCompanyType, selectedVatId ->
            if (selectedCompanyType != null || selectedVatId != null) {
                ecrModel.partnerProvider.updateCompanyType(
                    selected,
                    selectedCompanyType,
                    selectedVatId
                ) { _, error ->
                    handlePartnerUpdateResult(error) {
                        selected.companyType = selectedCompanyType
                        selected.vatId = selectedVatId
                        partner = selected
                        finalizePartnerSelection()
                    }
                }
            } else resetPartnerSelectionUI()
        }


    /**
     * On failure the error is logged and the selection is discarded, so the user has to pick
     * again. The callback runs only when error is null.
     */
    fun handlePartnerUpdateResult(error: Error?, callback: () -> Unit) {
        if (error != null) {
            Log.e("PartnersDialogFragment", "error when saving partner: $error")
            resetPartnerSelectionUI()
        } else {
            callback()
        }
    }

    /**
     * Shows the chosen partner's text and swaps the dropdown icon for a clear icon.
     */
    fun finalizePartnerSelection() {
        partnerWhisperer?.setPartnerNameWithCompanyId()

        requireView().findViewById<TextInputLayout>(R.id.partnerInputLayout)?.endIconMode =
            TextInputLayout.END_ICON_CUSTOM
        requireView().findViewById<TextInputLayout>(R.id.partnerInputLayout)
            ?.setEndIconDrawable(R.drawable.ic_clear_with_click_effect)

        // Clearing restores the dropdown icon and drops partner. Unlike resetPartnerSelectionUI,
        // it leaves partnerWhisperer.selectedItem as it is.
        requireView().findViewById<TextInputLayout>(R.id.partnerInputLayout)?.setEndIconOnClickListener {
            requireView().findViewById<TextInputLayout>(R.id.partnerInputLayout)
                ?.editText?.text?.clear()
            requireView().findViewById<TextInputLayout>(R.id.partnerInputLayout)?.endIconMode =
                TextInputLayout.END_ICON_DROPDOWN_MENU
            partner = null
        }
    }

    /**
     * Undoes a selection: empties the text, restores the dropdown icon and clears both the partner
     * field and the picker's selected item.
     */
    private fun resetPartnerSelectionUI() {
        requireView().findViewById<TextInputLayout>(R.id.partnerInputLayout)?.editText?.text?.clear()
        requireView().findViewById<TextInputLayout>(R.id.partnerInputLayout)?.endIconMode =
            TextInputLayout.END_ICON_DROPDOWN_MENU
        partner = null
        partnerWhisperer?.selectedItem = null
    }

    /**
     * Asks for a client type in a non-cancelable dialog, so only its two buttons can end it. Save
     * passes the spinner's choice, which may be null; cancel passes null.
     */
    private fun showMissingClientTypeDialog(
        target: PartnerEntity,
        onResult: (ClientType?) -> Unit
    ) {
        val ctx = requireContext()
        val dialogView = LayoutInflater.from(ctx)
            .inflate(R.layout.dialog_missing_client_type, null, false)
        val spinner = dialogView.findViewById<ClientTypeSpinner>(R.id.clientTypeSpinner).apply {
            ecrModel = this@AddPartnerDialogFragment.ecrModel
            fragmentManager = childFragmentManager
        }
        spinner.selectClientType(target.clientType)
        MaterialAlertDialogBuilder(ctx)
            .setTitle(getString(R.string.receipt_client_type))
            .setView(dialogView)
            .setPositiveButton(getString(R.string.button_save)) { _, _ ->
                onResult(spinner.selectedClientType)
            }
            .setNegativeButton(getString(R.string.button_cancel)) { _, _ ->
                onResult(null)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Asks for a company type and a VAT ID. It returns the pair through onResult, or (null, null)
     * on cancel.
     */
    private fun showMissingCompanyTypeDialog(
        target: PartnerEntity,
        onResult: (CompanyType?, String?) -> Unit
    ) {
        val ctx = requireContext()
        val dialogView = LayoutInflater.from(ctx)
            .inflate(R.layout.dialog_missing_company_type, null, false)

        val spinner = dialogView.findViewById<CompanyTypeSpinner>(R.id.companyTypeSpinner).apply {
            ecrModel = this@AddPartnerDialogFragment.ecrModel
            fragmentManager = childFragmentManager
        }

        val vatIdLayout = dialogView.findViewById<TextInputLayout>(R.id.vatIdLayout)
        val vatIdEt = dialogView.findViewById<TextInputEditText>(R.id.vatIdText)

        vatIdEt.setText(target.vatId ?: "")
        vatIdEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Any edit clears the error shown by a failed save.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                vatIdLayout.error = null
            }
        })

        // Foreign VAT IDs accept letters with a text keyboard. Every other type accepts only
        // digits with a number keyboard. The handler is registered before the partner's existing
        // type is preselected below.
        spinner.onCompanyTypeSelected = { type ->
            val isForeign = type == CompanyType.FOREIGN
            vatIdEt.keyListener = DigitsKeyListener.getInstance(
                if (isForeign) VAT_ID_ALPHANUMERIC else VAT_ID_NUMERIC
            )
            vatIdEt.inputType = if (isForeign)
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT
            else
                InputType.TYPE_CLASS_NUMBER
        }

        spinner.selectCompanyType(target.companyType)

        // The positive button gets no listener here. Its click handler is replaced once the dialog
        // shows, so failed validation leaves the dialog open instead of dismissing it.
        val alertDialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(getString(R.string.receipt_company_type))
            .setView(dialogView)
            .setPositiveButton(R.string.button_save, null)
            .setNegativeButton(R.string.button_cancel) { _, _ ->
                onResult(null, null)
            }
            .create()

        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A missing text becomes an empty string, so onResult never receives a null VAT ID
                // from this path.
                val oib = vatIdEt.text?.toString() ?: ""
                val companyType = spinner.selectedCompanyType

                // A company type is required. For example, DOMESTIC with a VAT ID that fails
                // OibValidator shows an error and stays open. FOREIGN with an empty field passes
                // as (FOREIGN, "").
                if (companyType == null) {
                    spinner.setError(getString(R.string.missing_company_type_error))
                    return@setOnClickListener
                }
                spinner.setError(null)

                if (companyType == CompanyType.DOMESTIC && !isValid(oib)) {
                    vatIdLayout.error = getString(R.string.error_incorrect_vat_format)
                    return@setOnClickListener
                }

                onResult(companyType, oib)
                alertDialog.dismiss()
            }
        }

        alertDialog.show()
    }

    /**
     * True only for a non-empty string that OibValidator.checkOIB accepts.
     */
    private fun isValid(oib: String) =
        !oib.isNullOrEmpty() && OibValidator.checkOIB(oib)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both values are saved as Serializable, so EntityId and PartnerEntity must stay
        // serializable.
        outState.putSerializable(EXTRA_RECEIPT_ID, receiptId)
        outState.putSerializable(EXTRA_PARTNER, partner)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (savedInstanceState?.getSerializable(EXTRA_RECEIPT_ID) as? EntityId)?.let { receiptId = it }
        (savedInstanceState?.getSerializable(EXTRA_PARTNER) as? PartnerEntity)?.let {
            partner = it
            partnerWhisperer?.selectedItem = it
            partnerWhisperer?.setPartnerNameWithCompanyId()
        }
    }

    /**
     * Called by PartnersDialogFragment. The returned partner is stored as is, without the
     * missing-type checks, and error and message are not used. The client list is reloaded so that
     * a newly created partner appears.
     */
    override fun onPartnerDialogComplete(
        partner: PartnerEntity?,
        error: Error?,
        message: String,
        baseDialog: BaseDialogFragment?
    ) {
        this.partner = partner
        partnerWhisperer?.selectedItem = partner
        partnerWhisperer?.setPartnerNameWithCompanyId()
        partnerWhisperer?.loadClients()
    }

    override fun openPartnersDialogFragment() {
        // The target fragment is set right after show, so the child can call
        // onPartnerDialogComplete on this fragment.
        PartnersDialogFragment()
            .apply {
                show(
                    parentFragmentManager,
                    "AddPartnerDialogFragmentPartnersDialogFragment"
                )
                setTargetFragment(this@AddPartnerDialogFragment, 0)
            }
    }

    override fun setPresenter(presenter: AddPartnerDialogPresenter) {
        this.presenter = presenter
    }

    /**
     * Passes this fragment to the presenter as its view.
     */
    override fun createPresenter(): AddPartnerDialogPresenter = AddPartnerDialogPresenterImpl(this)

}
