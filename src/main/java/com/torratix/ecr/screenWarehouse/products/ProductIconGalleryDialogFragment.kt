/*
 * Shows a dialog in which the user browses icons by category and picks one. The view model's paged
 * list feeds the grid adapter. Clicking an icon that has a folder opens that category and pushes
 * it onto the front of selectedCategories, a stack whose first entry is the category on screen.
 * Back pops the stack, home clears it and search sends queries to the view model. Clicking an icon
 * with no folder hands it to the target fragment and closes the dialog. The stack survives
 * recreation through saved instance state.
 */
package com.torratix.ecr.screenWarehouse.products

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.Device
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenWarehouse.products.adapter.IconGalleryAdapter
import com.torratix.ecr.screenWarehouse.products.viewModel.IconGalleryViewModel
import com.torratix.ecrmodel.entity.product.IconCategoryEntity
import com.torratix.ecrmodel.entity.product.IconProvider
import com.google.android.material.button.MaterialButton

class ProductIconGalleryDialogFragment : BaseDialogFragment() {

    lateinit var iconGalleryViewModel: IconGalleryViewModel
    /**
     * Replaced in onCreate by the view model's own list, so both share one stack; index 0 is the
     * category currently shown.
     */
    private var selectedCategories: MutableList<IconCategoryEntity> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance(true)
        return inflater.inflate(R.layout.dialog_product_icon_gallery, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only when non-empty, so on restore a missing key means nothing is added.
        if (selectedCategories.isNotEmpty()) {
            outState.putSerializable(SELECTED_CATEGORIES, selectedCategories as ArrayList<IconCategoryEntity>)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (savedInstanceState?.getSerializable(SELECTED_CATEGORIES) as? MutableList<*>)?.forEach {
            // Entries that are not IconCategoryEntity are skipped; the rest are appended in saved
            // order, so index 0 stays the innermost category.
            if (it is IconCategoryEntity) {
                selectedCategories.add(it)
            }
        }
        if (selectedCategories.isNotEmpty()) {
            // Reloads the innermost category and shows its name for the current locale code.
            iconGalleryViewModel.findByCategory(id = selectedCategories.firstOrNull()?.id)
            requireView().findViewById<TextView>(R.id.categoryName).text = selectedCategories.firstOrNull()?.name?.get(IconProvider.getLocaleCode())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iconGalleryViewModel = IconGalleryViewModel(ecrModel)
        // Must run before the view exists, because the restore and click handlers all read this
        // list.
        selectedCategories = iconGalleryViewModel.selectedCategories
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDefaultDialogSizing()
        configureDialog()

        requireView().findViewById<MaterialButton>(R.id.closeGalleryButton).setOnClickListener {
            dismiss()
        }
    }

    private fun searchIcons() {
        requireView().findViewById<SearchView>(R.id.searchViewIconGallery).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                iconGalleryViewModel.search(query)
                // Returning false leaves SearchView's default handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Only a cleared query resets the results; other input waits for submit
                if (newText.isNullOrBlank())
                    iconGalleryViewModel.search(newText)
                return false
            }
        })
    }

    private fun configureDialog() {
        // Phones get three grid columns; other devices get four.
        val span = if (Device.isPhone()) 3 else 4
        val iconGalleryAdapter = IconGalleryAdapter(IconProvider.getLocaleCode())
        val manager = GridLayoutManager(activity, span)

        requireView().findViewById<RecyclerView>(R.id.iconGalleryRecycler)?.apply {
            layoutManager = manager
        }
        requireView().findViewById<RecyclerView>(R.id.iconGalleryRecycler)?.apply {
            adapter = iconGalleryAdapter
        }

        iconGalleryAdapter.onItemClick = { icon ->
            icon?.let {
                val category = it.folder
                // A folder marks the icon as a category to open; an icon without one is the final
                // pick.
                if (category != null) {
                    iconGalleryViewModel.findByCategory(id = icon.folder?.id)
                    // Pushed at the front, so opening A then B gives [B, A].
                    selectedCategories.add(0, category)
                    requireView().findViewById<TextView>(R.id.categoryName).text = icon.folder?.name?.get(IconProvider.getLocaleCode())
                } else {
                    (targetFragment as? ProductIconGalleryDialogFragmentDelegate)?.onProductGalleryDialogClosed(it)
                    // Closes only after the target fragment, if it implements the delegate, has
                    // received the icon.
                    dismiss()
                }
            }
        }

        iconGalleryViewModel.iconPagedList.observe(viewLifecycleOwner) { pagedList ->
            iconGalleryAdapter.submitList(pagedList)
            // The empty view is updated on every emission, so it also tracks search results.
            if (pagedList.size == 0)
                requireView().findViewById<TextView>(R.id.emptyView).visibility = View.VISIBLE
            else
                requireView().findViewById<TextView>(R.id.emptyView).visibility = View.GONE
        }

        searchIcons()

        requireView().findViewById<MaterialButton>(R.id.backButton).setOnClickListener {
            if(selectedCategories.isNotEmpty()){
                // Pops the current category, so [B, A] becomes [A] and A is reloaded; popping the
                // last entry passes a null id and clears the title.
                selectedCategories.removeAt(0)
                iconGalleryViewModel.findByCategory(id = selectedCategories.firstOrNull()?.id)
                requireView().findViewById<TextView>(R.id.categoryName).text = selectedCategories.firstOrNull()?.name?.get(IconProvider.getLocaleCode())
            }
        }

        requireView().findViewById<MaterialButton>(R.id.homeButton).setOnClickListener {
            if(selectedCategories.isNotEmpty()){
                // Uses the same null id that an emptied stack produces after the last back press.
                iconGalleryViewModel.findByCategory(id = null)
                requireView().findViewById<TextView>(R.id.categoryName).text = ""
                selectedCategories.clear()
            }
        }
    }

    companion object {
        const val TAG = "ProductIconGallery"
        /**
         * Bundle key under which the category stack is saved.
         */
        private const val SELECTED_CATEGORIES = "selectedCategories"
    }
}
