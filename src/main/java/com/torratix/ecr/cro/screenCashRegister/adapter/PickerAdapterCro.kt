/*
 * Shows a paged catalog of products and groups as RecyclerView cells, plus one trailing "new
 * product" cell for admin users. getItemCount stores the paged list size in countList and adds one
 * slot when the user's role is "admin". onBindViewHolder uses countList to tell catalog items from
 * that extra slot, which it binds with a null item. setSearchMode switches rows between the search
 * and normal layouts and view ids but does not notify the adapter, so rows already bound keep
 * their old layout until rebound. Each cell's click passes its item, or null, to onItemClick.
 */
package com.torratix.ecr.cro.screenCashRegister.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.torratix.ecr.R
import com.torratix.ecr.cro.R as CroR
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.views.ColorsSpinner
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.user.User
import com.google.android.material.textview.MaterialTextView
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

class PickerAdapterCro(
    private val numberFormatter: NumberFormatter,
    private val currentUser: User?
) : PagedListAdapter<CatalogItemEntity, RecyclerView.ViewHolder>(diffCallback) {
    /**
     * Written by getItemCount on every call; onBindViewHolder assumes getItemCount has already run
     * for the current list.
     */
    private var countList = 0
    private var isSearchMode = false
    /**
     * Each holder captures the reference at creation, so assigning a new list only reaches holders
     * created afterwards.
     */
    var listOfIconFiles: List<File>? = null
    /**
     * Hidden by onCurrentListChanged when the list has items and shown when it is empty.
     */
    var placeholderView : View? = null
    var onItemClick: (CatalogItemEntity?) -> Unit = {}

    companion object {
        const val VIEW_TYPE_NORMAL = 0
        const val VIEW_TYPE_SEARCH = 1
        /**
         * Items match by _id, and their contents are compared with equals.
         */
        var diffCallback: DiffUtil.ItemCallback<CatalogItemEntity> =
            object : DiffUtil.ItemCallback<CatalogItemEntity>() {
                override fun areItemsTheSame(
                    oldItem: CatalogItemEntity,
                    newItem: CatalogItemEntity
                ): Boolean {
                    return oldItem._id == newItem._id
                }

                override fun areContentsTheSame(
                    oldItem: CatalogItemEntity,
                    newItem: CatalogItemEntity
                ): Boolean {
                    return oldItem == newItem
                }
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Both branches build the same holder class; only the inflated layout differs, and bind
        // picks view ids by the same search flag.
        return if (viewType == VIEW_TYPE_SEARCH) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_product_search, parent, false)
            ProductGroupViewHolder(view, numberFormatter, listOfIconFiles)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.holder_product, parent, false)
            ProductGroupViewHolder(view, numberFormatter, listOfIconFiles)
        }
    }

    fun setSearchMode(enabled: Boolean) {
        isSearchMode = enabled
    }

    override fun getItemViewType(position: Int): Int {
        // Every position gets the same type, the extra admin cell included.
        return if (isSearchMode) VIEW_TYPE_SEARCH else VIEW_TYPE_NORMAL
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // For example, with 5 loaded items and an admin user the count is 6, positions 0 to 4 bind
        // items, and position 5 binds null as the new-product cell.
        if(position < countList) {
            val item = getItem(position)
            if(holder is ProductGroupViewHolder) {
                holder.bind(item, onItemClick, isSearchMode)
            }
        } else if(position == countList) {
            if(holder is ProductGroupViewHolder) {
                holder.bind(null, onItemClick, isSearchMode)
            }

        }
    }

    class ProductGroupViewHolder(itemView: View,
                                 private val numberFormatter: NumberFormatter,
                                 private val listOfIconFiles: List<File>?) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: CatalogItemEntity?, listener: (CatalogItemEntity?) -> Unit, isSearchMode: Boolean) {
            // The isSearchMode passed here must match the mode the holder was created with, since
            // the ids belong to only one of the two layouts.
            val productName = itemView.findViewById<MaterialTextView>(if (isSearchMode) CroR.id.productNameSearch else CroR.id.productName)
            val productImage = itemView.findViewById<ImageView>(if (isSearchMode) CroR.id.productImageSearch else CroR.id.productImage)
            val productPrice = itemView.findViewById<MaterialTextView>(if (isSearchMode) CroR.id.productPriceSearch else CroR.id.productPrice)
            // Only the search layout has a code view; in normal mode this is null, so the later
            // productCode assignments do nothing.
            val productCode: MaterialTextView? = if (isSearchMode) {itemView.findViewById(CroR.id.productCodeSearch)} else null
            if (item is ProductCatalogItemEntity) {
                productName.text = item.name

                // Clears the tint that an earlier group bind may have left on this recycled view.
                productImage.colorFilter = null
                productImage.maxHeight = 50

                // Placeholder image
                val defaultDrawable: Drawable
                val price: BigDecimal?

                when (item.bought) {
                    true -> {
                        defaultDrawable = itemView.context.resources.getDrawable(R.drawable.ic_add_returnable_packaging, null)
                        price = (item.priceWithFees ?: item.price)?.setScale(2, RoundingMode.HALF_UP)
                    }
                    false -> {
                        defaultDrawable = itemView.context.resources.getDrawable( R.drawable.ic_return_returnable_packaging, null)
                        price = (item.priceWithFees ?: item.price)?.setScale(2, RoundingMode.HALF_UP)?.negate()
                    }
                    else -> {
                        defaultDrawable = itemView.context.resources.getDrawable(R.drawable.ic_broken_image, null)
                        price = (item.priceWithFees ?: item.price)?.setScale(2, RoundingMode.HALF_UP)
                    }
                }
                if (item.iconId != null) {
                    //Load product image
                    val iconFile =
                        listOfIconFiles?.find { it.name.contains(item.iconId ?: "") }
                    Glide
                        .with(productImage)
                        .load(iconFile)
                        .centerCrop()
                        .placeholder(defaultDrawable)
                        .error(defaultDrawable)
                        .fallback(defaultDrawable)
                        .into(productImage)
                } else {
                    //Set placeholder image
                    productImage.setImageDrawable(defaultDrawable)
                }

                // Volatile prices show an en dash instead of an amount.
                if (item.isVolatilePrice) {
                    productPrice.text = "\u2013"
                } else {
                    productPrice.text = price?.let { numberFormatter.formatNumberValue(it) }
                }
                // Reset because group cells set bold on views that can be recycled for products.
                productName.typeface = Typeface.DEFAULT
                productCode?.text = item.productCode
            } else if (item is GroupCatalogItemEntity) {
                // GROUP
                productName.text = getGroupName(item, itemView.context)

                // Folder image
                val drawableFolder =
                    itemView.context.resources.getDrawable(R.drawable.group_icon, null)
                productImage.setImageDrawable(drawableFolder)
                productName.typeface = Typeface.DEFAULT_BOLD
                productPrice.text = ""

                // Folder image color
                val colorCode = if (item is GroupCatalogItemEntity) {
                    // Groups without a color code use #eeeeee.
                    item.hexColorCode ?: "#eeeeee"
                } else {
                    itemView.findViewById<ColorsSpinner>(CroR.id.colorSpinner).defaultColor.colorHexCode
                }
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                productImage.setColorFilter(Color.parseColor(colorCode))
                productCode?.text = ""
            } else{
                // Reached for the null item of the admin cell, which shows the new-product title
                // and add icon.
                productName.text = itemView.context.resources.getString(R.string.new_product_title)
                productImage.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.ic_add_product, null))
                productPrice.text = ""
                productName.typeface = Typeface.DEFAULT
                productCode?.text = ""
            }

            // Replaces any listener left from an earlier bind; the admin cell passes null.
            itemView.setOnClickListener { listener(item) }
        }

        /**
         * Root groups show the default group label, returnable groups show the
         * returnable-packaging label, and other groups show their name or an empty string.
         */
        private fun getGroupName(
            item: CatalogItemEntity,
            context: Context
        ): String = when {
            item.isRoot == true -> {
                context.resources.getString(R.string.default_product_group)
            }
            item.isReturnable == true -> {
                context.resources.getString(R.string.returnable_packaging)
            }
            else -> item.name ?: ""
        }
    }

    override fun onCurrentListChanged(previousList: PagedList<CatalogItemEntity>?, currentList: PagedList<CatalogItemEntity>?) {
        // Counts only the paged list, so the admin cell never hides the placeholder, and a null
        // list counts as empty.
        val size = currentList?.size ?: 0
        placeholderView?.visibility = if (size > 0) View.GONE else View.VISIBLE

        super.onCurrentListChanged(previousList, currentList)
    }

    override fun getItemCount(): Int {
        var resultCount = super.getItemCount()
        countList = resultCount
        // For example, 10 items give 11 for a user whose role is exactly "admin"; a null user or
        // any other role keeps 10.
        resultCount = if(currentUser?.role == "admin") resultCount + 1 else resultCount
        return resultCount
    }
}
