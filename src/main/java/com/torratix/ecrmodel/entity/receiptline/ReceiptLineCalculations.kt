package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.vats.VATGroup
import java.math.BigDecimal

class ReceiptLineCalculations {
	companion object {

		/**
		 * Get the gross total price of the transaction item
		 * grossAmount = (grossUnitPrice * quantity) * (1 - |percentDiscount|) + grossAmountDiscount
		 */
		fun getGrossTotalPrice(
				grossUnitPrice: BigDecimal,
				quantity: BigDecimal,
				percentDiscount: BigDecimal,
				grossAmountDiscount: BigDecimal): BigDecimal {

			// The discount sign is ignored, so 10 and -10 both reduce: price 5, quantity 2,
			// percent 0.1, amount discount -1 gives 10 * 0.9 - 1 = 8.
			return ((grossUnitPrice.multiply(quantity))
					.multiply(BigDecimal.ONE.plus(percentDiscount.abs().negate())))
					.plus(grossAmountDiscount)
		}

		const val CONSUMPTION_TAX = "PNP" // Poreza na potrosnju

		/**
		 * Get the vats for the transaction item and the amounts of vat rates corresponding to each one
		 */
		fun getVatsWithVatRateAmounts(
				productId: EntityId?,
				grossTotalPrice: BigDecimal,
				vats: List<VAT>,
				model: Model): List<Pair<VAT, BigDecimal>> {

			val vatsWithVatRateAmounts: MutableList<Pair<VAT, BigDecimal>> = mutableListOf()
			
			// Get the sum of vat rates
			var sumRates = BigDecimal.ZERO
			val defaultVatGroup = model.vatGroupManager.getDefaultVatGroup()
			// The first VAT's group sets the reference group, so a list whose VATs all share one
			// group takes the single gross-to-net path below; an empty list keeps the default
			// group and returns an empty list.
			val vatGroup = vats.firstOrNull()?.getVatGroup(model) ?: defaultVatGroup
			var oneGroupOnly = true

			for (vat in vats) {
				val group = vat.getVatGroup(model) ?: defaultVatGroup
				if (group.id != vatGroup.id) {
					oneGroupOnly = false
				}
				sumRates = sumRates.add(getPercentageRate(model, productId, vat))
			}

			if (oneGroupOnly) {
				// vats with same group => gross to net then distribute to vatrates based on each rate
				val netPrice = vatGroup.grossToNet(grossTotalPrice, sumRates)
				vats.forEach { vat ->
					val vatRate = netPrice.multiply(getPercentageRate(model, productId, vat))
					vatsWithVatRateAmounts.add(Pair(vat, vatRate))
				}
			} else {
				// Each vat "family" gets calculated separately based on gross
				vats.forEach { vat ->
					val vatRate = getPercentageRate(model, productId, vat)
					val group = vat.getVatGroup(model) ?: defaultVatGroup
					// Mixed groups convert from gross per VAT, each passing its own rate with the
					// combined sum.
					val vatRateAmount = group.grossToVatAmount(grossTotalPrice, vatRate, sumRates)
					vatsWithVatRateAmounts.add(Pair(vat, vatRateAmount))
				}
			}

			return vatsWithVatRateAmounts
		}

		private fun getPercentageRate(model: Model, productId: EntityId?, vat: VAT): BigDecimal {
			val rate: BigDecimal
			if (vat.label?.contains(CONSUMPTION_TAX) == true) {
				rate = vat.rate ?: BigDecimal.ZERO
			} else {
				// A null payer flag counts as a VAT payer; only an explicit false zeroes
				// non-consumption rates, while consumption-tax labels keep their rate.
				if (model.configService.config.company.isVatPayer != false) {
					rate = vat.rate ?: BigDecimal.ZERO
				} else {
					rate = BigDecimal.ZERO
				}
			}
			return rate
		}

		/**
		 * Get a percent discount value based on a new value that needs to add discount with the original gross amount
		 * newGrossAmountDiscount = (newQuantity * newGrossUnitPrice) * -|newPercentDiscount|
		 */
		fun getNewGrossPercentDiscount(
				newQuantity: BigDecimal,
				newGrossUnitPrice: BigDecimal,
				newPercentDiscount: BigDecimal) =
				(newQuantity.multiply(newGrossUnitPrice)) * newPercentDiscount.abs().negate()

		/**
		 * Get the total vat value for a list of vats and their rates
		 */
		fun getTotalVat(vatsWithVatRateAmounts: List<Pair<VAT, BigDecimal>>): BigDecimal {
			var sum = BigDecimal.ZERO
			vatsWithVatRateAmounts.forEach { sum = sum.plus(it.second) }
			return sum
		}
	}
}
