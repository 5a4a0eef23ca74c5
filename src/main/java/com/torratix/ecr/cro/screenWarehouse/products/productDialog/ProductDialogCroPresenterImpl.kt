/*
 * Adds nothing to ProductDialogPresenterImpl except exposing the given view as a public property.
 */
package com.torratix.ecr.cro.screenWarehouse.products.productDialog

import com.torratix.ecr.screenWarehouse.products.productDialog.ProductDialogPresenterImpl
import com.torratix.ecr.screenWarehouse.products.productDialog.ProductDialogView

class ProductDialogCroPresenterImpl(val view: ProductDialogView) : ProductDialogPresenterImpl(view)
