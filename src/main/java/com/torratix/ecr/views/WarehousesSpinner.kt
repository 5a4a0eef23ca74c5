/*
 * A warehouse picker whose drop-down lists "-" for no warehouse, then one entry per warehouse from
 * the model's warehouseProvider, then a trailing "+" that asks the delegate to create a warehouse.
 * Setting ecrModel or fragmentManager starts reload, which gets every warehouse through a
 * callback, rebuilds the names and then runs the completion and onReload. A click turns the list
 * position back into an entry of allWarehouses. After a warehouse is created,
 * reloadAndSelectWarehouse reloads, selects it and fires onWarehouseAdded.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.R
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity
import kotlinx.android.synthetic.main.view_vat_payer_spinner.view.*

class WarehousesSpinner(context: Context, attributeSet: AttributeSet) : Spinner(context, attributeSet) {

    companion object {
        const val TAG = "WarehousesSpinner"
    }

    // Display names follow the order of allWarehouses, shifted by one because of the leading "-".
    var warehousesNames: ArrayList<String> = arrayListOf("-", "+")
    private var allWarehouses: ArrayList<WarehouseEntity> = arrayListOf()
    // getSelectedWarehouse and the setX functions below share JVM signatures with the property
    // accessors, so each of those accessors is renamed with JvmName.
    fun getSelectedWarehouse() = selectedWarehouse
    @get:JvmName("selectedWarehouseValue") var selectedWarehouse: WarehouseEntity? = null
        private set
    var ecrModel: Model? = null
        set(newValue) {
            field = newValue
            reload()
        }
    fun setFragmentManager(fragmentManager: FragmentManager?) { this.fragmentManager = fragmentManager }
    @set:JvmName("assignFragmentManager") var fragmentManager: FragmentManager? = null
        set(newValue) {
            field = newValue
            reload()
        }
    fun setDelegate(delegate: WarehouseSpinnerDelegate?) { this.delegate = delegate }
    @set:JvmName("assignDelegate") var delegate: WarehouseSpinnerDelegate? = null
    fun setOnWarehouseAdded(onWarehouseAdded: (() -> Unit)?) { this.onWarehouseAdded = onWarehouseAdded }
    @set:JvmName("assignOnWarehouseAdded") var onWarehouseAdded: (() -> Unit)? = null
    fun setOnReload(onReload: (() -> Unit)?) { this.onReload = onReload }
    @set:JvmName("assignOnReload") var onReload: (() -> Unit)? = null
    fun setOnClick(onClick: (() -> Unit)?) { this.onClick = onClick }
    @set:JvmName("assignOnClick") var onClick: (() -> Unit)? = null

    init {
        setList(warehousesNames)
        // First entry is "-" (no warehouse), last entry is "+" (create a new warehouse)
        spinnerDropDown!!.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>, _: View?, i: Int, _: Long ->
            if (i == 0) {
                selectedWarehouse = null
                onClick?.invoke()
            } else if (i >= allWarehouses.size + 1) {
                // With two warehouses the names are -, first, second, +, so position 3 reaches
                // this branch because 3 >= 2 + 1.
                selectedWarehouse = null
                showNewWarehouseDialog()
                // The create entry is never kept as the selection; the text goes back to "-" and
                // no warehouse is selected.
                spinnerDropDown.setText(warehousesNames.first())
                onClick?.invoke()
            } else {
                // Position i maps to allWarehouses[i - 1], so position 2 selects the second
                // warehouse.
                selectedWarehouse = allWarehouses[i - 1]
                onClick?.invoke()
            }
        }
    }

    fun selectWarehouse(warehouse: WarehouseEntity) {
        selectedWarehouse = warehouse
        val warehouseName = if (warehouse.default == true) context?.getString(R.string.default_warehouse) ?: "-" else warehouse.name ?: "-"
        spinnerDropDown!!.setText(warehouseName)
    }

    fun clearWarehouseSelection() {
        selectedWarehouse = null
        spinnerDropDown!!.setText("-")
    }

    fun reloadAndSelectWarehouse(warehouse: WarehouseEntity) {

        reload {
            // This runs only after the names are rebuilt, so the new warehouse is already among
            // the entries when it is selected.
            selectWarehouse(warehouse)
            onWarehouseAdded?.invoke()
        }
    }

    private fun reload(completion: (() -> Unit)? = null) {
        isEnabled = false
        // Without a model nothing is fetched, and neither the completion nor onReload runs.
        ecrModel?.warehouseProvider?.getAll { warehouses ->
            allWarehouses = ArrayList(warehouses)
            // The names list is refilled in place because it is the instance handed to setList in
            // init.
            warehousesNames.clear()
            warehousesNames.add("-")
            this.allWarehouses.forEach {
                if (it.default == true) {
                    // The default warehouse is shown by its localized default name, the same as in
                    // selectWarehouse and the whisperer adapter.
                    context?.getString(R.string.default_warehouse)?.let { defaultName -> warehousesNames.add(defaultName) }
                } else {
                    warehousesNames.add(it.name ?: "?")
                }
            }
            warehousesNames.add("+")
            (spinnerDropDown.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
            isEnabled = true
            completion?.invoke()
            onReload?.invoke()
        }
    }

    private fun showNewWarehouseDialog() {
        delegate?.didPressCreateWarehouse()
    }

}
