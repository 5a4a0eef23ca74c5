/*
 * Receives the icon the user picked before the gallery dialog closes.
 */
package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecrmodel.entity.product.IconEntity

interface ProductIconGalleryDialogFragmentDelegate {
    fun onProductGalleryDialogClosed(value: IconEntity)
}
