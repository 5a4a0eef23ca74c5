/*
 * Backs a list where each product is paired with a searchable classification spinner. It records
 * what the user types per row and reports whether every row is filled. Selections are kept by
 * adapter position, not in the views. This keeps them valid while rows are recycled. After each
 * edit, the onSelectionChanged callback gets the current result of hasAllSelections.
 */
package com.torratix.ecr.cro.screenCashRegister.productPicker

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.cro.R
import com.torratix.ecr.views.SearchableSpinner
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.textview.MaterialTextView

class ProductClassificationAdapter(
    private val products: List<ProductCatalogItemEntity>,
    private val classificationsList: List<String>,
    private val onSelectionChanged: (Boolean) -> Unit
) : RecyclerView.Adapter<ProductClassificationAdapter.ViewHolder>() {

    /**
     * Maps each row position to the spinner input last seen there; rows never edited have no
     * entry.
     */
    private val selections = mutableMapOf<Int, String?>()

    fun getSelections(): Map<ProductCatalogItemEntity, String?> {
        // A product with no entry maps to null. If two products compare equal, toMap keeps the
        // later one.
        return products.mapIndexed { index, product -> product to selections[index] }.toMap()
    }

    fun hasAllSelections(): Boolean {
        // Null or blank counts as missing, so with no products this returns true.
        return products.indices.all { !selections[it].isNullOrBlank() }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.dialog_product_classification, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(products[position], position)
    }

    override fun getItemCount() = products.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val productNameLabel: MaterialTextView = itemView.findViewById(R.id.productName)
        private val productCodeLabel: MaterialTextView = itemView.findViewById(R.id.productCode)
        private val classificationSpinner: SearchableSpinner = itemView.findViewById(R.id.classificationSpinner)
        private var searchWatcher: TextWatcher? = null

        fun bind(product: ProductCatalogItemEntity, position: Int) {
            productNameLabel.text = product.name
            // "/" stands in when the product has no code.
            productCodeLabel.text = product.productCode ?: "/"

            classificationSpinner.apply {
                setHint(R.string.product_classification_hint)
                setItems(classificationsList)
                // Store the spinner's current choice whenever its search text changes
                val searchInput = findViewById<EditText>(R.id.search_input)
                // A recycled holder still carries the watcher from its previous row; removing it
                // stops edits from being written to that old position.
                searchWatcher?.let { searchInput.removeTextChangedListener(it) }
                val watcher = object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // The position captured at bind time chooses the map slot, so a row typing
                        // "A" fills selections[position] with the spinner's current input.
                        selections[position] = classificationSpinner.getInput()
                        onSelectionChanged(hasAllSelections())
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                }
                searchWatcher = watcher
                searchInput.addTextChangedListener(watcher)
            }
        }
    }
}
