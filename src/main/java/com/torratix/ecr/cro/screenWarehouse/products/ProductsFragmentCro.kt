/*
 * Adds a for-sale filter to the warehouse product list. The layout is inflated into a view stub,
 * and saved filters are restored after a state change. A popup lists the available filters, and
 * the query document gains an isProductForSale condition when that filter is chosen. The popup
 * adapter, the restore step and getFilter share selectedFilters, and the for-sale button's
 * visibility tracks that filter. Product and group dialogs open as this module's subclasses, with
 * this fragment as their target.
 */
package com.torratix.ecr.cro.screenWarehouse.products

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ListPopupWindow

import com.torratix.ecr.Application
import com.torratix.ecr.Device
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenWarehouse.productgroups.ProductGroupDialogFragmentCro
import com.torratix.ecr.cro.screenWarehouse.products.productDialog.ProductDialogFragmentCro
import com.torratix.ecr.screenWarehouse.products.ProductsFragment
import com.torratix.ecr.views.PopupListFilterAdapter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.button.MaterialButton

import org.bson.Document

open class ProductsFragmentCro : ProductsFragment() {

    /**
     * Inflates a generic stub layout and swaps in the resource from getViewStubLayoutResource. It
     * then lets afterViewStubInflated wire up the inflated views, so subclasses can change the
     * layout by overriding that getter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_viewstub, container, false)
        view.findViewById<ViewStub>(R.id.fragmentViewStub).apply {
            layoutResource = getViewStubLayoutResource()
            inflate()
        }
        afterViewStubInflated(view)
        return view
    }

    override fun getViewStubLayoutResource(): Int = R.layout.fragment_warehouse_products

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // If the bundle is null or holds another type, the safe cast yields null and the current
        // filters stay as they are.
        val savedFilters =
                (savedInstanceState?.getSerializable("com.torratix.ecr.extra.EXTRA_FILTER")) as? HashSet<ProductsFragment.Filters>
        savedFilters?.let { selectedFilters ->
            this.selectedFilters = selectedFilters
            // Only the for-sale filter has its own button here, so other restored filters change
            // selectedFilters without touching the view.
            for (f in selectedFilters) {
                when (f) {
                    ProductsFragment.Filters.FILTER_FOR_SALE -> {
                        view!!.findViewById<MaterialButton>(R.id.filterForsale)?.visibility = View.VISIBLE
                    }
                    else -> {}
                }
            }
        }
    }

    override fun showFilterPopup() {
        // Prepare list of items
        val items = arrayListOf<PopupListFilterAdapter.FilterItem>()
        // Each item pairs the filter's position, which later maps clicks back through
        // Filters.fromPosition, with a label from the filter's type resource.
        items.add(PopupListFilterAdapter.FilterItem(ProductsFragment.Filters.FILTER_PRODUCT_GROUP.position, getString(ProductsFragment.Filters.FILTER_PRODUCT_GROUP.type)))
        items.add(PopupListFilterAdapter.FilterItem(ProductsFragment.Filters.FILTER_FOR_SALE.position, getString(ProductsFragment.Filters.FILTER_FOR_SALE.type)))
        items.add(PopupListFilterAdapter.FilterItem(ProductsFragment.Filters.FILTER_PRODUCT_CODE.position, getString(ProductsFragment.Filters.FILTER_PRODUCT_CODE.type)))
        items.add(PopupListFilterAdapter.FilterItem(ProductsFragment.Filters.FILTER_PRODUCT_BARCODE.position, getString(ProductsFragment.Filters.FILTER_PRODUCT_BARCODE.type)))
        items.add(PopupListFilterAdapter.FilterItem(ProductsFragment.Filters.FILTER_PRODUCT_NAME.position, getString(ProductsFragment.Filters.FILTER_PRODUCT_NAME.type)))
        // Warehouse and low-stock entries appear only when the application reports warehouse
        // support. A missing context or a context that is not Application counts as disabled.
        val app = context?.applicationContext as? Application
        if (app?.warehouseEnabled == true) {
            items.add(PopupListFilterAdapter.FilterItem(ProductsFragment.Filters.FILTER_WAREHOUSE.position, getString(ProductsFragment.Filters.FILTER_WAREHOUSE.type)))
        }
        if (app?.warehouseEnabled == true) {
            items.add(PopupListFilterAdapter.FilterItem(ProductsFragment.Filters.FILTER_LOW_STOCK.position, getString(ProductsFragment.Filters.FILTER_LOW_STOCK.type)))
        }

        // Show popup
        context?.let { context ->
            // Create and modify popup
            val holderRes = (R.layout.holder_spinner_item_with_check)
            val popup = ListPopupWindow(context)
            popup.setAnchorView(view!!.findViewById<MaterialButton>(R.id.filterDropDown))
            popup.setContentWidth(Device.convertDpToPx(240f))
            // The adapter receives the same selectedFilters set that getFilter reads.
            val adapter = PopupListFilterAdapter(context, holderRes, items, selectedFilters)
            adapter.setDropDownViewResource(holderRes)
            popup.setAdapter(adapter)

            // A click toggles the row's check mark, then maps the row back to its filter by
            // position. For example, the second row yields FILTER_FOR_SALE, which is applied
            // before the popup closes. An unknown position applies nothing and leaves the popup
            // open.
            popup.setOnItemClickListener { _, view, index, _ ->
                adapter.toggleFilterCheckMark(view)
                ProductsFragment.Filters.fromPosition(items[index].position)?.let {
                    onFilterSelected(it)
                    popup.dismiss()
                }
            }
            popup.show()
        }
    }

    /**
     * The base handler runs first, and only the for-sale filter gets extra handling here.
     */
    override fun onFilterSelected(filter: ProductsFragment.Filters) {
        super.onFilterSelected(filter)
        when (filter) {
            ProductsFragment.Filters.FILTER_FOR_SALE -> {
                onFilterProductForSaleSelected()
            }
            else -> {}
        }
    }

    /**
     * The button's visibility decides the direction. Visible means the filter is being switched
     * off, so it is removed from selectedFilters and the button is hidden; otherwise the button is
     * shown. The table then reloads so getFilter's result takes effect.
     */
    private fun onFilterProductForSaleSelected() {
        if (view!!.findViewById<MaterialButton>(R.id.filterForsale)?.visibility == View.VISIBLE) {
            selectedFilters?.remove(ProductsFragment.Filters.FILTER_FOR_SALE)
            view!!.findViewById<MaterialButton>(R.id.filterForsale)?.visibility = View.GONE
        } else {
            view!!.findViewById<MaterialButton>(R.id.filterForsale)?.visibility = View.VISIBLE
        }
        refreshDataTableItems(false)
    }

    /**
     * Appends {isProductForSale: true} to the base query's $and list. For example, {$and: [A]}
     * becomes {$and: [A, {isProductForSale: true}]}. With no $and key the list starts empty,
     * giving {$and: [{isProductForSale: true}]}.
     */
    override fun getFilter(): Document {
        var doc = super.getFilter()

        val andFilters = doc.get("\$and", emptyList<Document>()).toMutableList()
        val forSaleFilter = Document().apply {
            append("isProductForSale", true)
        }

        if (selectedFilters?.contains(ProductsFragment.Filters.FILTER_FOR_SALE) == true) {
            andFilters.add(forSaleFilter)
            // $and is written back only when the filter is selected, so otherwise the base
            // document is returned unchanged.
            doc.put("\$and", andFilters)
        }
        return doc
    }

    /**
     * Product and group may each be null and are passed on as given. Nothing opens while the
     * fragment has no fragment manager.
     */
    override fun openProductDialog(product: ProductCatalogItemEntity?, group: GroupCatalogItemEntity?) {
        fragmentManager?.let {
            (ProductDialogFragmentCro(product, group)).apply {
                setTargetFragment(this@ProductsFragmentCro, 0)
                show(it, "ProductsFragmentProductDialogFragment")
            }
        }
    }

    /**
     * Opens an empty group dialog on the parent fragment manager, which requires this fragment to
     * be attached. The target is set after show is called.
     */
    override fun openProductGroupDialog() {
        (ProductGroupDialogFragmentCro())
            .apply {
                show(parentFragmentManager, "ProductGroupsFragmentEditProductGroupDialog")
            }
            .also {
                it.setTargetFragment(this, 0)
            }
    }

}
