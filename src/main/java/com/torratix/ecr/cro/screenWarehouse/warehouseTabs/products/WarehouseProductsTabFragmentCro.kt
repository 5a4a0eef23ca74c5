/*
 * Provides the products and product groups tabs using the same lazy pattern as the operations
 * tabs. Each getter creates its child fragment once, caches it, and wraps it in a new TabScreen
 * with a localized title. Each getter returns null when no context is attached. onDestroy clears
 * both caches.
 */
package com.torratix.ecr.cro.screenWarehouse.warehouseTabs.products

import com.torratix.ecr.R
import com.torratix.ecr.cro.screenWarehouse.productgroups.ProductGroupsFragmentCro
import com.torratix.ecr.cro.screenWarehouse.products.ProductsFragmentCro
import com.torratix.ecr.screenWarehouse.warehouseTabs.products.WarehouseProductsTabFragment
import com.torratix.ecr.views.tabScreen.TabScreen

class WarehouseProductsTabFragmentCro : WarehouseProductsTabFragment() {
    private var productsFragmentCro: ProductsFragmentCro? = null
    private var productGroupsFragmentCro: ProductGroupsFragmentCro? = null

    /**
     * This uses the identifier products and the title key warehouse_tab_products, the same pair
     * that WarehouseFragmentCro gives the outer tab wrapping this fragment.
     */
    override val productsTabScreen: TabScreen? get() {
        if (productsFragmentCro == null) {
            productsFragmentCro = ProductsFragmentCro()
        }
        return context?.run {
            TabScreen(
                fragment = productsFragmentCro as ProductsFragmentCro,
                title = getString(R.string.warehouse_tab_products) ?: return null,
                identifier = "products",

                )
        }

    }

    /**
     * The explicit cast below is needed because the mutable field cannot be smart-cast, even after
     * the null check fills it.
     */
    override val productGroupsTabScreen: TabScreen? get() {
        if (productGroupsFragmentCro == null) {
            productGroupsFragmentCro = ProductGroupsFragmentCro()
        }
        return context?.run {
            TabScreen(
                fragment = productGroupsFragmentCro as ProductGroupsFragmentCro,
                title = getString(R.string.warehouse_tab_product_groups) ?: return null,
                identifier = "product_groups",

                )
        }
    }

    /**
     * Clearing the caches after super.onDestroy means a later read creates fresh
     * ProductsFragmentCro and ProductGroupsFragmentCro instances.
     */
    override fun onDestroy() {
        super.onDestroy()
        productsFragmentCro = null
        productGroupsFragmentCro = null
    }

}
