package com.torratix.ecr.screenCashRegister.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.textview.MaterialTextView

import java.math.BigDecimal

/**
 *
 * Adapter used to show catalog items of type Product
 */
class ProductsAdapter(private val numberFormatter: NumberFormatter) : PagedListAdapter<ProductCatalogItemEntity, ProductsAdapter.ViewHolder>(diffCallback) {

    companion object {
        /**
         * This diff callback informs the PagedListAdapter how to compute list differences when new
         * PagedLists arrive.
         *
         * @see [androidx.recyclerview.widget.DiffUtil]
         */
        var diffCallback: DiffUtil.ItemCallback<ProductCatalogItemEntity> = object : DiffUtil.ItemCallback<ProductCatalogItemEntity>() {
            // Items are matched by _id, so an edited product keeps its row and is only rebound.
            override fun areItemsTheSame(oldItem: ProductCatalogItemEntity, newItem: ProductCatalogItemEntity) =
                    oldItem._id == newItem._id

            /**
             * Note that in kotlin, == checking on data classes compares all contents, but in Java,
             * typically you'll implement Object#equals, and use it to compare object contents.
             */
            override fun areContentsTheSame(oldItem: ProductCatalogItemEntity, newItem: ProductCatalogItemEntity) =
                    oldItem == newItem
        }
    }

    /**
     * Callback for a click on a product item
     */
    var onItemClick: (ProductCatalogItemEntity) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_product,
                parent,
                false)
        return ViewHolder(view, numberFormatter)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItem comes from the PagedListAdapter base class and signals position data may be requested,
        // null if data not present
        getItem(position)?.let {
            holder.bind(it, onItemClick)
        }
    }

    /**
     * ViewHolder for [ProductCatalogItemEntity]
     */
    class ViewHolder(itemView: View, private val numberFormatter: NumberFormatter)
        : RecyclerView.ViewHolder(itemView) {

        fun bind(item: ProductCatalogItemEntity, listener: (ProductCatalogItemEntity) -> Unit) = with(itemView) {
            itemView.findViewById<MaterialTextView>(R.id.productName).text = item.name
            // Prices are rounded half-up to two decimals before formatting, e.g. 1.005 becomes
            // 1.01 and 2.344 becomes 2.34; a null price leaves the text empty.
            itemView.findViewById<MaterialTextView>(R.id.productPrice).text = item.price?.setScale(2, BigDecimal.ROUND_HALF_UP)?.let {
                numberFormatter.formatNumberValue(it)
            }
            // The listener is set on the whole row, and is replaced on each bind so a recycled
            // holder reports its current item.
            setOnClickListener { listener(item) }
        }
    }
}
