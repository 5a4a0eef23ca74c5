/*
 * Shows a dropdown of information provider types, NONE and MER, in an autocomplete text view
 * through the nested adapter, which renders each entry by its local label. A selection writes the
 * label into the field, stores it in selected, clears the error and, unless made through the
 * silent methods, calls onSelected. The init block calls setList and then installs its own click
 * listener, which replaces the one setList set.
 */
package com.torratix.ecr.cro.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.appcompat.widget.AppCompatAutoCompleteTextView

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenSettings.fiscalization2.localLabel
import com.torratix.ecr.views.Spinner
import com.torratix.ecrmodel.config.entities.InformationProviderType
import com.google.android.material.textview.MaterialTextView

class ProviderSpinner(context: Context, attributeSet: AttributeSet) : Spinner(context, R.layout.view_provider_spinner, attributeSet) {

    private val brokers = arrayListOf(
        InformationProviderType.NONE,
        InformationProviderType.MER
    )

    private val spinnerDropDown: AppCompatAutoCompleteTextView by lazy { findViewById(R.id.spinnerDropDown) }


    // region public
    fun setOnSelected(onSelected: ((InformationProviderType?) -> Unit)?) { this.onSelected = onSelected }
    /**
     * The JVM name keeps this property's setter from clashing with the explicit setOnSelected
     * function, which has the same signature.
     */
    @set:JvmName("assignOnSelected") var onSelected: ((InformationProviderType?) -> Unit)? = null

    var selected: InformationProviderType? = null
        /**
         * Changed only through setSelectedItem.
         */
        private set

    init {
        setList(brokers)
        spinnerDropDown.setOnItemClickListener { _, _, i, _ ->
            val selectedInformationBroker = brokers.getOrNull(i)
            applyText(selectedInformationBroker)
            setSelectedItem(selectedInformationBroker)
            onSelected?.invoke(selectedInformationBroker)
        }
    }

    /**
     * Does the same as a click but never calls onSelected.
     */
    private fun selectItemSilently(item: InformationProviderType) {
        applyText(item)
        setSelectedItem(item)
    }

    fun clearSelectionSilently() = selectItemSilently(InformationProviderType.NONE)

    // endregion public

    //region private
    private fun applyText(value: InformationProviderType?) {
        // A null value shows an empty field, and passing false keeps setText from filtering and
        // opening the dropdown.
        spinnerDropDown.setText(value?.let { it.localLabel(context) } ?: "", false)
    }

    // endregion

    override fun <T> setList(list: ArrayList<T>) {
        // Dropdown height in pixels: 300 when isCb701() is true, otherwise 350.
        spinnerDropDown.dropDownHeight = if (isCb701()) 300 else 350
        // Unchecked cast, so the list must hold InformationProviderType values.
        val customAdapter = BrokerSpinnerAdapter(context, R.layout.holder_spinner_provider_item, list as ArrayList<InformationProviderType>)

        spinnerDropDown.setAdapter(customAdapter)
        spinnerDropDown.setOnItemClickListener { adapterView, _, i, _ ->
            selectItem(adapterView.getItemAtPosition(i) as T)
            // Moves the text cursor back to the start after the selection.
            spinnerDropDown.setSelection(0)
        }
    }

    override fun <T> selectItem(item: T) {
        if (item !is InformationProviderType) return
        val customAdapter = spinnerDropDown.adapter as? BrokerSpinnerAdapter
        // If the adapter does not hold the item, or the adapter is not a BrokerSpinnerAdapter, the
        // text and selected stay unchanged and no callback fires.
        if (customAdapter?.hasItem(item) == true) {
            applyText(item)
            setSelectedItem(item)
            onSelected?.invoke(item)
        }
    }

    private fun setSelectedItem(broker: InformationProviderType?) {
        selected = broker
        setError(null)
    }

    companion object {
        const val TAG = "InformationBrokerSpinner"
    }



    class BrokerSpinnerAdapter(
        private val ctx: Context,
        private val resource: Int,
        private val items: ArrayList<InformationProviderType>
    ) : ArrayAdapter<InformationProviderType>(ctx, resource, items) {
        override fun getCount() = items.size

        /**
         * A position out of range yields null, which getView shows as an empty label.
         */
        override fun getItem(position: Int): InformationProviderType? = items.getOrNull(position)

        override fun getView(position: Int, givenView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given and inflates the row layout only
            // otherwise.
            val view: View = givenView ?: LayoutInflater.from(ctx).inflate(resource, parent, false)

            val broker: InformationProviderType? = getItem(position)
            view.findViewById<MaterialTextView>(R.id.brokerName)?.text = broker?.localLabel(ctx) ?: ""
            return view
        }

        fun hasItem(item: InformationProviderType): Boolean {
            return items.contains(item)
        }

    }


}
