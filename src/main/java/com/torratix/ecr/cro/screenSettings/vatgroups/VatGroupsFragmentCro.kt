/*
 * Shows the VAT group table inside a view stub and keeps it in step with a shared listener. The
 * table gets a fresh view model once at creation and again on each emission of the listener's live
 * data. Users with the WRITE_VATS permission can toggle a group's active state from the table.
 * Outside the demo app, a toggle calls the config service and shows a saving overlay until the
 * callback returns; on success it pushes true into the same live data so the table reloads. The
 * floating button opens the add-tax dialog with this fragment as its target, and onSuccess sends
 * the same reload signal.
 */
package com.torratix.ecr.cro.screenSettings.vatgroups

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.utils.VatSetupListener
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenSettings.vatgroups.VatGroupsViewModel
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.user.VatError
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.koin.android.ext.android.inject

class VatGroupsFragmentCro : BaseViewStubFragment() {

    companion object {
        const val TAG = "VatGroupsFragment"
    }

    override fun getViewStubLayoutResource(): Int = R.layout.fragment_vat_groups

    private val vatSetupListener: VatSetupListener by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity(this).mainDrawer.configure(MainDrawer.Behavior.LOCKED)
        requireView().findViewById<VatGroupsDataTableCro>(R.id.dataTableVatGroupsCro).numberFormatter = (
            numberFormatter
        )
        // Observing with viewLifecycleOwner ties the subscription to the view's lifecycle, and the
        // direct call below fills the table without waiting for an emission.
        vatSetupListener.liveDataListener.observe(
            viewLifecycleOwner
        ) {
            setVatGroups()
        }
        setVatGroups()

        // Without the permission no activate action is set, so the table has no toggle handler.
        if (ecrModel.userService.currentUserHasPermission("WRITE_VATS")) {
            requireView().findViewById<VatGroupsDataTableCro>(R.id.dataTableVatGroupsCro)?.activateAction = setActivateAction@{ _, item ->
                if ((activity as? MainActivityCro)?.isDemoApp() != true) {
                    // Items missing an id or active flag are skipped before the overlay appears,
                    // so it is never shown without a callback to hide it.
                    val index = item.id ?: return@setActivateAction
                    val isActive = item.active ?: return@setActivateAction
                    showSavingProgressBar()
                    // Sends the negated flag, so an item whose active is true is requested as
                    // false.
                    ecrModel.configService.config.vats.changeVatActiveState(index, !isActive) { _, error ->
                        hideSavingProgressBar()
                        if (error == null) {
                            requireView().findViewById<VatGroupsDataTableCro>(R.id.dataTableVatGroupsCro)?.invalidate()
                            vatSetupListener.liveDataListener.value = true
                        } else {
                            // Any failure gets the generic message, and a VatError replaces it
                            // with the VAT-specific text; with no context the message stays null
                            // and no snack is shown.
                            var message: String? = context?.getString(R.string.warehouse_activate_message_error)
                            // VAT errors get their own message
                            if(error is VatError){
                                message = context?.getString(R.string.last_vat_error)
                            }
                            activity?.run {
                                message?.let{ Snack.build(this).setText(it).setBackgroundColor(Snack.COLOR_ERROR).show() }
                            }
                        }
                    }
                }
            }
        }
        setActionListener()
    }

    /**
     * Builds a new VatGroupsViewModel on every call, assigning ecrModel first.
     */
    private fun setVatGroups() {
        requireView().findViewById<VatGroupsDataTableCro>(R.id.dataTableVatGroupsCro).ecrModel = ecrModel
        requireView().findViewById<VatGroupsDataTableCro>(R.id.dataTableVatGroupsCro).setViewModel(VatGroupsViewModel(ecrModel,true), this )
    }

    /**
     * Both overlay helpers post to the UI thread so they work from any thread, including the
     * service callback.
     */
    private fun showSavingProgressBar() {
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.progressSaving)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.progressBarSavingText)?.visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBarSaving)?.visibility = View.VISIBLE
        }
    }
    internal fun hideSavingProgressBar() {
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.progressSaving)?.visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.progressBarSavingText)?.visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.progressBarSaving)?.visibility = View.GONE
        }
    }

    private fun setActionListener() {
        requireView().findViewById<FloatingActionButton>(R.id.createNewVatFab)?.setOnClickListener {
            openAddConsumptionTaxDialog()
        }
    }
    private fun openAddConsumptionTaxDialog() {
        // Returns without opening the dialog when no fragment manager is available.
        val fragmentManager = fragmentManager ?: return
        val modalVatProps = AddConsumptionTaxFragmentCro().apply {
            setTargetFragment(
                this@VatGroupsFragmentCro,
                0
            )
        }
        modalVatProps.show(
            fragmentManager,
            "VatGroupsFragmentAddConsumptionTaxFragmentCro"
        )
    }
    /**
     * Setting true makes the observer in onViewCreated rebuild the table's view model.
     */
    fun onSuccess() {
        vatSetupListener.liveDataListener.value = true
    }
}
