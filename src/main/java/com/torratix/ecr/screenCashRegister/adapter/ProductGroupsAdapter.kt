package com.torratix.ecr.screenCashRegister.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.torratix.ecr.R
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.google.android.material.chip.Chip

/**
 * At most one group is selected at a time; the listener is told the new selection or null.
 */
class ProductGroupsAdapter : PagedListAdapter<GroupCatalogItemEntity, ProductGroupsAdapter.ViewHolder>(diffCallback) {


    companion object {
        const val TAG = "ProductGroupsAdapter"

        /**
         * This diff callback informs the PagedListAdapter how to compute list differences when new
         * PagedLists arrive.
         *
         * @see [androidx.recyclerview.widget.DiffUtil]
         */
        var diffCallback: DiffUtil.ItemCallback<GroupCatalogItemEntity> = object : DiffUtil.ItemCallback<GroupCatalogItemEntity>() {
            override fun areItemsTheSame(oldItem: GroupCatalogItemEntity, newItem: GroupCatalogItemEntity): Boolean =
                oldItem._id == newItem._id

            /**
             * Note that in kotlin, == checking on data classes compares all contents, but in Java,
             * typically you'll implement Object#equals, and use it to compare object contents.
             */
            override fun areContentsTheSame(oldItem: GroupCatalogItemEntity, newItem: GroupCatalogItemEntity): Boolean =
                oldItem == newItem
        }
    }


    /**
     * Null means no group is selected.
     */
    private var selectedRow: Int? = null

    /**
     * Callback for a click on a group; receives null when the selection is cleared
     */
    var onItemClick: (GroupCatalogItemEntity?) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_group,
            parent,
            false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItem comes from the PagedListAdapter base class and signals position data may be requested,
        // null if data not present
        getItem(position)?.let {

            holder.bind(it) { selected ->
                // clicking the selected row again clears the selection
                selectedRow =
                    if ((selectedRow == null || selectedRow != position)) {
                        position
                    } else {
                        null
                    }
                // The whole list is rebound so the previously selected row is also reset; a
                // single-item notify would leave the old chip checked.
                notifyDataSetChanged()
                // Runs after selectedRow is updated, so a second click on the same group reports
                // null and callers see the selection cleared.
                onItemClick(if (selectedRow == null) null else selected)
            }
        }

        // Runs even when getItem returned null, so a placeholder row recycled from a selected row
        // is still reset.
        if (selectedRow == null || selectedRow != position) {
            holder.reset()
        } else {
            holder.highlight()
        }
    }


    /**
     * ViewHolder for (Product)GroupCatalogItemEntity
     */
    class ViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {

        fun highlight() {
            val chip = itemView.findViewById<Chip>(R.id.groupChip)
            chip.isSelected = true

            chip?.run {
                isChecked = true
            }
        }

        fun reset() {
            val chip = itemView.findViewById<Chip>(R.id.groupChip)
            chip.isSelected = false
            chip?.run {
                isChecked = false
            }
        }


        fun bind(item: GroupCatalogItemEntity, listener: (GroupCatalogItemEntity) -> Unit) = with(itemView) {
            // isRoot is nullable; only an explicit true shows the default-group label, while null
            // or false shows the item name.
            if (item.isRoot == true) {
                itemView.findViewById<Chip>(R.id.groupChip)?.text =
                    itemView.context?.getString(R.string.product_group_default_group)
            } else {
                itemView.findViewById<Chip>(R.id.groupChip)?.text = item.name
            }

            // The listener is replaced on every bind, so a recycled holder never reports the item
            // it showed before.
            itemView.findViewById<Chip>(R.id.groupChip).setOnClickListener {
                listener(item)
            }
        }
    }
}
