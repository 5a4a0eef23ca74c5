/*
 * Declares what the product dialog's presenter can ask of its screen, paired with
 * ProductDialogPresenter through BaseView. The screen sets up the dialog and creates or updates a
 * product from the form's values. It also builds the VAT adapter, resolves string resources,
 * checks the tax-exempt reason and shows barcode errors.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

interface ProductDialogView : BaseView<ProductDialogPresenter> {

    fun configureDialog()

    /**
     * For creation, price, vat, group, measuringUnit and barcode are non-null, unlike in
     * updateProduct. ingredients maps each EntityId to a BigDecimal, and variationTypes maps a
     * String key to a list of Strings.
     */
    fun createNewProduct(
        name: String,
        price: BigDecimal,
        buyingPrice: BigDecimal?,
        priceWithFees: BigDecimal?,
        margin: BigDecimal?,
        vat: VAT,
        group: GroupCatalogItemEntity,
        measuringUnit: MeasuringUnit,
        productClassification: String?,
        warehouses: ArrayList<EntityId>?,
        barcode: String,
        productCode: String?,
        printerId: EntityId?,
        iconId: String?,
        isVolatilePrice: Boolean,
        minimumStock: BigDecimal?,
        weightProductDecimalCount: Int?,
        isCompound: Boolean,
        ingredients: HashMap<EntityId, BigDecimal>?,
        returnablePackaging: ArrayList<EntityId>?,
        productForSale: Boolean,
        variationsEnabled: Boolean,
        variationTypes: HashMap<String, ArrayList<String>>?,
        supplierCode: String?
    )

    /**
     * Takes the existing product, with VAT and measuring unit passed as id Strings rather than
     * objects. It also carries variation fields (isVariation, parentId, variationValues,
     * variationAvailable) and lastChangePrice, which creation does not take.
     */
    fun updateProduct(
        product: ProductCatalogItemEntity,
        name: String,
        sellingPrice: BigDecimal?,
        buyingPrice: BigDecimal?,
        priceWithFees: BigDecimal?,
        margin: BigDecimal?,
        vatId: String?,
        group: GroupCatalogItemEntity?,
        measuringUnitId: String?,
        productClassification: String?,
        warehouses: ArrayList<EntityId>?,
        barcode: String?,
        productCode: String?,
        printerId: EntityId?,
        iconId: String?,
        isVolatilePrice: Boolean,
        weightProductDecimalCount: Int?,
        isCompound: Boolean,
        ingredients: HashMap<EntityId, BigDecimal>?,
        returnablePackaging: ArrayList<EntityId>?,
        productForSale: Boolean,
        variationsEnabled: Boolean?,
        variationTypes: HashMap<String, ArrayList<String>>?,
        isVariation: Boolean?,
        parentId: EntityId?,
        variationValues: HashMap<String, String>?,
        variationAvailable: Boolean?, lastChangePrice: Date?, isService: Boolean?,
        minimumStock: BigDecimal?,
        supplierCode: String?
    )

    fun createVatAdapter()

    fun getStringFromResourceId(id: Int): String

    fun isTaxExemptReasonValid(): Boolean

    /**
     * Takes ready-made text, and a resource id can be turned into that text with
     * getStringFromResourceId.
     */
    fun setBarcodeError(errorText: String)
}
