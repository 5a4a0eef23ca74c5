/*
 * Shows catalog items from a paged list as picker tiles: products with price and icon, groups
 * tinted in their colour, and, when the current user's role is "admin", one extra trailing "new
 * product" tile. getItemCount caches the paged size in countList, and onBindViewHolder compares
 * positions against that cached value to tell real items from the trailing tile. Search mode
 * switches both the inflated layout and the view ids that the holder's bind reads.
 * onCurrentListChanged shows placeholderView only while the list is empty. Clicks on any tile go
 * to onItemClick, which gets null for the new-product tile.
 */
package com.torratix.ecr.cro.screenCashRegister.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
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
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.views.ColorsSpinner
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.user.User
import com.google.android.material.textview.MaterialTextView

import java.io.File
import java.math.BigDecimal

class ProductsAdapterPickerCro(
    private val numberFormatter: NumberFormatter,
    private val currentUser: User?
) : PagedListAdapter<CatalogItemEntity, RecyclerView.ViewHolder>(diffCallback) {

    /**
     * Drives both getItemViewType and the view ids read in bind. setSearchMode does not refresh
     * anything, so rows already on screen keep their layout until the adapter is notified.
     */
    private var isSearchMode = false
    /**
     * Paged size cached by getItemCount. RecyclerView asks for the count before binding, so
     * onBindViewHolder can treat the position equal to it as the trailing tile.
     */
    private var countList = 0
    /**
     * Receives null when the new-product tile is tapped.
     */
    var onItemClick: (CatalogItemEntity?) -> Unit = {}
    /**
     * Each holder captures this reference when it is created, so assigning a new list later only
     * reaches holders inflated afterwards.
     */
    var listOfIconFiles: List<File>? = null
    /**
     * Visible while the current list is null or empty, and hidden otherwise.
     */
    var placeholderView : View? = null

    fun setSearchMode(isSearch: Boolean){
        isSearchMode = isSearch
    }

    /**
     * Both view types build the same holder class, and only the inflated layout differs.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            VIEW_TYPE_SEARCH -> ProductGroupViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.holder_product_search, parent, false),
                numberFormatter, listOfIconFiles
            )
            else -> ProductGroupViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.holder_product, parent, false),
                numberFormatter, listOfIconFiles
            )
        }

    /**
     * Every position, including the trailing tile, gets the same type, so the whole grid switches
     * layout together.
     */
    override fun getItemViewType(position: Int) =
        when {
            isSearchMode -> VIEW_TYPE_SEARCH
            else -> VIEW_TYPE_NORMAL
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            // getItem returns null for a not-yet-loaded placeholder. In that case nothing is bound
            // for this position.
            position < countList -> getItem(position)?.let { (holder as? ProductGroupViewHolder)?.bind(it, onItemClick, isSearchMode) }
            // the extra last position shows the "new product" tile
            position == countList -> (holder as? ProductGroupViewHolder)?.bind(null, onItemClick, isSearchMode)
            else -> {}
        }
    }

    companion object {
        const val VIEW_TYPE_SEARCH = 1
        const val VIEW_TYPE_NORMAL = 0

        /**
         * Items count as the same row when their _id matches. Redraws depend on
         * CatalogItemEntity's equals reporting a change.
         */
        var diffCallback: DiffUtil.ItemCallback<CatalogItemEntity> = object : DiffUtil.ItemCallback<CatalogItemEntity>() {
            override fun areItemsTheSame(
                oldItem: CatalogItemEntity,
                newItem: CatalogItemEntity
            ) = oldItem._id == newItem._id

            override fun areContentsTheSame(
                oldItem: CatalogItemEntity,
                newItem: CatalogItemEntity
            ) = oldItem == newItem

        }
    }

    /**
     * The local countList shadows the field and does not update it. Example: a new list of size 0
     * makes the placeholder visible, and an admin still sees the trailing tile beside it.
     */
    override fun onCurrentListChanged(previousList: PagedList<CatalogItemEntity>?, currentList: PagedList<CatalogItemEntity>?) {
        val countList = currentList?.size ?: 0
        placeholderView?.visibility = if(countList > 0) View.GONE else View.VISIBLE
        super.onCurrentListChanged(previousList, currentList)
    }

    /**
     * Example: 20 loaded items for an admin gives 21, with position 20 as the new-product tile. A
     * null user, or any other role, gives 20.
     */
    override fun getItemCount(): Int {
        countList = super.getItemCount()
        return if (currentUser?.role == "admin") countList + 1 else countList
    }

    class ProductGroupViewHolder(
        itemView: View,
        private val numberFormatter: NumberFormatter,
        private val listOfIconFiles: List<File>?
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up by id on every bind, choosing the search or normal ids. A
         * ProductCatalogItemEntity gets the product branch and a GroupCatalogItemEntity the group
         * branch. Anything else, including null, gets the new-product tile.
         */
        fun bind(item: CatalogItemEntity?, listener: (CatalogItemEntity?) -> Unit, isSearchMode: Boolean) {
            val productName = itemView.findViewById<MaterialTextView>(if(isSearchMode) com.torratix.ecr.cro.R.id.productNameSearch else com.torratix.ecr.cro.R.id.productName)
            val cMaterialImage = itemView.findViewById<ImageView>(if(isSearchMode) com.torratix.ecr.cro.R.id.productImageSearch else com.torratix.ecr.cro.R.id.productImage)
            val cMaterialPrice = itemView.findViewById<MaterialTextView>(if (isSearchMode) com.torratix.ecr.cro.R.id.productPriceSearch else com.torratix.ecr.cro.R.id.productPrice)
            val cMaterialProductCode = if (isSearchMode) itemView.findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.productCodeSearch) else null

            if (item is ProductCatalogItemEntity)
            {
                productName.text = item.name
                // Clears a group tint left on this recycled holder by an earlier group bind.
                cMaterialImage.colorFilter = null
                val price: BigDecimal?
                val productImageDrawable = when (item.bought) {
                    true -> {
                        val resId =
                            itemView.context.resources.getDrawable(R.drawable.ic_add_returnable_packaging, null)
                        price =
                            (item.priceWithFees ?: item.price)
                                ?.setScale(2, BigDecimal.ROUND_HALF_UP)
                        resId
                    }
                    false -> {
                        val resId =
                            itemView.context.resources.getDrawable(
                                R.drawable.ic_return_returnable_packaging,
                                null
                            )
                        price =
                            (item.priceWithFees ?: item.price)
                                ?.setScale(2, BigDecimal.ROUND_HALF_UP)
                                ?.negate()
                        resId
                    }
                    else -> {
                        val resId =
                            itemView.context.resources.getDrawable(
                                R.drawable.ic_broken_image,
                                null
                            )
                        price =
                            (item.priceWithFees ?: item.price)
                                ?.setScale(2, BigDecimal.ROUND_HALF_UP)
                        resId
                    }
                }
                // The icon is the first file whose name contains iconId. If none matches, Glide
                // gets a null model and shows the fallback drawable.
                if (item.iconId != null) {

                    val productIconFile = listOfIconFiles?.find {
                        it.name.contains(item.iconId ?: "")
                    }
                    Glide.with(cMaterialImage)
                        .load(productIconFile)
                        .centerCrop()
                        .placeholder(productImageDrawable)
                        .error(productImageDrawable)
                        .fallback(productImageDrawable)
                        .into(cMaterialImage)
                }
                else {
                    cMaterialImage.setImageDrawable(productImageDrawable)
                }
                // Volatile-price products show an en dash instead of an amount.
                if(item.isVolatilePrice == true){
                    cMaterialPrice.text = "\u2013"
                }
                else
                    cMaterialPrice.text = price?.let { numberFormatter.formatNumberValue(it) }
                productName.typeface = Typeface.DEFAULT // this is a product so use the normal font
                // The code view exists only in the search layout, so in normal mode this does
                // nothing.
                cMaterialProductCode?.text = item.productCode
            }
            else if (item is GroupCatalogItemEntity)
            {
                productName.text = getGroupName(item, itemView.context)
                cMaterialImage.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.group_icon, null))
                productName.typeface = Typeface.DEFAULT_BOLD // this is a group so use bold font
                cMaterialPrice.text = ""

                // A missing group colour falls back to light grey. Color.parseColor throws
                // IllegalArgumentException for a malformed hex string.
                val productBackgroundColor =
                    Color.parseColor(
                        when (item) {
                            is GroupCatalogItemEntity -> item.hexColorCode ?: "#eeeeee"
                            else -> itemView.findViewById<ColorsSpinner>(com.torratix.ecr.cro.R.id.colorSpinner).defaultColor.colorHexCode
                        }
                    )
                cMaterialImage.setColorFilter(productBackgroundColor)
            }
            else {
                productName.text = itemView.context.resources.getString(R.string.new_product_title)
                cMaterialImage.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.ic_add_product, null))
                cMaterialPrice.text = ""
                productName.typeface = Typeface.DEFAULT // this is a new product so use normal font
            }

            // The listener is reattached on every bind with the item currently shown.
            itemView.setOnClickListener {
                listener(item)
            }
        }

        /**
         * isRoot is checked first. So an item that is both root and returnable shows the default
         * group title, and otherwise the name is used.
         */
        private fun getGroupName(item: CatalogItemEntity, context: Context): String? {
            return when {
                item.isRoot == true -> context.resources.getString(R.string.default_product_group)
                item.isReturnable == true -> context.resources.getString(R.string.returnable_packaging)
                else -> item.name
            }
        }
    }
}
