/*
 * Shows a dialog that either creates a new warehouse (when no entity is passed) or renames the
 * given one, and reports the result through a snackbar or to the fragment that opened it. When the
 * view is created, configureDialog sets up the name field, and the confirm button leads to
 * confirm, which validates the name and picks createWarehouse or saveWarehouse. Both call the
 * asynchronous warehouse provider, and on success notify the target fragment's onDialogClosed
 * before dismissing. The entity is saved to and restored from the instance bundle so a recreated
 * dialog stays in edit mode. The dialog also acts as delegate for a nested create dialog: when
 * that one closes, it broadcasts an update and reloads the warehouse spinner.
 */
package com.torratix.ecr.screenWarehouse.warehouse

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.WarehouseSpinnerDelegate
import com.torratix.ecr.views.WarehousesSpinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.torratix.ecrmodel.entity.warehouse.WarehouseProvider

/**
 * A null entity puts the dialog in create mode; a non-null entity puts it in edit mode, and
 * confirm reads this property to choose.
 */
class WarehouseDialogFragment(var entity: WarehouseEntity? = null) : BaseDialogFragment(), WarehouseSpinnerDelegate, WarehousesDialogFragmentDelegate {

    /**
     * Set only in edit mode by configureDialog. Once true it stays true, because
     * isDefaultWarehouse only ever assigns true.
     */
    private var isDefaultWarehouse = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_warehouse, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the entity under EXTRA_WAREHOUSE so onViewStateRestored can put the dialog back
        // into edit mode after recreation.
        outState.putSerializable(EXTRA_WAREHOUSE, entity)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        savedInstanceState?.let { bundle ->
            bundle.getSerializable(EXTRA_WAREHOUSE)?.let {
                // The type check ignores any other value stored under the key. After a restore,
                // configureDialog runs again with the restored entity.
                if (it is WarehouseEntity) {
                    entity = it
                    configureDialog()

                }
            }
        }
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDialog()

        requireView().findViewById<MaterialButton>(R.id.confirmWarehouseButton).setOnClickListener {
            confirm()
        }

        requireView().findViewById<MaterialButton>(R.id.cancelWarehouseButton).setOnClickListener {
            dialog?.dismiss()
        }
    }

    /**
     * The counter and the LengthFilter both use WAREHOUSE_MAX_LENGTH, so the counter shows the
     * limit and typing past it is blocked. In edit mode it also changes the title, pre-fills the
     * current name and relabels the confirm button as save.
     */
    private fun configureDialog() {
        requireView().findViewById<TextInputLayout>(R.id.warehouseNameInputLayout).isCounterEnabled = true
        requireView().findViewById<TextInputLayout>(R.id.warehouseNameInputLayout).counterMaxLength = WarehouseProvider.WAREHOUSE_MAX_LENGTH
        requireView().findViewById<TextInputEditText>(R.id.warehouseName).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(WarehouseProvider.WAREHOUSE_MAX_LENGTH))

        entity?.let {
            requireView().findViewById<MaterialTextView>(R.id.titleTextView).text = resources.getText(R.string.warehouse_title)
            requireView().findViewById<TextInputEditText>(R.id.warehouseName).setText(it.name)
            requireView().findViewById<MaterialButton>(R.id.confirmWarehouseButton).text = this.resources.getText(R.string.button_save, null)
            isDefaultWarehouse = isDefaultWarehouse(it)
        }
    }

    private fun confirm() {

        // The button is disabled first so repeated taps cannot submit twice. It is enabled again
        // on the empty-name path and when the provider reports an error.
        requireView().findViewById<MaterialButton>(R.id.confirmWarehouseButton).isEnabled = false
        // Trimming happens before newline removal, so " a\n b " becomes "a\n b" and then "a b".
        val name = requireView().findViewById<TextInputEditText>(R.id.warehouseName).text.toString().trim().replace("\n", "")

        // A name made only of whitespace trims to empty and shows the field error here.
        if (name.isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.warehouseNameInputLayout).error = getString(R.string.error_field_empty)
            requireView().findViewById<MaterialButton>(R.id.confirmWarehouseButton).isEnabled = true
            return
        }

        // Clears an error left over from an earlier empty submission.
        requireView().findViewById<TextInputLayout>(R.id.warehouseNameInputLayout).error = null
        entity.let { warehouse ->
            if(warehouse == null){
                createWarehouse(name)
            }else{
                saveWarehouse(warehouse, name)
            }
        }
    }

    private fun createWarehouse(name: String) {
        // The provider callback receives either an error or the created entity. The error path
        // shows a snackbar above the dialog footer and re-enables confirm. If the fragment has no
        // context, neither path does anything.
        ecrModel.warehouseProvider.add(name) { entity, e ->
            e?.let {
                context?.let { context ->
                    Snack.build(context, dialog?.window)
                        .setText(it.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                    view?.findViewById<MaterialButton>(R.id.confirmWarehouseButton)?.isEnabled = true
                }
            } ?: context?.let {
                // The success message uses the returned entity's name, or an empty string if the
                // callback gives none.
                var string = it.getString(
                    R.string.warehouse_item_saved,
                    entity?.name ?: ""
                )

                // A target that does not implement the delegate gets no notification, but the
                // dialog is still dismissed.
                var callback = targetFragment as? WarehousesDialogFragmentDelegate
                callback?.onDialogClosed(string, entity)
                dialog?.dismiss()
            }
        }
    }

    private fun saveWarehouse(editedWarehouse: WarehouseEntity?, name: String) {
        // An unchanged name closes the dialog without calling the provider.
        if (!dataHasChanges()) {
            dialog?.dismiss()
            return
        }

        editedWarehouse?.let {
            ecrModel.warehouseProvider.update(it, name) { entity, e ->
                e?.let {
                    context?.let { context ->
                        Snack.build(context, dialog?.window)
                            .setText(it.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                        view?.findViewById<MaterialButton>(R.id.confirmWarehouseButton)?.isEnabled = true
                    }
                } ?: context?.let {
                    // Unlike create, the message here uses the typed name rather than the returned
                    // entity's name.
                    var string = it.getString(
                        R.string.warehouse_item_saved,
                        name
                    )

                    var callback = targetFragment as? WarehousesDialogFragmentDelegate
                    callback?.onDialogClosed(string, entity)
                    dialog?.dismiss()
                }
            }
        } ?: run {
            // Without a warehouse no update is sent, so confirm is re-enabled for another attempt.
            view?.findViewById<MaterialButton>(R.id.confirmWarehouseButton)?.isEnabled = true

        }
    }

    /**
     * Compares the entity's name with the raw field text, before any trimming. A name differing
     * only in surrounding spaces therefore counts as a change, and the update receives the trimmed
     * name. With a null entity this always returns true.
     */
    private fun dataHasChanges(): Boolean {
        val on_warehouse = entity?.name
        val in_warehouse = requireView().findViewById<TextInputEditText>(R.id.warehouseName)?.text.toString()

        return on_warehouse != in_warehouse
    }

    override fun didPressCreateWarehouse() {
        // Opens a fresh create-mode dialog with this fragment as its target, so the child's
        // success path calls this fragment's onDialogClosed.
        this.fragmentManager?.let { fm ->
            val dialog = WarehouseDialogFragment()
            dialog.setTargetFragment(this, 0)
            dialog.show(fm, "EditWarehousesDialog $TAG")
        }
    }

    companion object {
        const val EXTRA_WAREHOUSE = "com.torratix.ecr.extra.EXTRA_WAREHOUSE"
        const val TAG = "EditWarehousesDialog"
    }

    private fun isDefaultWarehouse(currentWarehouse: WarehouseEntity): Boolean {
        // Uses WarehouseEntity equality to compare against the provider's default warehouse. The
        // returned value is the field, so an earlier true result is kept.
        ecrModel.warehouseProvider.getDefaultWarehouseOrNull()?.let {
            if (currentWarehouse == it) {
                isDefaultWarehouse = true
            }
        }

        return isDefaultWarehouse
    }

    override fun onDialogClosed(snackMessage: String?, entity: WarehouseEntity?){

        // Runs only when the nested dialog produced a warehouse. The local broadcast carries only
        // an action and a category, so receivers must reload the data themselves. The spinner is
        // then reloaded with the new warehouse selected.
        entity?.let { warehouse ->
            context?.let {
                val intent = Intent().apply {
                    setAction("com.torratix.ecr.WAREHOUSE_UPDATED")
                    addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
                }
                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }

            requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).reloadAndSelectWarehouse(warehouse)

        }
    }

}
