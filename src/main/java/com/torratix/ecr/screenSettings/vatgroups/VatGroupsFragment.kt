/*
 * Hosts the VAT group table on a settings screen with the drawer locked, and hands the table the
 * shared model, the number formatter and a paged view model. Only users holding the WRITE_VATS
 * permission get an activate handler; for others the row action stays inert. The handler asks the
 * VAT configuration to invert a row's active flag. When the callback reports back, it either
 * invalidates the table or shows an error snack.
 */
package com.torratix.ecr.screenSettings.vatgroups

import android.os.Bundle
import android.view.View
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.user.VatError

open class VatGroupsFragment : BaseViewStubFragment() {

    override fun getViewStubLayoutResource() = R.layout.fragment_vat_groups

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        requireView().findViewById<VatGroupsDataTable>(R.id.dataTableVatGroups).apply {
            numberFormatter = this@VatGroupsFragment.numberFormatter
            ecrModel = this@VatGroupsFragment.ecrModel
            setViewModel(VatGroupsViewModel(this@VatGroupsFragment.ecrModel), this@VatGroupsFragment)
        }

        if (ecrModel.userService.currentUserHasPermission("WRITE_VATS")) {
            requireView().findViewById<VatGroupsDataTable>(R.id.dataTableVatGroups)?.apply {
                activateAction = { _, vat ->
                    val vatId = vat.id
                    val vatActive = vat.active
                    if (vatId != null && vatActive != null) {
                        // Rows that lack an id or an active flag are skipped without any message;
                        // otherwise the request asks for the opposite of the current state, so a
                        // row with active true sends false.
                        this@VatGroupsFragment.ecrModel.configService.config.vats
                            .changeVatActiveState(vatId, !vatActive) { _, error ->
                                if (error == null) {
                                    // Looked up again inside the callback rather than captured;
                                    // nothing is refreshed if the view is gone when the result
                                    // arrives.
                                    this@VatGroupsFragment.view?.findViewById<VatGroupsDataTable>(R.id.dataTableVatGroups)?.invalidate()
                                } else {
                                    // Uses the generic error text by default and replaces it with
                                    // the VAT-specific text when the error is a VatError; both
                                    // lookups give null once the fragment has no context.
                                    var message: String? = this@VatGroupsFragment.context?.getString(R.string.warehouse_activate_message_error)
                                    if (error is VatError) {
                                        message = this@VatGroupsFragment.context?.getString(R.string.last_vat_error)
                                    }
                                    // No snack appears without an attached activity or a resolved
                                    // message.
                                    activity?.let {
                                        if (message != null) {
                                            Snack.build(it)
                                                .setText(message)
                                                .setBackgroundColor(Snack.COLOR_ERROR)
                                                .show()
                                        }
                                    }
                                }
                            }
                    }
                }
            }
        }
    }

    companion object {

        const val TAG = "VatGroupsFragment"

    }

}
