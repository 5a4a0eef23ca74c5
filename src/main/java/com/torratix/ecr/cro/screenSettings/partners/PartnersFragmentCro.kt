/*
 * Builds this variant's partners settings screen by inflating a generic view-stub container,
 * swapping in the partners layout and passing the root to afterViewStubInflated. It creates a
 * PartnersPresenterCroImpl bound to itself and opens either the partner dialog or the details
 * dialog for a partner, which may be null.
 */
package com.torratix.ecr.cro.screenSettings.partners

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenSettings.partners.PartnersFragment
import com.torratix.ecr.screenSettings.partners.PartnersPresenter
import com.torratix.ecrmodel.entity.partners.PartnerEntity

class PartnersFragmentCro : PartnersFragment(), PartnersViewCro.BaseFragment {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.fragment_viewstub, container, false)
        val viewStub = rootView.findViewById<ViewStub>(R.id.fragmentViewStub)
        // The layout resource has to be set before inflate(), which replaces the stub inside
        // rootView with that layout.
        viewStub.layoutResource = getViewStubLayoutResource()
        viewStub.inflate()
        afterViewStubInflated(rootView)
        return rootView
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_settings_partners
    }

    override fun showPartnersDialog(partner: PartnerEntity?) {
        val partnersDialog = PartnersDialogFragmentCro(partner)
        partnersDialog.show(parentFragmentManager, "PartnersFragmentPartnersDialogFragment")
        // The target fragment is set after show() with request code 0, so the dialog can reach
        // this fragment as its target.
        partnersDialog.setTargetFragment(this@PartnersFragmentCro, 0)
    }

    override fun createPresenter(): PartnersPresenter.BaseFragment {
        return PartnersPresenterCroImpl(this)
    }

    override fun showPartnersDetailsDialog(partner: PartnerEntity?) {
        val partnersDialog = PartnersDialogDetailsFragmentCro(partner)
        partnersDialog.show(parentFragmentManager, "PartnersFragmentPartnersDialogDetailsFragmentCro")
        partnersDialog.setTargetFragment(this, 0)
    }
}
