/*
 * Declares empty sub-interfaces of the two PartnersView contracts, so Croatian screens have their
 * own types and still satisfy code that expects the base contracts.
 */
package com.torratix.ecr.cro.screenSettings.partners

import com.torratix.ecr.screenSettings.partners.PartnersView

/**
 * View contracts of the Croatian partners screens; they add nothing to the base contracts but
 * mark the Croatian list fragment and edit dialog.
 */
interface PartnersViewCro {
    interface BaseFragment : PartnersView.BaseFragment
    interface PartnersDialog : PartnersView.PartnersDialog
}
