/*
 * Shows catalog items from a paged list in a RecyclerView: products with name, price and icon, and
 * groups with a bold name and a tinted group icon. For admin users, getItemCount adds one extra
 * cell after the list. That cell binds null and renders as a "new product" tile. getItemCount
 * stores the list size in countList, and onBindViewHolder uses it to tell real items from the
 * extra cell, so binding depends on getItemCount having run first. onCurrentListChanged shows an
 * optional placeholder view while the list is empty, and clicks pass the bound item, or null, to
 * onItemClick.
 */
package com.torratix.ecr.screenCashRegister.adapter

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
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.views.ColorsSpinner
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.product.IconProvider
import com.torratix.ecrmodel.user.User
import com.google.android.material.textview.MaterialTextView
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

class PickerAdapter(
    private val numberFormatter: NumberFormatter,
    private val currentUser: User?
) : PagedListAdapter<CatalogItemEntity, RecyclerView.ViewHolder>(diffCallback) {

    /**
     * Size of the paged list last seen by getItemCount. Positions below it are real items, and the
     * position equal to it is the extra admin cell.
     */
    private var countList = 0

    /**
     * Shown while the current list is empty or null and hidden otherwise; it only reacts to list
     * changes after it has been set.
     */
    var placeholderView: View? = null
    /**
     * Receives the tapped item, or null for the extra new-product cell; by default it does
     * nothing.
     */
    var onItemClick: (CatalogItemEntity?) -> Unit = {}

    /**
     * Every position uses the same holder and layout; bind decides what the cell shows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ProductGroupViewHolder(
            layoutInflater.inflate(R.layout.holder_product, parent, false),
            numberFormatter
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < countList) {
            // A null item from the paged list is skipped, so the reused holder keeps whatever it
            // showed before.
            val productItem = getItem(position)
            if (productItem != null) {
                (holder as? ProductGroupViewHolder)?.bind(productItem, onItemClick)
            }
        } else if (position == countList) {
            (holder as? ProductGroupViewHolder)?.bind(null, onItemClick)
        }
    }

    override fun onCurrentListChanged(
        previousList: PagedList<CatalogItemEntity>?,
        currentList: PagedList<CatalogItemEntity>?
    ) {
        // A null list counts as size 0, so the placeholder is shown.
        val size = currentList?.size ?: 0
        placeholderView?.visibility = if (size > 0) View.GONE else View.VISIBLE
        super.onCurrentListChanged(previousList, currentList)
    }

    // Admins get one extra cell after the list for adding a new product
    override fun getItemCount(): Int {
        // Example: with 12 items and an admin user there are 13 cells, and position 12 is the
        // extra tile; any other role, or no user, gives 12.
        countList = super.getItemCount()
        return if (currentUser?.role == "admin") countList + 1 else countList
    }

    class ProductGroupViewHolder(itemView: View, private val numberFormatter: NumberFormatter) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Dispatches on type: product, group, or anything else, including null, which becomes the
         * new-product tile. Holders are reused, so each branch sets the name, image, price text
         * and typeface again.
         */
        fun bind(item: CatalogItemEntity?, listener: (CatalogItemEntity?) -> Unit) {
            var price: BigDecimal? = null
            with(itemView) {
                val icon: Drawable

                if (item is ProductCatalogItemEntity) {
                    findViewById<MaterialTextView>(R.id.productName).text = item.name
                    // Clears a tint that a previous group binding may have left on this reused
                    // image.
                    findViewById<ImageView>(R.id.productImage).setColorFilter(null)

                    // bought has three cases. True shows the add-packaging icon with a positive
                    // price. False shows the return icon with the price negated, so 2.50 becomes
                    // -2.50. Null shows a broken-image icon with a positive price. Each case
                    // prefers priceWithFees over price and rounds half-up to two decimals, so
                    // 1.005 becomes 1.01.
                    when (item.bought) {
                        true -> {
                            icon = itemView.context.resources.getDrawable(
                                R.drawable.ic_add_returnable_packaging, null
                            )
                            price = (item.priceWithFees ?: item.price)?.setScale(
                                2,
                                RoundingMode.HALF_UP
                            )
                        }
                        false -> {
                            icon = itemView.context.resources.getDrawable(
                                R.drawable.ic_return_returnable_packaging, null
                            )
                            price = (item.priceWithFees ?: item.price)?.setScale(
                                2,
                                RoundingMode.HALF_UP
                            )?.negate()
                        }
                        else -> {
                            icon = itemView.context.resources.getDrawable(
                                R.drawable.ic_broken_image, null
                            )
                            price = (item.priceWithFees ?: item.price)?.setScale(
                                2,
                                RoundingMode.HALF_UP
                            )
                        }
                    }

                    // With an icon id, Glide loads the file from the icons folder under the app's
                    // files directory. The type-specific drawable serves as placeholder, error and
                    // fallback image.
                    if (item.iconId != null) {
                        context?.applicationContext?.let {
                            // The cast requires the application context to be this app's
                            // Application class; any other type throws ClassCastException.
                            val application = (it as Application)
                            val updateIconChecksumPull =
                                application.iconsChecksumUrl
                            val updateIconDownloadPull =
                                application.iconsDownloadUrl
                            val iconProvider =
                                IconProvider(
                                    itemView.context.filesDir.absolutePath,
                                    updateIconChecksumPull,
                                    updateIconDownloadPull
                                )

                            // The icon entity's path is resolved relative to the icons folder.
                            val iconFile = iconProvider.getIconEntity(item.iconId)
                            val path: String =
                                "icons${File.separator}${iconFile?.path}"
                            val imageLocation =
                                File(itemView.context?.filesDir, path)

                            Glide.with(findViewById<ImageView>(R.id.productImage))
                                .load(imageLocation)
                                .centerCrop()
                                .placeholder(icon)
                                .error(icon)
                                .fallback(icon)
                                .into(findViewById<ImageView>(R.id.productImage))
                        }
                    } else {
                        findViewById<ImageView>(R.id.productImage).setImageDrawable(icon)
                    }


                    // Volatile-price products always show a dash. Otherwise a null price gives
                    // empty text, and any other price goes through the number formatter.
                    if (item.isVolatilePrice)
                        findViewById<MaterialTextView>(R.id.productPrice).text = "–"
                    else
                        findViewById<MaterialTextView>(R.id.productPrice).text =
                            price?.let { numberFormatter.formatNumberValue(it) } ?: ""

                    // Resets the typeface, because a previous group binding on this holder set it
                    // to bold.
                    findViewById<MaterialTextView>(R.id.productName)
                        .setTypeface(Typeface.DEFAULT)
                } else
                    if (item is GroupCatalogItemEntity) {
                        // getGroupName picks the label: the default group title for the root, the
                        // returnable-packaging label for a returnable group, and the group's own
                        // name otherwise.
                        findViewById<MaterialTextView>(R.id.productName).text =
                            item.getGroupName(itemView.context)
                        val icon = itemView.context.resources.getDrawable(R.drawable.group_icon, null)

                        findViewById<ImageView>(R.id.productImage).setImageDrawable(icon)
                        findViewById<MaterialTextView>(R.id.productName)
                            .setTypeface(Typeface.DEFAULT_BOLD)

                        findViewById<MaterialTextView>(R.id.productPrice).text = ""

                        // A group without a hex code is tinted #eeeeee. Color.parseColor throws
                        // IllegalArgumentException on a malformed code.
                        val col = if (item is GroupCatalogItemEntity)
                            item.hexColorCode ?: "#eeeeee"
                        else
                            findViewById<ColorsSpinner>(R.id.colorSpinner).defaultColor.colorHexCode

                        findViewById<ImageView>(R.id.productImage).setColorFilter(
                            Color.parseColor(col)
                        )
                    } else {
                        // Extra admin cell: a fixed title and add icon with no price.
                        findViewById<MaterialTextView>(R.id.productName).text =
                            itemView.context.resources.getString(R.string.new_product_title)
                        val icon = itemView.context.resources.getDrawable(R.drawable.ic_add_product, null)
                        findViewById<ImageView>(R.id.productImage).setImageDrawable(icon)
                        findViewById<MaterialTextView>(R.id.productPrice).text = ""
                        findViewById<MaterialTextView>(R.id.productName)
                            .setTypeface(Typeface.DEFAULT)
                    }

                // The listener is set again on every bind, so a reused holder reports the item it
                // currently shows.
                setOnClickListener {
                    listener(item)
                }
            }
        }

        private fun CatalogItemEntity.getGroupName(context: Context): String? {
            // The root check comes before the returnable check, and both compare with true, so a
            // null flag counts as false.
            return if (isRoot == true)
                context.resources.getString(R.string.default_product_group)
            else if (isReturnable == true)
                context.resources.getString(R.string.returnable_packaging)
            else
                name
        }
    }

    companion object {
        /**
         * Items count as the same entry when their _id matches. A matched item is redrawn only
         * when equals reports a change.
         */
        var diffCallback: DiffUtil.ItemCallback<CatalogItemEntity> =
            object :
                DiffUtil.ItemCallback<CatalogItemEntity>() {
                override fun areItemsTheSame(
                    oldItem: CatalogItemEntity,
                    newItem: CatalogItemEntity
                ): Boolean {
                    return oldItem._id == newItem._id
                }

                override fun areContentsTheSame(
                    oldItem: CatalogItemEntity,
                    newItem: CatalogItemEntity
                ) =
                    oldItem == newItem
            }
    }
}
