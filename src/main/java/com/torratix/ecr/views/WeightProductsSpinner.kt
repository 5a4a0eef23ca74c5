/*
 * Turns a fixed set of weight decimal-count options into the names shown by the inherited Spinner
 * and tracks which option the user picked. The companion builds the option list from string
 * resources: a blank entry with digit 99, then digits 0 to 4. Setting ecrModel or fragmentManager
 * triggers reload, which rebuilds the options and the name list in the same order and preselects
 * the first name. Item clicks then index into allWeightDecimalCount, so the two lists must stay
 * aligned.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.R
import com.torratix.ecrmodel.Model

class WeightProductsSpinner(context: Context, attributeSet: AttributeSet) : Spinner(context, attributeSet) {
    var ecrModel: Model? = null
        set(value) {
            field = value
            reload()
        }
    var fragmentManager : FragmentManager? = null
        set(value) {
            field = value
            reload()
        }
    var onReload: (() -> Unit)? = null
    var selectedWeighDecimalCount: WeightProductDecimalCount? = null
        private set

    companion object{
        const val TAG = "WeightProductsSpinner"

        fun getDefaultLabel(context: Context) : String{
            return context.getString(R.string.warehouse_product_weight_blank)
        }
        /**
         * A null context yields an empty list, so callers that look up an entry in it find
         * nothing.
         */
        fun getWeightDecimalsCount(context: Context?):ArrayList<WeightProductDecimalCount>{
            return if (context == null){
                arrayListOf()
            }else {
                arrayListOf(
                    WeightProductDecimalCount(99,context.getString(R.string.warehouse_product_weight_blank)),
                    WeightProductDecimalCount(0, context.getString(R.string.warehouse_product_weight_0)),
                    WeightProductDecimalCount(1, context.getString(R.string.warehouse_product_weight_1)),
                    WeightProductDecimalCount(2, context.getString(R.string.warehouse_product_weight_2)),
                    WeightProductDecimalCount(3, context.getString(R.string.warehouse_product_weight_3)),
                    WeightProductDecimalCount(4, context.getString(R.string.warehouse_product_weight_4))
                )
            }

        }
        fun getDefaultDecimalDigit() : Int{
            return 0
        }

        /**
         * Pairs the default digit 0 with the blank label, a combination that is not one of the
         * listed options.
         */
        fun getDefaulWeightProductType(context: Context):WeightProductDecimalCount{
            return WeightProductDecimalCount(getDefaultDecimalDigit(),getDefaultLabel(context))
        }

        fun getWeightDecimalCount(context: Context?, decimalDigit: Int?): WeightProductDecimalCount {
            // first() throws NoSuchElementException when no option matches, for example with a
            // null context or a digit such as 7; a digit of 99 resolves to the blank entry.
            return getWeightDecimalsCount(context).filter { it.decimalDigit == decimalDigit }.first()
        }
    }
    private val weightTypeNames = ArrayList<String>()
    private var allWeightDecimalCount = ArrayList<WeightProductDecimalCount>()

    init {
        // The same ArrayList instance is handed over once, and reload later mutates it in place
        // rather than replacing it.
        setList(weightTypeNames)
        findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).setOnItemClickListener { _, _, position, _ ->
            selectedWeighDecimalCount = allWeightDecimalCount[position]
        }
    }
    fun selectWeightType(weightDecimalCount : WeightProductDecimalCount){
        selectedWeighDecimalCount = weightDecimalCount
        findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown)
            .setText(weightDecimalCount.toString())
    }
    private fun reload(completion:(()->Unit)? = null){
        this.setEnabled(false)
        // Each reload replaces the options with a freshly built list taken from the current
        // context.
        allWeightDecimalCount = ArrayList(getWeightDecimalsCount(context))
        weightTypeNames.clear()
        allWeightDecimalCount.forEach { weightDecimalCount ->
            weightTypeNames.add(weightDecimalCount.label ?: "?")
        }
        (findViewById<AppCompatAutoCompleteTextView>(R.id.spinnerDropDown).adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        // Selects the first name, which is the blank label from getWeightDecimalsCount, after
        // every reload.
        selectItem(weightTypeNames.first())
        this.setEnabled(true)
        completion?.let { it() }
        onReload?.let { it() }
    }

}
