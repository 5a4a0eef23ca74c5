/*
 * Shows a paged list of icons in a RecyclerView, where each entry is either a folder, drawn with a
 * fixed group drawable and its localized name, or an icon image loaded through Glide from the
 * app's files directory. Every holder gets the adapter's locale code, and each bind receives the
 * onItemClick callback current at that moment. The diff callback decides which entries DiffUtil
 * treats as the same row when the paged list changes.
 */
package com.torratix.ecr.screenWarehouse.products.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.torratix.ecr.R
import com.torratix.ecrmodel.entity.product.IconEntity
import kotlinx.android.synthetic.main.holder_icon_gallery.view.*
import java.io.File

class IconGalleryAdapter(private val localeCode: String) : PagedListAdapter<IconEntity, RecyclerView.ViewHolder>(diffCallback) {

    //region callbacks
    var onItemClick: (IconEntity) -> Unit = {}
    //endregion

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_icon_gallery, parent, false)
        return IconGalleryViewHolder(view, localeCode)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A null item, such as a paging placeholder, leaves the holder as it was, and a holder of
        // another type is skipped.
        getItem(position)?.let { item ->
            (holder as? IconGalleryViewHolder)?.bind(item, onItemClick)
        }
    }

    companion object {
        var diffCallback = object : DiffUtil.ItemCallback<IconEntity>() {
            // Whenever the old entry has a folder, the rows never match, so DiffUtil replaces that
            // row on every update; plain icons match by id alone.
            override fun areItemsTheSame(oldItem: IconEntity, newItem: IconEntity): Boolean = if (oldItem.folder != null) false else oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: IconEntity, newItem: IconEntity): Boolean = oldItem == newItem
        }
    }

    class IconGalleryViewHolder(itemView: View, private val localeCode: String) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: IconEntity, listener: (IconEntity) -> Unit) {
            itemView.run {
                if (item.folder != null) {
                    // Clearing first stops an icon load still pending from a recycled row from
                    // later replacing the folder drawable.
                    Glide.with(imageViewIcon).clear(imageViewIcon)
                    imageViewIcon.setImageDrawable(context.resources.getDrawable(R.drawable.group_icon, null))
                    iconCategoryTextView.text = item.folder?.name?.get(localeCode)
                    iconCategoryTextView.visibility = View.VISIBLE
                } else {
                    iconCategoryTextView.visibility = View.GONE
                    // The path is relative to an icons folder in private storage, so a path of
                    // a/b.png resolves to filesDir/icons/a/b.png; a missing file shows the
                    // broken-image drawable.
                    val file = File(itemView.context.filesDir, "icons" + File.separator + item.path)
                    Glide.with(imageViewIcon)
                            .load(file.absolutePath)
                            .centerCrop()
                            .placeholder(R.drawable.ic_broken_image_white)
                            .error(R.drawable.ic_broken_image_white)
                            .fallback(R.drawable.ic_broken_image_white)
                            .into(imageViewIcon)
                }
                // The lambda is captured at bind time, so a new onItemClick reaches only rows
                // bound after it is set.
                setOnClickListener { listener(item) }
            }
        }
    }
}
