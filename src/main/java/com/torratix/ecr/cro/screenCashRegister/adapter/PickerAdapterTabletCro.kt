/*
 * Shows a paged list of catalog groups as tablet rows, each of which can expand a nested list of
 * its first-level subgroups. On bind, the adapter asks the view model for the group's first-level
 * children. When there are some, it registers a LiveData observer that filters them down to groups
 * and installs a SubgroupAdapterCro in the row. Clicking a row toggles that nested list and passes
 * the item to onItemClick, while clicking a subgroup goes through showSelectedGroup. A placeholder
 * view is shown whenever the paged list is empty.
 */
package com.torratix.ecr.cro.screenCashRegister.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenCashRegister.viewModel.ProductAndGroupViewModelCro
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemType
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.user.User
import com.google.android.material.textview.MaterialTextView

/**
 * Rows are matched by _id and redrawn when equality fails, via diffCallback; viewLifecycleOwner is
 * the lifecycle for every row's observer.
 */
class PickerAdapterTabletCro(private val currentUser: User?, private val productAndGroupViewModel: ProductAndGroupViewModelCro, private val viewLifecycleOwner: LifecycleOwner, private val ecrModel: Model)
    : PagedListAdapter<CatalogItemEntity, PickerAdapterTabletCro.ProductGroupViewHolder>(
        diffCallback
    ) {
    /**
     * Receives the row's item after its subgroup list is toggled; the default does nothing.
     */
    var onItemClick: ((CatalogItemEntity) -> Unit) = {}

    /**
     * Set by the host; when null, empty-list handling does nothing.
     */
    var placeholderView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductGroupViewHolder = ProductGroupViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.holder_product_tablet, parent, false))

    override fun onBindViewHolder(holder: ProductGroupViewHolder, position: Int) {
        // Nothing is bound while the paged list has no loaded item at this position.
        getItem(position)?.let { containers ->
            val children = arrayListOf<CatalogItemEntity>()
            val childGroups = arrayListOf<CatalogItemEntity>()

            // holder.bind runs inside this callback, so a row's text, icon and click listener
            // appear only once the request answers, including on error or an empty result.
            productAndGroupViewModel.getAllGroupFirstLevelChildren(containers, ecrModel) { groups, ECRError ->
                if(ECRError == null){
                    // A null or empty result leaves any earlier observer registered and the nested
                    // list as it was.
                    if(groups != null && !groups.isNullOrEmpty()) {
                        // The holder keeps one observer; the one from its previous bind is
                        // removed before the new one is added.
                        holder.childGroupsObserver?.let { productAndGroupViewModel.childGroupsArrayListLiveData.removeObserver(it) }
                        // The emitted value is not read; each emission rebuilds from the groups
                        // captured in this callback.
                        val observer = Observer<Any?> { list ->

                            children.clear()
                            children.addAll(groups.toList())

                           // childGroups is rebuilt from scratch each time the observer fires.
                           childGroups.clear()
                           // For example, children [group A, product P, group B] give childGroups
                           // [A, B]; non-group items never reach the nested list.
                           children.forEach {
                               if(it.type == CatalogItemType.GROUP) {
                                   childGroups.add(it)
                               }
                           }

                            // Every emission replaces the nested list's adapter and layout manager
                            // with new ones.
                            val adapter = SubgroupAdapterCro(childGroups).apply {

                                onItemClick = {
                                    showSelectedGroup(it, holder.itemView.context)
                                }

                            }

                            holder.itemView.findViewById<RecyclerView>(R.id.subgroupsRecyclerView).adapter = adapter
                            holder.itemView.findViewById<RecyclerView>(R.id.subgroupsRecyclerView).layoutManager =  LinearLayoutManager(holder.itemView.context)


                        }
                        holder.childGroupsObserver = observer
                        // The observer lives until the next bind with a non-empty result or until
                        // viewLifecycleOwner is destroyed.
                        productAndGroupViewModel.childGroupsArrayListLiveData.observe(viewLifecycleOwner, observer)
                    }

                }
                holder.bind(containers, onItemClick)
            }

        }
    }



    /**
     * A group is selected only when a fresh request finds at least one first-level child. An empty
     * result shows a warning, an error is only logged, and a null group does nothing.
     */
    fun showSelectedGroup(group: CatalogItemEntity?, context: Context) {
        group?.let{ container ->
            productAndGroupViewModel.getAllGroupFirstLevelChildren(container, ecrModel) { children, ECRError ->
                if(ECRError==null){
                    if(children != null && !children.isNullOrEmpty()){
                        productAndGroupViewModel.selectGroup(container)
                    }else{
                        showEmptyGroupWarning(context)

                    }
                } else {
                    Log.d("TAG", "error fetching groups")
                }
            }
        }
    }

    private fun showEmptyGroupWarning(context: Context) {
        Snack.build(context)
                .setText(context.getString(R.string.msg_empty_group))
                .setBackgroundColor(Snack.COLOR_WARNING)
                .show()
    }

    /**
     * A null list or a size of 0 shows the placeholder, and a size of 3 hides it; the super call
     * keeps the base adapter's handling.
     */
    override fun onCurrentListChanged(previousList: PagedList<CatalogItemEntity>?, currentList: PagedList<CatalogItemEntity>?) {
        if (currentList?.size ?: 0 > 0) {
            placeholderView?.visibility = View.GONE
        } else {
            placeholderView?.visibility = View.VISIBLE
        }
        super.onCurrentListChanged(previousList, currentList)
    }

    inner class ProductGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Lets the next onBindViewHolder unregister this row's earlier observer from the shared
         * LiveData.
         */
        var childGroupsObserver: Observer<Any?>? = null

        /**
         * Only a GroupCatalogItemEntity sets text, icon and tint; other items keep the recycled
         * row's views, but every item gets the click listener.
         */
        fun bind(item: CatalogItemEntity, listener: (CatalogItemEntity) -> Unit) = itemView.run {
            when (item) {
                is GroupCatalogItemEntity -> {

                    findViewById<MaterialTextView>(R.id.productName).text =
                            getGroupName(item, context)


                    val drawable = itemView.context.resources.getDrawable(R.drawable.group_icon, null)
                    findViewById<ImageView>(R.id.productImage).setImageDrawable(drawable)

                    findViewById<MaterialTextView>(R.id.productName).typeface = Typeface.DEFAULT_BOLD
                    // Groups without a color get a light grey tint; Color.parseColor throws
                    // IllegalArgumentException on a malformed code.
                    val hexColorCode = item.hexColorCode ?: "#eeeeee"
                    findViewById<ImageView>(R.id.productImage).setColorFilter(Color.parseColor(hexColorCode))

                }
            }

            setOnClickListener {

                val expandableView = this.findViewById<RecyclerView>(R.id.subgroupsRecyclerView)

                expandableView.apply {
                    // Each click flips the nested list between GONE and VISIBLE, and only then
                    // calls the listener.
                    visibility = if (visibility == View.GONE) View.VISIBLE else View.GONE
                }.also {
                    listener(item)
                }
            }
        }

        private fun getGroupName(item: CatalogItemEntity, context: Context): String? {
            // The root check wins, so an item with both flags set shows the default group label;
            // null flags fall through to the name, which may be null.
            return when {
                item.isRoot == true -> {
                    context.resources.getString(R.string.default_product_group)
                }
                item.isReturnable == true -> {
                    context.resources.getString(R.string.returnable_packaging)
                }
                else -> {
                    item.name
                }
            }
        }
    }

    companion object {
        var diffCallback: DiffUtil.ItemCallback<CatalogItemEntity> = object : DiffUtil.ItemCallback<CatalogItemEntity>() {
            override fun areItemsTheSame(oldItem: CatalogItemEntity, newItem: CatalogItemEntity) = oldItem._id == newItem._id
            override fun areContentsTheSame(oldItem: CatalogItemEntity, newItem: CatalogItemEntity) = oldItem == newItem
        }
    }
}
