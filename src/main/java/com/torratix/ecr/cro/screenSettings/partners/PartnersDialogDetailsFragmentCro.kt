/*
 * Fills the partner details dialog from the partner entity passed to the constructor. When a value
 * is null, most fields fall back to the shared dash string. The edit button closes this dialog and
 * opens the partner edit dialog for the same partner. Every lookup uses requireView(), so
 * displayPartnerDetailsOnDialog must run only after the fragment's view exists.
 */
package com.torratix.ecr.cro.screenSettings.partners

import com.torratix.ecr.screenSettings.partners.PartnersDialogDetailsFragment
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.google.android.material.textview.MaterialTextView

/**
 * partnerEntity may be null. In that case every field that has a fallback shows a dash.
 */
open class PartnersDialogDetailsFragmentCro(private val partnerEntity: PartnerEntity? = null) :
    PartnersDialogDetailsFragment(partnerEntity) {

    override fun displayPartnerDetailsOnDialog() {
        // requireView() throws if there is no view yet. The "?.apply" skips the block when the
        // layout lacks this id.
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.editPartnerButton)?.apply {
            // Dismisses this dialog first, then shows the edit dialog with the same entity. It
            // passes on this fragment's target fragment.
            setOnClickListener {
                dialog?.dismiss()
                (PartnersDialogFragmentCro(partnerEntity))
                    .also { it ->
                        it.show(parentFragmentManager, "PartnersFragmentPartnersDialogFragment")
                        it.setTargetFragment(targetFragment, 0)
                    }
            }
        }
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerNames)?.apply {
            // Each name part falls back on its own. A first name with no last name shows the first
            // name, then a dash.
            text = getString(com.torratix.ecr.R.string.setting_partner_names,
                partnerEntity?.firstName ?: getString(com.torratix.ecr.R.string.dash),
                partnerEntity?.lastName ?: getString(com.torratix.ecr.R.string.dash))
        }
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerLocation)?.apply {
            text = getString(com.torratix.ecr.R.string.setting_partner_location,
                partnerEntity?.addressLine1 ?: getString(com.torratix.ecr.R.string.dash),
                partnerEntity?.city ?: getString(com.torratix.ecr.R.string.dash),
                partnerEntity?.zipCode ?: getString(com.torratix.ecr.R.string.dash))
        }
        // Dates go through DateUtils only when present, and a missing date stays null here.
        val partnerSinceDate: String? = partnerEntity?.createdAt?.let { DateUtils.getCustomDateString(it) }
        val partnerBirthDate: String? = partnerEntity?.birthDate?.let { DateUtils.getCustomDateString(it) }
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerEmail)?.apply {
            text = partnerEntity?.email ?: getString(com.torratix.ecr.R.string.dash)
        }
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerBirthday)?.apply {
            // A missing birth date shows a dash.
            text = partnerBirthDate ?: getString(com.torratix.ecr.R.string.dash)
        }
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerPhoneNumber)?.apply {
            text = partnerEntity?.phone ?: getString(com.torratix.ecr.R.string.dash)
        }
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerSlogan)?.apply {
            text = partnerEntity?.companyInformation ?: getString(com.torratix.ecr.R.string.dash)
        }
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerSince)?.apply {
            // This field has no dash fallback, so a missing creation date passes null as the text.
            text = partnerSinceDate
        }
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerCompany)?.apply {
            text = partnerEntity?.companyId
        }
        // Number, points and discount read nothing from the entity and always show a dash.
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerNumber)?.apply {
            text = getString(com.torratix.ecr.R.string.dash)
        }
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerPoints)?.apply {
            text =getString(com.torratix.ecr.R.string.dash)

        }
        requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerDiscount)?.apply {
            text = getString(com.torratix.ecr.R.string.dash)
        }
             requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.partnerCompany)?.apply {
                 text = partnerEntity?.vatId
                 ?:getString(com.torratix.ecr.R.string.dash)

        }
    }

    companion object {
        const val TAG = "PartnersDialogDetailsFragmentCro"
        }
}
