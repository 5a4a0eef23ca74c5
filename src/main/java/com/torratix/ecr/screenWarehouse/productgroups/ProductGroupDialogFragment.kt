/*
 * Shows a dialog for creating a new product group, or for editing the group passed in as entity,
 * with fields for a name, a parent group, an order printer and a colour. onViewCreated fills the
 * views through configureDialog. For an edited group, configureDialog asks the ecrModel providers
 * asynchronously for the group's parent, its printer and whether it is the default group. confirm
 * validates the name and sends the input to createProductGroup or saveProductGroup; on success
 * these notify the target fragment through onDialogClosed and dismiss the dialog. The entity and
 * the current selections are written to the saved-state bundle and reapplied in
 * onViewStateRestored.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.GroupSpinnerDelegate
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.ProductGroupColor
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.productgroup.ProductGroupProvider
import kotlinx.android.synthetic.main.dialog_product_group.view.*

open class ProductGroupDialogFragment(var entity: GroupCatalogItemEntity? = null) : BaseDialogFragment(), GroupSpinnerDelegate,
    ProductGroupDialogFragmentDelegate, ProductGroupDialogFragmentView {

    // Created in onCreateView only if setPresenter has not already supplied one; onDialogClosed
    // forwards nested-dialog results to it.
    private lateinit var presenter: ProductGroupDialogFragmentPresenter

    // Set to true whenever the parent spinner reports through onGroupAdded that a group was added.
    private var hasChanges = false
    // Parent group last applied to the spinner, taken either from the edited group's groupId
    // lookup or from restored state.
    private var currentSelectedParentGroup: CatalogItemEntity? = null
    // True once the provider reports that the edited group equals its default group. It hides the
    // parent spinner and makes parentGroupHasChanges and parentGroupSameAsCurrentGroup ignore the
    // parent.
    internal var isDefaultGroup = false

    // Bundle keys for onSaveInstanceState and onViewStateRestored, plus the tag string under which
    // the dialog is shown.
    companion object {
        const val TAG = "EditProductGroupDialog"
        const val EXTRA_PRODUCT_GROUP = "com.torratix.ecr.extra.PRODUCT_GROUP_DIALOG"
        const val EXTRA_GROUP_NAME = "groupName"
        const val EXTRA_PARENT_GROUP = "parentGroup"
        const val EXTRA_ORDER_PRINTER = "orderPrinter"
        const val EXTRA_GROUP_COLOR = "groupColor"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Keeps a presenter injected through setPresenter before the view is built instead of
        // replacing it.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }

        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_product_group, container, false)
    }

    override fun setPresenter(presenter: ProductGroupDialogFragmentPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): ProductGroupDialogFragmentPresenter {
        return ProductGroupDialogFragmentPresenterImpl(this)
    }

    // Saves the user's unsaved input for every field, not just the entity, so a recreated dialog
    // shows what was typed or picked rather than the stored values.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_PRODUCT_GROUP, entity)

        val nameText = requireView().productGroupName?.text.toString()
        outState.putString(EXTRA_GROUP_NAME, nameText)

        val spinner = requireView().productGroupSpinner
        outState.putSerializable(EXTRA_PARENT_GROUP, spinner.selectedGroup)

        val printerSpinner = requireView().printerSpinner
        outState.putSerializable(EXTRA_ORDER_PRINTER, printerSpinner.selectedPrinter)

        val colorSpinner = requireView().colorSpinner
        outState.putSerializable(EXTRA_GROUP_COLOR, colorSpinner.selectedColor)
        super.onSaveInstanceState(outState)
    }

    // If a saved entity exists, configureDialog runs again with it. The saved name, parent,
    // printer and colour are then applied on top of the entity's values.
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_GROUP) as? GroupCatalogItemEntity)?.let {
            entity = it
            // isDefaultGroup is not in the bundle, so this uses the flag's current value. The
            // default-group lookup inside configureDialog calls hideDefaultGroupSpinner again when
            // it answers.
            hideDefaultGroupSpinner()
            configureDialog()
        }

        savedInstanceState?.getString(EXTRA_GROUP_NAME)?.let {
            requireView().productGroupName.setText(it)
        }

        (savedInstanceState?.getSerializable(EXTRA_PARENT_GROUP) as? GroupCatalogItemEntity)?.let {
            // Reloads the spinner's group list before selecting, so a group added in a nested
            // dialog can be selected.
            requireView().productGroupSpinner.reloadAndSelectGroup(it)
            currentSelectedParentGroup = it
        }

        (savedInstanceState?.getSerializable(EXTRA_ORDER_PRINTER) as? PrinterEntity)?.let {
            val spinner = requireView().printerSpinner
            spinner.setSelectedItem(it)
        }

        (savedInstanceState?.getSerializable(EXTRA_GROUP_COLOR) as? ProductGroupColor)?.let {
            val spinner = requireView().colorSpinner
            spinner.selectColor(it.colorHexCode)
        }
        super.onViewStateRestored(savedInstanceState)
    }

    // The confirm button stays disabled without a click listener only when the host is a
    // MainActivity whose canUseEcr is false. Any other host gets an enabled button.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDialog()

        val activity = context as? MainActivity
        if (activity != null && !activity.canUseEcr()) {
            requireView().confirmProductGroupButton?.isEnabled = false
        } else {
            requireView().confirmProductGroupButton?.isEnabled = true
            requireView().confirmProductGroupButton?.setOnClickListener { confirm() }
        }
        requireView().cancelProductGroupButton.setOnClickListener { this.dialog?.dismiss() }
    }

    // Wires the three spinners to ecrModel and sets up the name field for both modes. Only in edit
    // mode does it also prefill the fields from entity.
    private fun configureDialog() {
        configurePrinterSpinner()
        initializeColorSpinner()

        requireView().productGroupSpinner.ecrModel = ecrModel
        // The parent spinner uses the parent fragment manager, while the printer and colour
        // spinners use childFragmentManager.
        requireView().productGroupSpinner.fragmentManager = fragmentManager
        requireView().productGroupSpinner.onGroupAdded = { hasChanges = true }
        requireView().productGroupSpinner.delegate = this
        requireView().productGroupNameInputLayout.isCounterEnabled = true
        requireView().productGroupNameInputLayout.counterMaxLength = ProductGroupProvider.PRODUCT_GROUP_MAX_LENGTH
        // The LengthFilter cuts off typed or pasted text at the limit; the counter settings only
        // display the count.
        requireView().productGroupName.filters = arrayOf(InputFilter.LengthFilter(ProductGroupProvider.PRODUCT_GROUP_MAX_LENGTH))

        // Edit mode switches the title and button text and prefills the name. Parent and printer
        // are selected later, from callbacks.
        entity?.let { editedGroup ->
            requireView().titleTextView.text = resources.getText(R.string.product_group_title)
            requireView().productGroupName.setText(editedGroup.name)
            requireView().confirmProductGroupButton.text = resources.getText(R.string.button_save, null)
            editedGroup.groupId?.let {
                // The callback uses view? because it may run after the dialog's view is gone.
                ecrModel.productGroupProvider.getGroupByGroupId(it) { group ->
                    if (group != null) {
                        view?.productGroupSpinner?.selectGroup(group)
                        currentSelectedParentGroup = group
                    }
                }
            }
            // Stores the flag as it is when getDefaultGroup returns. The provider callback may set
            // it to true afterwards and then hides the parent spinner.
            isDefaultGroup = isDefaultGroup(editedGroup)

            requireView().productGroupSpinner?.onGroupAdded = { hasChanges = true }
            editedGroup.printerId?.let {
                ecrModel.printerProvider.findById(it) { printer ->
                    if (printer != null) {
                        view?.printerSpinner?.selectPrinter(printer)
                    }
                }
            }
        }

        requireView().colorSpinner.ecrModel = ecrModel

        // Takes the colour from the stored copy of the group. If that copy has no colour, the
        // spinner's default colour is used.
        entity?._id?.let { id ->
            val group = CatalogItemAdapter().findGroupById(id)
            requireView().colorSpinner.selectColor(
                group?.hexColorCode ?: requireView().colorSpinner.defaultColor.colorHexCode
            )
        }

        val application = context?.applicationContext as? Application
        // The printer spinner is hidden only when the context is an Application with
        // printOrderEnabled false.
        if (application != null && !application.printOrderEnabled) {
            requireView().printerSpinner.visibility = View.GONE
        }
    }

    private fun configurePrinterSpinner() {
        requireView().printerSpinner.ecrModel = ecrModel
        requireView().printerSpinner.fragmentManager = childFragmentManager
    }

    private fun initializeColorSpinner() {
        requireView().colorSpinner.ecrModel = ecrModel
        requireView().colorSpinner.fragmentManager = childFragmentManager
    }

    // The button is disabled first so a second tap cannot submit twice. It is re-enabled on the
    // empty-name path and on the validation and error paths further on.
    private fun confirm() {
        requireView().confirmProductGroupButton.isEnabled = false

        // For example, "  Hot\nDrinks " becomes "Hot\nDrinks" after trim and then "HotDrinks"
        // after the newline is removed.
        val name = requireView().productGroupName.text.toString().trim().replace("\n", "")

        if (name.isEmpty()) {
            requireView().productGroupNameInputLayout.error = getString(R.string.error_field_empty)

            requireView().confirmProductGroupButton.isEnabled = true
            return
        }
        requireView().productGroupNameInputLayout.error = null

        val parentGroup = requireView().productGroupSpinner?.selectedGroup
        val orderPrinter = requireView().printerSpinner.selectedPrinter
        val color = requireView().colorSpinner.selectedColor

        // Create or update runs only when a parent group is selected. entity decides between the
        // two.
        parentGroup?.let {
            if (entity == null) {
                createProductGroup(name, it, orderPrinter?._id, color?.colorHexCode)
            } else {
                saveProductGroup(entity, name, it, orderPrinter?._id, color?.colorHexCode)
            }
        }
    }

    private fun createProductGroup(
        name: String,
        parentGroup: GroupCatalogItemEntity,
        printerId: EntityId?,
        hexColorCode: String? = null
    ) {
        // On error, shows the message above the dialog footer and re-enables confirm. On success,
        // passes the new group to the target fragment and dismisses.
        ecrModel.productGroupProvider.add(name, parentGroup, printerId, hexColorCode) { newGroup, error ->
            if (error != null) {
                context?.let {
                    Snack.build(it, dialog?.window)
                        .setText(error.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()

                    requireView().confirmProductGroupButton?.isEnabled = true
                }
                return@add
            }
            context?.let {
                val snackMessage =
                    it.getString(R.string.warehouse_item_saved, newGroup?.name ?: "")
                (targetFragment as? ProductGroupDialogFragmentDelegate)?.onDialogClosed(snackMessage, newGroup)
                dialog?.dismiss()
            }
        }
    }

    private fun saveProductGroup(
        editedGroup: GroupCatalogItemEntity?,
        name: String,
        parentGroup: GroupCatalogItemEntity,
        printerId: EntityId?,
        hexColorCode: String? = null
    ) {
        // This is true when the selected parent is a descendant of the edited group. For example,
        // when editing A with child B and grandchild C, choosing C gives true, because A would
        // otherwise end up under its own subtree. It is null when nothing is selected.
        val cannotUpdateGroup = requireView().productGroupSpinner?.let {
            val selectedGroup = it.selectedGroup
            if (selectedGroup != null) {
                entity?.isGroupRelatedWithSelectedGroup(selectedGroup)
            } else {
                null
            }
        }

        if (cannotUpdateGroup == true) {
            context?.let {
                Snack.build(it)
                    .setText(getString(R.string.selected_group_validation_error))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
            requireView().confirmProductGroupButton.isEnabled = true
            return
        }

        // With nothing changed, closes with a success message but a null group, so the receiver
        // skips its broadcast and spinner reload.
        if (!dataHasChanges()) {
            context?.let {
                val snackMessage = it.getString(R.string.warehouse_item_saved, name)
                (targetFragment as? ProductGroupDialogFragmentDelegate)?.onDialogClosed(snackMessage, null)
                dialog?.dismiss()
            }
            return
        }

        // Choosing the edited group as its own parent aborts without a message; the default group
        // is exempt because its parent spinner is hidden.
        if (parentGroupSameAsCurrentGroup(isDefaultGroup)) {
            requireView().confirmProductGroupButton.isEnabled = true
            return
        }

        if (editedGroup == null) {
            requireView().confirmProductGroupButton.isEnabled = true
            return
        }

        // Same result handling as createProductGroup, except the success message uses the entered
        // name rather than the returned group's name.
        ecrModel.productGroupProvider.update(
            editedGroup,
            name,
            parentGroup,
            printerId,
            hexColorCode
        ) { updatedGroup, error ->
            if (error != null) {
                context?.let {
                    Snack.build(it, dialog?.window)
                        .setText(error.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()

                    requireView().confirmProductGroupButton?.isEnabled = true
                }
                return@update
            }

            context?.let {
                val snackMessage = it.getString(R.string.warehouse_item_saved, name)
                (targetFragment as? ProductGroupDialogFragmentDelegate)?.onDialogClosed(
                    snackMessage,
                    updatedGroup
                )
                dialog?.dismiss()
            }
        }
    }

    // Returns true if any of name, parent, printer or colour differs from entity. It compares the
    // raw field text, so "Drinks " against a stored "Drinks" counts as a change.
    private fun dataHasChanges(): Boolean {
        return !(this.entity?.name == requireView().productGroupName?.text.toString() &&
                parentGroupHasChanges().not() &&
                this.entity?.printerId == requireView().printerSpinner.selectedPrinter?._id &&
                this.entity?.hexColorCode == requireView().colorSpinner.selectedColor?.colorHexCode)
    }

    private fun parentGroupHasChanges(): Boolean {
        // Compares the selected parent with the parent stored on the edited group. The default
        // group's parent spinner is hidden, so its parent never counts as changed.
        val selected = requireView().productGroupSpinner?.selectedGroup
        return !isDefaultGroup && this.entity?.groupId != selected?._id
    }

    // Returns the flag before the asynchronous answer arrives. The callback only ever sets it to
    // true, never back to false.
    private fun isDefaultGroup(currentGroup: GroupCatalogItemEntity): Boolean {
        ecrModel.productGroupProvider.getDefaultGroup { group, error ->
            if (error == null && currentGroup == group) {
                isDefaultGroup = true
            }
            hideDefaultGroupSpinner()
        }
        return isDefaultGroup
    }

    internal fun hideDefaultGroupSpinner() {
        // Hides the whole parent-group row for the default group and shows it for any other group.
        requireView().editGroupSpinnerLayout?.visibility = if (isDefaultGroup) View.GONE else View.VISIBLE
    }

    // Collects all descendants of the group, recursively
    private fun filterAllRelatives(allGroups: List<GroupCatalogItemEntity>, group : GroupCatalogItemEntity): List<GroupCatalogItemEntity> {
        // Depth first: direct children are added, then each child's own descendants. Each level
        // filters the full list again, so the recursion ends only if the groupId links contain no
        // loop.
        val relatedChildren = ArrayList<GroupCatalogItemEntity>()
        val children: List<GroupCatalogItemEntity> = allGroups.filter { it.groupId == group._id }

        relatedChildren.addAll(children)
        children.forEach {
            relatedChildren.addAll(filterAllRelatives(allGroups, it))
        }
        return relatedChildren
    }

    private fun GroupCatalogItemEntity.isGroupRelatedWithSelectedGroup(selectedGroup: GroupCatalogItemEntity): Boolean {
        // Reads every group through a new CatalogItemAdapter at the moment of the check, rather
        // than using the spinner's list.
        val relatedChildren = filterAllRelatives(CatalogItemAdapter().findAllGroups().toList(), this)
        return relatedChildren.find { it._id == selectedGroup._id } != null
    }

    private fun parentGroupSameAsCurrentGroup(isDefaultGroup: Boolean): Boolean {
        return isDefaultGroup.not() && groupAreTheSame()
    }

    // Compares entity with the selected parent using the entity class's equality, not by _id.
    private fun groupAreTheSame() = this.entity == requireView().productGroupSpinner.selectedGroup

    // Opens a fresh create dialog with this dialog as its target, so its result arrives through
    // onDialogClosed here.
    override fun didPressCreateGroup() {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            ProductGroupDialogFragment().apply {
                this.setTargetFragment(this@ProductGroupDialogFragment, 0)
                this.show(fragmentManager, "ProductDialogFragment EditProductGroupDialog")
            }
        }
    }

    // Receives the result of a nested dialog opened by didPressCreateGroup and passes it to the
    // presenter.
    override fun onDialogClosed(snackMessage: String, group: GroupCatalogItemEntity?) {
        presenter.onProductGroupDialogClosed(snackMessage, group)
    }

    // With a group, broadcasts the warehouse-updated intent locally and reloads the parent spinner
    // with that group selected. With a null group, nothing happens.
    override fun onProductGroupDialogClosed(snackMessage: String, group: GroupCatalogItemEntity?) {
        group?.let {
            context?.let {
                val message = Intent("com.torratix.ecr.WAREHOUSE_UPDATED")
                message.addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
                LocalBroadcastManager.getInstance(it).sendBroadcast(message)
            }
            requireView().productGroupSpinner?.reloadAndSelectGroup(it)
        }
    }
}
