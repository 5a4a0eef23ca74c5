/*
 * Binds paged catalog items to product tiles in a RecyclerView, and diffCallback decides which
 * rows changed between lists. onCreateViewHolder inflates product_item with the shared number
 * formatter. onBindViewHolder binds only ProductCatalogItemEntity items, so null paging
 * placeholders and other item types keep what the recycled view last showed. bind fills in the
 * name, price text and image. It picks a placeholder icon from the bought flag and loads a stored
 * icon file through Glide when the item has an icon id. Taps go to onItemClick.
 */
package com.torratix.ecr.cro.screenCashRegister.adapter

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
import com.torratix.ecr.cro.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.product.IconProvider
import com.google.android.material.textview.MaterialTextView

import java.io.File
import java.math.BigDecimal

class GroupProductsAdapterCro(
        private val numberFormatter: NumberFormatter
) : PagedListAdapter<CatalogItemEntity, GroupProductsAdapterCro.ProductGroupViewHolder>(diffCallback) {

    /**
     * Each bind passes the current value, so a new lambda only reaches rows bound after it is
     * assigned.
     */
    var onItemClick: (CatalogItemEntity) -> Unit = {}
    var placeholderView: View? = null

    companion object {
        const val PRICE_SCALE = 2
        var diffCallback: DiffUtil.ItemCallback<CatalogItemEntity> = object : DiffUtil.ItemCallback<CatalogItemEntity>() {
            // Rows match by _id, so an edited item counts as a change to the same row, not a
            // removal plus an insert.
            override fun areItemsTheSame(
                    oldItem: CatalogItemEntity, newItem: CatalogItemEntity): Boolean =
                    oldItem._id == newItem._id

            // Content equality relies on CatalogItemEntity's equals; if it reports a difference,
            // the row is rebound.
            override fun areContentsTheSame(
                    oldItem: CatalogItemEntity, newItem: CatalogItemEntity): Boolean =
                    oldItem == newItem
        }
    }

    class ProductGroupViewHolder(
            itemView: View, private val numberFormatter: NumberFormatter
    )
        : RecyclerView.ViewHolder(itemView) {

        fun bind(item: ProductCatalogItemEntity, listener: (CatalogItemEntity) -> Unit) {
            itemView.apply {
                findViewById<MaterialTextView>(R.id.productName).text = item.name
                // The price with fees wins when present, and the base price is the fallback; both
                // may be null.
                val price = item.priceWithFees ?: item.price
                findViewById<MaterialTextView>(R.id.productPrice).text =
                        price?.let { numberFormatter.formatNumberValue(it, true) }

                // This clears any color filter left on a recycled image view.
                findViewById<ImageView>(R.id.productImage).colorFilter = null
                var placeholder: Drawable
                var priceDisplay: BigDecimal?
                // Returned packaging is shown with a negated price
                when (item.bought) {
                    // Bought items get the add-packaging icon and a positive price, e.g. 2.345
                    // becomes 2.35 with half-up rounding.
                    true -> {
                        placeholder = resources.getDrawable(R.drawable.ic_add_returnable_packaging, null)
                        priceDisplay = price?.setScale(PRICE_SCALE, BigDecimal.ROUND_HALF_UP)
                    }
                    false -> {
                        placeholder = resources.getDrawable(R.drawable.ic_return_returnable_packaging, null)
                        // Here the price becomes negative after rounding, e.g. 1.5 becomes 1.50
                        // and then -1.50.
                        priceDisplay = price?.setScale(PRICE_SCALE, BigDecimal.ROUND_HALF_UP)?.negate()
                    }
                    else -> {
                        // A null bought flag gives the broken-image icon and the unsigned rounded
                        // price.
                        placeholder = resources.getDrawable(R.drawable.ic_broken_image, null)
                        priceDisplay = price?.setScale(PRICE_SCALE, BigDecimal.ROUND_HALF_UP)
                    }
                }
                // When iconId is null, the elvis branch after this block shows the placeholder
                // directly.
                item.iconId?.let {
                    val app = context?.applicationContext ?: return@let Unit
                    val encodedEtag = (app as? Application)?.iconsChecksumUrl
                    val iconsDownloadUrl = (app as? Application)?.iconsDownloadUrl
                    // An icon entity is looked up only when the Application supplies both the
                    // checksum and the download URL; otherwise it stays null.
                    val iconEntity = when (encodedEtag != null && iconsDownloadUrl != null) {
                        true -> IconProvider(this.context.filesDir.absolutePath, encodedEtag, iconsDownloadUrl)
                                .getIconEntity(it)
                        else -> null
                    }
                    val path = "icons" + File.separator + iconEntity?.path

                    // The file is read from the app's files directory under icons. Glide shows the
                    // placeholder while loading and also on an error or a null model.
                    Glide.with(findViewById<ImageView>(R.id.productImage))
                            .load(File(this.context?.filesDir, path))
                            .centerCrop()
                            .placeholder(placeholder)
                            .error(placeholder)
                            .fallback(placeholder)
                            .into(findViewById<ImageView>(R.id.productImage))
                } ?: findViewById<ImageView>(R.id.productImage).setImageDrawable(placeholder)

                // A volatile price shows a dash. Otherwise the plain string of priceDisplay
                // appears, e.g. -1.50, not the formatter's output.
                if (item.isVolatilePrice) {
                    findViewById<MaterialTextView>(R.id.productPrice).text = "–"
                } else {
                    findViewById<MaterialTextView>(R.id.productPrice).text = priceDisplay.toString()
                }
                // The typeface is reset because recycled views may carry a style from an earlier
                // binding.
                findViewById<MaterialTextView>(R.id.productName).typeface = Typeface.DEFAULT
                // The listener is replaced on every bind, so a tap reports the item that is bound
                // now.
                setOnClickListener {
                    listener(item)
                }
            }
        }
    }

    override fun onCurrentListChanged(
            previousList: PagedList<CatalogItemEntity>?,
            currentList: PagedList<CatalogItemEntity>?) {
        super.onCurrentListChanged(previousList, currentList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductGroupViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself, while parent still
        // supplies the layout params.
        return LayoutInflater.from(parent.context).inflate(R.layout.product_item, parent, false)
                .run { ProductGroupViewHolder(this, numberFormatter) }
    }

    override fun onBindViewHolder(holder: ProductGroupViewHolder, position: Int) {
        // getItem can return null for a page that has not loaded yet; the safe cast then skips
        // binding.
        getItem(position)
                .apply {
                    val group = this as? ProductCatalogItemEntity
                    group?.let { holder.bind(it, onItemClick) }
                }
    }
}
