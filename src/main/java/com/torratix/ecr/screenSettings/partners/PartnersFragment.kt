/*
 * Shows the partner list in a data table and wires create, edit, details and delete actions
 * according to the current user's permissions. A presenter, created in onCreate unless
 * setPresenter supplied one first, receives setupActions and the dialog requests. The fragment
 * implements the view side: it enables the create button and the edit and details row actions, and
 * it opens the dialogs. The client and supplier chips and the name field rebuild a BSON query on
 * each change. Each time, they replace the table's view model with one built from that query.
 * Dialog results and delete completions both end in onPartnerDialogComplete, which shows a snack
 * and invalidates the table.
 */
package com.torratix.ecr.screenSettings.partners

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.user.AppPermission
import kotlinx.android.synthetic.main.fragment_settings_partners.*
import org.bson.Document

open class PartnersFragment : BaseViewStubFragment(), PartnerDialogDelegate, PartnersView.BaseFragment {

    private lateinit var presenter: PartnersPresenter.BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // The isInitialized check keeps a presenter injected through setPresenter before onCreate,
        // instead of overwriting it, and avoids reading an unset lateinit.
        if (!this::presenter.isInitialized) {
            presenter = createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_settings_partners
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The table gets the model before its first view model, which is built without a filter.
        dataTablePartners.ecrModel = ecrModel
        dataTablePartners.setViewModel(PartnersViewModel(), this)
        // Without CREATE_EDIT_PARTNER, the create button is hidden and setupActions is never
        // requested here.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PARTNER)) {
            presenter.setupActions()
        } else {
            createNewPartnerFab.visibility = View.GONE
        }
        // The delete row action exists only for users holding DELETE_PARTNER.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.DELETE_PARTNER)) {
            setupDeleteAction()
        }
        initializeFilterByPartnerName()
        initializeFilter()
    }

    override fun setupCreatePartnerButton() {
        createNewPartnerFab.show()
        createNewPartnerFab.setOnClickListener { presenter.showPartnersDialog(null) }
    }

    override fun setupEditAction() {
        dataTablePartners.primaryAction = { _, row ->
            presenter.showPartnersDialog(row.partnerEntity)
        }
    }

    override fun setupDetailsAction() {
        dataTablePartners.primaryDetailsAction = { _, row ->
            presenter.showPartnersDetailsDialog(row.partnerEntity)
        }
    }

    /**
     * Deletion is refused with a warning snack when an action references the partner's id. A
     * partner with a null _id skips that lookup and goes straight to the confirmation dialog.
     */
    private fun setupDeleteAction() {
        dataTablePartners.deleteAction = { _, row ->
            // Partners referenced by an action cannot be deleted
            val action = row.partnerEntity._id?.let { ecrModel.actionProvider.findActionByPartnerId(it) }
            if (action != null) {
                context?.let {
                    Snack.build(it)
                            .setText(it.getString(R.string.msg_client_has_related_action))
                            .setBackgroundColor(Snack.COLOR_WARNING)
                            .show()
                }
            } else {
                // The dialog is built only while the fragment has a context. Otherwise every
                // following null-safe call is skipped, and nothing is shown.
                val confirmDeleteDialog = context?.let { ConfirmDeleteDialog(it) }
                confirmDeleteDialog?.setMessage(
                        getString(R.string.settings_partners_delete_title, row.partnerEntity.name)
                )
                confirmDeleteDialog?.onConfirm = {
                    deletePartner(row.partnerEntity)
                }
                confirmDeleteDialog?.show()
            }
        }
    }

    /**
     * Sends nothing when the partner or its _id is null. In the callback, the outcome is reported
     * with no dialog, so an error snack attaches to the default window. The callback then
     * invalidates the table.
     */
    fun deletePartner(partner: PartnerEntity?) {
        partner?._id?.let {
            ecrModel.partnerProvider.delete(it) { _, error ->
                error?.let { Log.e(TAG, "error when deleting partner: $it") }
                context?.let {
                    val message = it.getString(R.string.settings_partner_deleted, partner?.name)
                    onPartnerDialogComplete(partner, error as Error?, message, null)
                }
                dataTablePartners?.invalidate()
            }

        }

    }

    /**
     * An error snack is given the dialog's window when baseDialog is passed, so it appears over
     * that dialog rather than behind it.
     */
    override fun onPartnerDialogComplete(partner: PartnerEntity?, error: Error?, message: String, baseDialog: BaseDialogFragment?) {
        if (error == null) {
            context?.let {
                Snack.build(it)
                        .setText(message)
                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                        .show()
            }
        } else {
            context?.let {
                Snack.build(it, baseDialog?.dialog?.window)
                        .setText(error.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
            }
        }
        dataTablePartners?.invalidate()
    }

    /**
     * Both chips share the same handler shape. Checked sets the check icon and the active tint,
     * unchecked removes the icon and sets the inactive tint. Each then drops focus from the name
     * field, hides the keyboard and reapplies the filter.
     */
    private fun initializeFilter() {
        filterClientPartner.isCheckable = true
        filterClientPartner.addOnCheckedChangeListener { button, isChecked ->
            if (isChecked) {
                context?.let { context ->
                    button.icon = context.getDrawable(R.drawable.ic_check)
                    button.backgroundTintList = context.resources.getColorStateList(R.color.colorFilterButtonActive, null)
                }
            } else {
                context?.let { context ->
                    button.icon = null
                    button.backgroundTintList = context.resources.getColorStateList(R.color.colorFilterButtonInactive, null)
                }
            }
            filterPartnerNameText.clearFocus()
            hostActivity(this).hideKeyboard(view)
            createFilterAndApply()
        }
        filterSupplierPartner.isCheckable = true
        filterSupplierPartner.addOnCheckedChangeListener { button, isChecked ->
            if (isChecked) {
                context?.let { context ->
                    button.icon = context.getDrawable(R.drawable.ic_check)
                    button.backgroundTintList = context.resources.getColorStateList(R.color.colorFilterButtonActive, null)
                }
            } else {
                context?.let { context ->
                    button.icon = null
                    button.backgroundTintList = context.resources.getColorStateList(R.color.colorFilterButtonInactive, null)
                }
            }
            filterPartnerNameText.clearFocus()
            hostActivity(this).hideKeyboard(view)
            createFilterAndApply()
        }
        // Clearing the text fires afterTextChanged, which reapplies the filter, so this listener
        // need not call createFilterAndApply itself.
        filterPartnerNameLayout.setEndIconOnClickListener {
            filterPartnerNameText.text?.clear()
            filterPartnerNameText.clearFocus()
            hostActivity(this).hideKeyboard(view)
        }

    }

    private fun initializeFilterByPartnerName() {
        filterPartnerNameText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Every edit, including a clear, rebuilds and applies the whole query.
            override fun afterTextChanged(s: Editable?) {
                createFilterAndApply()
            }
        })
    }

    /**
     * Deleted partners are always excluded. A chip adds a constraint only while it is checked, so
     * an unchecked chip means no restriction rather than false. For example, with client checked,
     * supplier unchecked and text "ann", the query is {deleted: false, isClient: true, $or: [name,
     * firstName, lastName each matching regex "ann" with option "i"]}. With both chips checked,
     * both flags must be true.
     */
    private fun createFilterAndApply() {
        var filter = Document().append("deleted", false)
        if (filterClientPartner.isChecked) {
            filter = filter.append("isClient", filterClientPartner.isChecked)
        }
        if (filterSupplierPartner.isChecked) {
            filter = filter.append("isSupplier", filterSupplierPartner.isChecked)
        }

        // Case-insensitive match of the typed text against any of the name fields
        if (!filterPartnerNameText.text.isNullOrBlank()) {
            // The key is the literal "$or", escaped from Kotlin string templates. The typed text
            // goes in as a regex as-is, so characters such as "." or "*" act as regex operators.
            filter = filter.append(
                "\$or",
                listOf(
                    Document("name", Document("\$regex", filterPartnerNameText.text.toString()).append("\$options", "i")),
                    Document("firstName", Document("\$regex", filterPartnerNameText.text.toString()).append("\$options", "i")),
                    Document("lastName", Document("\$regex", filterPartnerNameText.text.toString()).append("\$options", "i"))
                )
            )
        }
        applyFilterToViewModel(filter)
    }

    /**
     * Each change installs a fresh view model instead of altering the current one.
     */
    private fun applyFilterToViewModel(filter: Document) {
        dataTablePartners.setViewModel(PartnersViewModel(filter), this)
    }

    override fun setPresenter(presenter: PartnersPresenter.BaseFragment) {
        this.presenter = presenter
    }

    override fun createPresenter(): PartnersPresenter.BaseFragment {
        return PartnersPresenterImpl(this)
    }

    /**
     * A null partner opens the dialog for creating a partner, as the create button does. Setting
     * this fragment as the target gives the dialog a reference back to this PartnerDialogDelegate.
     */
    override fun showPartnersDialog(partner: PartnerEntity?) {
        val dialog = PartnersDialogFragment(partner)
        dialog.show(parentFragmentManager, TAG + "PartnersDialogFragment")
        dialog.setTargetFragment(this, 0)
    }

    override fun showPartnersDetailsDialog(partner: PartnerEntity?) {
        val dialog = PartnersDialogDetailsFragment(partner)
        dialog.show(parentFragmentManager, TAG + "PartnersDialogDetailsFragment")
        dialog.setTargetFragment(this, 0)
    }

    companion object {
        /**
         * Used as the log tag and as the prefix of the dialog fragment tags.
         */
        const val TAG = "PartnersFragment"
    }

}
