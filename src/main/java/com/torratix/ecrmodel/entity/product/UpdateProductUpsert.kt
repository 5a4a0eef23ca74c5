/*
 * Writes a product's fields through one upsertor by comparing a new entity with an optional old
 * one. When oldProduct is null, each oldProduct?.x is null, so a field is written unless its new
 * value is also null. Most fields are written only when they change. Warehouses, printer,
 * ingredients and several variation fields are written on every call. Variation types go to the
 * provider with the same upsertor, id and transaction, and execute runs after the source stamp.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class UpdateProductUpsert(
	private val oldProduct: ProductCatalogItemEntity?,
	private val newProduct: ProductCatalogItemEntity,
	private val provider: ProductProvider,
	private val id: EntityId,
	private val transaction: MongoDBTransaction
) : (MongoDBUpsertor) -> Unit {
	override fun invoke(upsertor: MongoDBUpsertor) {
		// Example: old name "Tea", new name "Tea" skips the setter, while a null oldProduct with
		// new name "Tea" writes it; the fields below use the same pattern.
		if (oldProduct?.name != newProduct.name) {
			CatalogItemAdapter().setName(upsertor, newProduct.name)
		}
		if (oldProduct?.price != newProduct.price) {
			CatalogItemAdapter().setPrice(upsertor, newProduct.price)
		}
		if (oldProduct?.buyingPrice != newProduct.buyingPrice) {
			CatalogItemAdapter().setBuyingPrice(upsertor, newProduct.buyingPrice)
		}
		if (oldProduct?.priceWithFees != newProduct.priceWithFees) {
			CatalogItemAdapter().setPriceWithFees(upsertor, newProduct.priceWithFees)
		}
		if (oldProduct?.margin != newProduct.margin) {
			CatalogItemAdapter().setMargin(upsertor, newProduct.margin)
		}
		if (oldProduct?.vatIds != newProduct.vatIds) {
			CatalogItemAdapter().setVatIds(upsertor, newProduct.vatIds)
		}
		if (oldProduct?.barcode != newProduct.barcode) {
			CatalogItemAdapter().setBarcode(upsertor, newProduct.barcode)
		}
		if (oldProduct?.productCode != newProduct.productCode) {
			CatalogItemAdapter().setProductCode(upsertor, newProduct.productCode)
		}
		if (oldProduct?.measuringUnitId != newProduct.measuringUnitId) {
			CatalogItemAdapter().setMeasuringUnitId(upsertor, newProduct.measuringUnitId)
		}
		if (oldProduct?.productClassification != newProduct.productClassification) {
			CatalogItemAdapter().setProductClassification(upsertor, newProduct.productClassification)
		}
		// Written on every call without comparing with the old value.
		CatalogItemAdapter().setWarehouses(upsertor, newProduct.warehouses)
		// When printerId is null, unsetPrinterId runs, even if the old product had no printer
		// either.
		newProduct.printerId?.let {
			CatalogItemAdapter().setPrinterId(upsertor, it)
		} ?: CatalogItemAdapter().unsetPrinterId(upsertor)
		if (oldProduct?.iconId != newProduct.iconId) {
			CatalogItemAdapter().setIconId(upsertor, newProduct.iconId)
		}
		if (oldProduct?.groupId != newProduct.groupId) {
			CatalogItemAdapter().setGroupId(upsertor, newProduct.groupId)
		}
		if (oldProduct == null || oldProduct.isVolatilePrice != newProduct.isVolatilePrice) {
			CatalogItemAdapter().setIsVolatilePrice(upsertor, newProduct.isVolatilePrice)
		}
		// When the flag changed but the new value is null, nothing is written, so the stored value
		// stays; variationsEnabled, variationAvailable and isService behave the same way.
		if (oldProduct?.isProductForSale != newProduct.isProductForSale) {
			newProduct.isProductForSale?.let {
				CatalogItemAdapter().setIsProductForSale(upsertor, it)
			}
		}
		if (oldProduct?.weightProductDecimalCount != newProduct.weightProductDecimalCount) {
			CatalogItemAdapter().setWeightProductDecimalCount(upsertor, newProduct.weightProductDecimalCount)
		}

		if (oldProduct == null || oldProduct.isCompound != newProduct.isCompound) {
			CatalogItemAdapter().setIsCompound(upsertor, newProduct.isCompound)
		}
		// Compound products get their non-null ingredients written on every call, and others have
		// ingredients unset. A compound product with null ingredients keeps what was stored.
		if (newProduct.isCompound) {
			newProduct.ingredients?.let {
				CatalogItemAdapter().setIngredients(upsertor, it)
			}
		} else {
			CatalogItemAdapter().unsetIngredients(upsertor)
		}

		if (oldProduct?.returnablePackaging != newProduct.returnablePackaging) {
			// isEmpty() != false is true for both null and an empty list. Example: a new list of
			// [] or null unsets the field, while a list with one id writes it.
			if (newProduct.returnablePackaging?.isEmpty() != false) {
				CatalogItemAdapter().unsetReturnablePackaging(upsertor)
			} else {
				CatalogItemAdapter().setReturnablePackaging(upsertor, newProduct.returnablePackaging)
			}
		}

		if (oldProduct?.variationsEnabled != newProduct.variationsEnabled) {
			newProduct.variationsEnabled?.let {
				CatalogItemAdapter().setVariationsEnabled(upsertor, it)
			}
		}
		// Whenever new variation types exist, the provider receives them together with the old
		// types, which are null when oldProduct is null.
		newProduct.variationTypes?.let {
			provider.updateVariationTypes(upsertor, it, oldProduct?.variationTypes, id, transaction)
		}
		// isVariation, parent id and variation values are written on every call when non-null,
		// without comparing with the old product.
		newProduct.isVariation?.let {
			CatalogItemAdapter().setIsVariation(upsertor, it)
		}
		newProduct.variationParentId?.let {
			CatalogItemAdapter().setParentId(upsertor, it)
		}
		newProduct.variationValues?.let {
			CatalogItemAdapter().setVariationValues(upsertor, it)
		}
		if (oldProduct?.variationAvailable != newProduct.variationAvailable) {
			newProduct.variationAvailable?.let {
				CatalogItemAdapter().setVariationAvailable(upsertor, it)
			}
		}

		if (oldProduct?.isService != newProduct.isService) {
			newProduct.isService?.let {
				CatalogItemAdapter().setIsService(upsertor, it)
			}
		}
		// The source stamp is set on every path before execute runs.
		CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")
		upsertor.execute()
	}
}
