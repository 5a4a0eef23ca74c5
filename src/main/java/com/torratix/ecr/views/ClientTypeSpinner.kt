/*
 * Drop-down picker of ClientType values, built on an AutoCompleteTextView inside the Spinner
 * layout. Its list stays empty until ecrModel is set. Assigning ecrModel or fragmentManager
 * rebuilds the list from every ClientType value and refreshes the adapter, which wraps that same
 * list. A choice, whether tapped or set through selectClientType or selectItem, is stored in
 * selectedClientType, shown as its local label and reported to onClientTypeSelected.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.FragmentManager

import com.torratix.ecr.R
import com.torratix.ecr.screenSettings.partners.localLabel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.partners.ClientType
import com.google.android.material.textview.MaterialTextView

class ClientTypeSpinner(context: Context, attributeSet: AttributeSet)
    : Spinner(context, R.layout.view_client_type_spinner, attributeSet)
{
    val defaultClientType: ClientType
        get() = ClientType.RESIDENTIAL

    var ecrModel : Model? = null
        set(value) {
            field = value
            reload()
        }

    fun setFragmentManager(fragmentManager: FragmentManager?) { this.fragmentManager = fragmentManager }
    /**
     * JvmName renames the generated setter so it does not clash on the JVM with the explicit
     * setFragmentManager function above.
     */
    @set:JvmName("assignFragmentManager") var fragmentManager : FragmentManager? = null
        set(value) {
            field = value
            reload()
        }
    /**
     * This list is the adapter's backing list, so reload changes it in place and then only needs
     * notifyDataSetChanged.
     */
    private val clientTypeView = arrayListOf<ClientType>()
    var onReload : (() -> Unit)? = null

    fun setOnClientTypeSelected(onClientTypeSelected: ((ClientType?) -> Unit)?) { this.onClientTypeSelected = onClientTypeSelected }
    @set:JvmName("assignOnClientTypeSelected") var onClientTypeSelected: ((ClientType?) -> Unit)? = null
    var selectedClientType: ClientType? = null
        private set

    /**
     * This block runs after clientTypeView is initialised; moving it above that property would
     * pass null to setList.
     */
    init {
        setList(clientTypeView)
    }

    private fun applyText(type: ClientType?) {
        val label = type?.localLabel(context)
        // Passing false to setText keeps the field from filtering and opening the drop-down; a
        // null type shows empty text.
        findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).setText(label ?: "", false)
    }

    fun selectClientType(type: ClientType?) {
        selectedClientType = type
        applyText(type)
        onClientTypeSelected?.invoke(type)
    }

    private fun reload(completion: (() -> Unit)? = null) {
        // The spinner is disabled while the list is rebuilt. With no model the list is left empty,
        // so the drop-down has no entries.
        isEnabled = false
        clientTypeView.clear()
        ecrModel?.let {
            clientTypeView.addAll(ClientType.values())
        }

        (findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        isEnabled = true
        completion?.invoke()
        onReload?.invoke()
    }

    class ClientTypeSpinnerAdapter<T>(context: Context, resource: Int, private val objects: ArrayList<T>) : ArrayAdapter<T>(context, resource, objects) {
        private val resource: Int = resource
        override fun getCount(): Int  = objects.size
        override fun getItem(position: Int): T? = objects.getOrNull(position)
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // The item layout is inflated only when no recycled view is given. If inflation yields
            // null, the Error below is thrown after the label step.
            if (convertView == null) {
                convertView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater)
                    ?.inflate(resource, null)
            }
            val item = objects.getOrNull(position)
            // ClientType items use their local label and other items use toString; an out-of-range
            // position gives an empty label.
            val label = if (item is ClientType) {
                item.localLabel(context)
            } else item?.toString() ?: ""
            convertView?.findViewById<MaterialTextView>(R.id.clientTypeName)?.text = label

            if (convertView == null) {
                throw Error("Missing View for ClientTypeAdapter")
            }

            return convertView
        }
        fun hasItem(item : T) : Boolean {
            return objects.contains(item)
        }
    }

    override fun <T> setList(list: ArrayList<T>){
        if (isCb701()) {
            findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).dropDownHeight = 300
        } else {
            findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).dropDownHeight = 350
        }

        val adapter = ClientTypeSpinnerAdapter<T>(context, R.layout.holder_spinner_client_type_item, list)
        findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).setAdapter(adapter)
        findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).setOnItemClickListener { _, _, index, _ ->
            selectClientType(clientTypeView.getOrNull(index))
            setError(null)
        }
    }

    override fun <T> selectItem(item : T){
        val adapter = findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).adapter as? ClientTypeSpinnerAdapter<T>
        adapter?.let {
            // Non-ClientType items and items not in the adapter are ignored, which leaves
            // selectedClientType unchanged.
            val foundType = item as? ClientType ?: return
            if (adapter.hasItem(item)) {
                selectedClientType = foundType
                onClientTypeSelected?.invoke(foundType)
                applyText(foundType)
                setSelectedItem(foundType)
            }
        }
    }
    companion object {
        const val TAG = "ClientTypeSpinner"
    }
}
