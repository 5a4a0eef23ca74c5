/*
 * Builds a Taxes summary of a receipt: VAT and consumption-tax totals grouped by tax id, a
 * tax-free amount, and fee totals. All the work happens in the constructor. Each line's journal
 * VAT entries are added into VatInfo accumulators keyed by VAT id. Products with returnable
 * packaging, and fee ids, add to the fee map of taxes through addFee. At the end the groups are
 * split by id and a new Taxes is built from them, the fees and the tax-free and margin amounts.
 */
package com.torratix.ecr.cro.fiscalization

import android.util.Log

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.model.FeeType
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity

import java.math.BigDecimal
import java.math.RoundingMode

class CreateTaxes(
    receiptLines: List<ReceiptLineEntity>,
    allowedTaxes: List<String>,
    isVatPayer: Boolean,
    model: Model
) {
    /**
     * Readable from outside but set only here. While init runs, addFee fills its fees map in
     * place; the last step of init replaces it with a new Taxes.
     */
    var taxes: Taxes = Taxes()
        private set

    private var taxFreeAmount = BigDecimal.ZERO
    private var marginAmount = BigDecimal.ZERO

    init {
        val vatMap: MutableMap<String, VatInfo> = mutableMapOf()

        for (rl in receiptLines) {
            // For a VAT payer, a line with no VAT entries counts fully as tax-free; its price must
            // be non-null here or !! throws.
            if (rl.journalEntryVats.isNullOrEmpty() && isVatPayer) {
                taxFreeAmount += rl.price!!
            }

            rl.journalEntryVats?.forEach {
                val vatId: String? = it.getVatId()
                val vat: VAT? = it.getVat(model)
                // Label for error messages, e.g. description "Milk" and id "V1" give "Milk (V1)".
                val itemLabel = if (rl.description != null) "${rl.description} ($vatId)" else "--- ($vatId)"

                if (vat == null) throw InvalidVATError(itemLabel)

                val vatRate = vat.rate ?: throw InvalidVATError(itemLabel)
                val price = rl.price
                if (price == null) throw ReceiptLinesReadError(
                    model.getString(
                        R.string.err_cant_read_price_from_receipt
                    )
                )

                // The entry's rate is passed to VatInfo.add as the VAT amount; a missing value
                // counts as zero.
                val vatAmount = it.rate ?: BigDecimal.ZERO
                val roundingRate: BigDecimal = rl.journalEntryRounding?.rate ?: BigDecimal.ZERO

                if (vatId == null) throw InvalidVATError((rl.description ?: "---") + " ")
                // compareTo matches zero at any scale (0 and 0.00). Only id "CROVAT0" goes to
                // tax-free; a zero rate under any other id still gets its own group.
                if (vatRate.compareTo(BigDecimal.ZERO) == 0 && vatId == "CROVAT0") {
                    taxFreeAmount += price
                } else {
                    // The first entry for an id creates a zero accumulator holding that entry's
                    // rate; later entries with the same id add to it, and the first rate is kept.
                    if (!vatMap.containsKey(vatId))
                        vatMap[vatId] = VatInfo(
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, vatRate
                        )
                    val addToVatInfo = vatMap[vatId]
                    // The whole line price is added once per VAT entry, so a line with two entries
                    // adds its price to two groups.
                    addToVatInfo?.add(it.taxBase ?: BigDecimal.ZERO, vatAmount, price)
                }
            }

            val jei = rl.journalEntryItem
            if (jei != null) {
                val productId = jei.productId
                if (productId != null) {
                    // When fees are used as products, a returnable product is itself the fee.
                    // Otherwise each product in its returnable packaging is added as a fee for the
                    // line's quantity, and ids that don't resolve are dropped.
                    val useFeesAsProducts = model.useFeesAsProducts.get()
                    val product = model.productProvider.getProductById(productId)
                    if (product != null) {
                        if (useFeesAsProducts && product.isReturnable == true)
                            addFee(product, rl.quantity)
                        else if (!product.returnablePackaging.isNullOrEmpty() && !useFeesAsProducts)
                            product.returnablePackaging
                                ?.mapNotNull { model.productProvider.getProductById(it) }
                                ?.forEach {
                                    addFee(it, rl.quantity)
                                }
                    }
                }
            }
            // A line with a fee id but no product id looks the fee up in the product catalog; if
            // the lookup returns null, nothing is added.
            if (rl.journalEntryItem?.productId == null && rl.journalEntryItem?.feeId != null) {
                rl.journalEntryItem?.feeId?.let {
                    model.productProvider.getProductById(it)
                }?.apply {
                    addFee(this, rl.quantity)
                }
            }
        }

        Log.d("TAG", "fees " + taxes.fees.toString())
        // Ids containing "CROVAT" become VAT; every other id is filed as a consumption tax.
        for (i in vatMap.entries) {
            if (i.key.contains("CROVAT")) {
                taxes.vats[i.key] = i.value
            } else {
                taxes.consumptionTaxes[i.key] = i.value
            }
        }

        taxes = Taxes(
            taxes.vats,
            taxes.consumptionTaxes,
            taxes.otherTaxes,
            taxes.fees,
            taxFreeAmount,
            marginAmount
        )
    }

    /**
     * Adds price × quantity, rounded half-up to two decimals and stored as a string, to the fee
     * keyed by the product id. For example, price 0.10 and quantity 3 give "0.30", and a later
     * call adding 0.10 gives "0.40". A null quantity or a quantity of one leaves the price as it
     * is.
     */
    private fun addFee(product: ProductCatalogItemEntity, quantity: BigDecimal? = null) {
        val feeId = product._id?.toBase64String() ?: ""
        var feePriceAmount = product.price ?: BigDecimal.ZERO
        if (quantity != null && BigDecimal.ONE.compareTo(quantity) != 0)
            feePriceAmount = feePriceAmount.multiply(quantity)

        if (taxes.fees.containsKey(feeId)) {
            // The running total is parsed back from its string, so the stored string must always
            // be a valid decimal.
            taxes.fees[feeId]?.feeAmount = taxes.fees[feeId]?.feeAmount?.toBigDecimal()!!
                .plus(feePriceAmount).setScale(2, RoundingMode.HALF_UP).toString()
        } else {
            taxes.fees[feeId] = FeeType().apply {
                feeName = product.name
                feeAmount =
                    (feePriceAmount.setScale(2, RoundingMode.HALF_UP) ?: BigDecimal.ZERO).toString()
            }
        }
    }
}
