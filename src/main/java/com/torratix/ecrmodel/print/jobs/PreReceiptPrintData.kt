/*
 * Gathers a pre-receipt print: the company section, the order, its lines loaded by id, the current
 * user's name and the base currency code.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.util.Locale

class PreReceiptPrintData(
    defaultLocale: Locale,
    val company: CompanyConfigSection,
    val order: ReceiptEntity,
    val orderId: EntityId,
    val receiptLines: List<ReceiptLineEntity>,
    val username: String?,
    val baseCurrency: String)
    : PrintJobData(defaultLocale) {
    companion object {

        fun create(ecrModel: Model, order: ReceiptEntity, orderId: EntityId): PreReceiptPrintData? {
            val config = ecrModel.configService.config
            // The elvis return inside the argument list exits create with null when the base
            // currency code is null or blank, before construction; username is null when there is
            // no current user.
            return PreReceiptPrintData(config.general.getLocale(), config.company, order, orderId, ecrModel.receiptLineProvider.find(orderId), ecrModel.userService.currentUser?.name, ecrModel.configService.config.currency.baseCurrencyCode?.takeIf { it.isNotBlank() } ?: return null)
        }
    }
}
