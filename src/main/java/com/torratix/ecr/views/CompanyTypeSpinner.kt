/*
 * Lets the user pick a partner company type from a drop-down of all CompanyType enum values, shown
 * by their localised labels. Assigning ecrModel or fragmentManager calls reload, which refills
 * companyTypeView and refreshes the adapter without changing the current choice. A row tap goes
 * through selectItem. It checks the item is in the list, updates the text and selectedCompanyType,
 * then calls onCompanyTypeSelected. selectCompanyType does the same from code but skips the list
 * check.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.R
import com.torratix.ecr.screenSettings.partners.localLabel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.google.android.material.textview.MaterialTextView
import kotlinx.android.synthetic.main.view_company_type_spinner.view.*

class CompanyTypeSpinner(context: Context, attributeSet: AttributeSet) : Spinner(context, R.layout.view_company_type_spinner, attributeSet) {

    var ecrModel: Model? = null
        set(value) {
            field = value
            reload()
        }

    // Java-style setter kept next to the property; the property's own setter is renamed on the JVM
    // so the two signatures don't clash.
    fun setFragmentManager(fragmentManager: FragmentManager?) { this.fragmentManager = fragmentManager }
    // Any assignment, including null, triggers reload.
    @set:JvmName("assignFragmentManager") var fragmentManager: FragmentManager? = null
        set(value) {
            field = value
            reload()
        }

    // Not cleared by reload, so a choice survives a list refresh.
    var selectedCompanyType: CompanyType? = null
        private set

    fun setOnCompanyTypeSelected(onCompanyTypeSelected: ((CompanyType?) -> Unit)?) { this.onCompanyTypeSelected = onCompanyTypeSelected }
    // Called from both selectItem and selectCompanyType, and from the latter possibly with null.
    @set:JvmName("assignOnCompanyTypeSelected") var onCompanyTypeSelected: ((CompanyType?) -> Unit)? = null

    var onReload: (() -> Unit)? = null

    private val companyTypeView = ArrayList<CompanyType>()

    init {
        // The adapter wraps companyTypeView itself, so later reloads reach it through
        // notifyDataSetChanged.
        setList(companyTypeView)
    }

    private fun applyText(type: CompanyType?) {
        // A null type gives an empty string, which clears the field.
        val text = type?.localLabel(context) ?: ""
        // Passing false turns off filtering, so setting the text doesn't narrow or open the list.
        spinnerDropDown.setText(text, false)
    }

    // Accepts null and values not in the list; for example, selectCompanyType(null) empties the
    // text and reports null to the callback.
    fun selectCompanyType(companyType: CompanyType?) {
        selectedCompanyType = companyType
        applyText(companyType)
        onCompanyTypeSelected?.invoke(companyType)
    }

    private fun reload(completion: (() -> Unit)? = null) {
        isEnabled = false
        companyTypeView.clear()
        ecrModel?.let {
            // The model's contents are not read; a non-null model only decides whether every enum
            // constant is added, and a null model leaves the list empty.
            companyTypeView.addAll(CompanyType.values().asIterable())
        }
        (spinnerDropDown.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        isEnabled = true
        completion?.invoke()
        onReload?.invoke()
    }

    override fun <T> setList(list: ArrayList<T>) {
        if (isCb701()) {
            spinnerDropDown.dropDownHeight = 300
        } else {
            spinnerDropDown.dropDownHeight = 350
        }

        spinnerDropDown.setAdapter(
            CompanyTypeSpinnerAdapter(
                context,
                R.layout.holder_spinner_company_type_item,
                list
            )
        )

        spinnerDropDown.setOnItemClickListener { parent, _, i, _ ->
            selectItem(parent.getItemAtPosition(i))
            spinnerDropDown.setSelection(0)
        }
    }

    // Ignored unless the item is a CompanyType already in the adapter list.
    override fun <T> selectItem(item: T) {
        (spinnerDropDown.adapter as? CompanyTypeSpinnerAdapter<T>)?.let { adapter ->
            (item as? CompanyType)?.let { companyType ->
                if (adapter.hasItem(item)) {
                    applyText(companyType)
                    selectedCompanyType = companyType
                    setSelectedItem(companyType)
                    // Runs after the text and selectedCompanyType are updated, so the callback
                    // sees the new state.
                    onCompanyTypeSelected?.invoke(companyType)
                }
            }
        }
    }

    class CompanyTypeSpinnerAdapter<T>(
        context: Context,
        private val resource: Int,
        private val objects: ArrayList<T>
    ) : ArrayAdapter<T>(context, resource, objects) {

        override fun getView(position: Int, row: View?, parent: ViewGroup): View {
            var rowView = row
            val item = objects.getOrNull(position)
            if (rowView == null) {
                val layoutInflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                rowView = layoutInflater?.inflate(resource, null)
            }

            // Falls back to toString for items that aren't CompanyType, and to an empty label when
            // the position is out of range.
            val typeName = (item as? CompanyType)?.localLabel(context) ?: item?.toString() ?: ""
            rowView?.findViewById<MaterialTextView>(R.id.companyTypeName)?.text = typeName
            return rowView ?: throw Error("Missing View for CompanyTypeAdapter")
        }

        override fun getCount(): Int = objects.size

        override fun getItem(position: Int): T? = objects.getOrNull(position)

        fun hasItem(item: T?): Boolean {
            // Uses equals, which for enum constants is identity.
            return objects.any { it == item }
        }
    }

    companion object {
        const val TAG = "CompanyTypeSpinner"
    }
}
