package com.torratix.ecr.cro.fiscalization

import android.util.Log

import com.torratix.ecr.Application
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.providers.mer.MerBasicApi
import com.torratix.ecr.cro.fiscalization.providers.mer.MerError
import com.torratix.ecr.cro.fiscalization.providers.mer.MerErrorMapper
import com.torratix.ecr.cro.fiscalization.providers.mer.ubl.UblMerBuilder
import com.torratix.ecr.cro.paymentTypes.BankTransferPaymentType
import com.torratix.ecr.cro.screenSettings.fiscalization2.Fiscalization2Prefs
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorEntity
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTestModeWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTurnedOffWarning
import com.torratix.ecrmodel.fiscalization.Fiscalizer
import com.torratix.ecrmodel.fiscalization.MerRecipientNotFoundWarning
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import java.util.NoSuchElementException
import java.util.StringTokenizer

import org.bson.Document

class FiscalizerCro(private val model: Model) : Fiscalizer() {

    /**
     * Croatian fiscalization flow for a MER e-invoice: validates the receipt,
     * builds the fiscal metadata document, builds the UBL invoice and sends it,
     * then records the outcome.
     */
    @Synchronized
    override fun fiscalizeMerInvoice(
        receipt: ReceiptEntity,
        receiptNumber: String?,
        closeDate: Date?,
        completion: ((Document?, Error?) -> Unit)?
    ) {
        // 0) Normalizuj ID računa (lijepa poruka ako fali)
        val receiptId = receipt._id ?: run {
            completion?.invoke(null, getErrorNotifications(R.string.error_receipt_missing_id))
            return
        }

        // === VALIDACIJE (uplate/journal) ===
        var totalPaymentsAmount = BigDecimal.ZERO
        // Each running sum is rounded to cents after every addition, and compared with the total
        // rounded to cents. Null payment rates count as zero.
        model.receiptProvider.getPayments(receiptId).forEach {
            totalPaymentsAmount = totalPaymentsAmount.add(it.rate ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        }
        if (receipt.total.setScale(2, RoundingMode.HALF_UP).compareTo(totalPaymentsAmount) != 0) {
            val errorMessage = "Payments not matching receipt total"
            completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))

            val error = FiscalizationErrorEntity(EntityId(), receiptId, Date(), errorMessage)
            // If the stored error for this receipt already has the same content, nothing new is
            // saved, so repeated attempts don't pile up identical error rows. The completion still
            // fires before this check.
            if (model.fiscalizationErrorProvider.getFiscalizationError(receiptId)?.content.equals(error.content)) {
                return
            } else {
                model.fiscalizationErrorProvider.saveFiscalizationError(error)
            }
            return
        }

        if (!checkJournalTotals(receipt, receiptId)) {
            val errorMessage = "Journals not matching receipt total"
            val error = FiscalizationErrorEntity(EntityId(), receiptId, Date(), errorMessage)
            if (model.fiscalizationErrorProvider.getFiscalizationError(receiptId)?.content.equals(error.content)) {
                return
            } else if (model.fiscalizationErrorProvider.getFiscalizationError(receiptId)?.content.equals(error.content)) {
                completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))
                return
            } else {
                model.fiscalizationErrorProvider.saveFiscalizationError(error)
            }
            completion?.invoke(null, getErrorNotifications(model.getString(R.string.jorunal_error_on_finishing_receipt)))
            return
        }

        // === PROVJERE FISKALIZACIJE (flagovi, test mode, payment method) ===
        if (model.configService.config.fiscalization.fiscalisationOn != true || receipt.fisc_meta?.get("fiscOff") == 1) {
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(
                Document("fiscOff", 1),
                FiscalizationTurnedOffWarning(
                    model.applicationContext.getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)
                )
            )
            return
        }
        // Training receipts are never fiscalized. In training mode, only non-RECEIPT types are
        // excluded.
        if (receipt.isTrainingReceipt == true || (model.settingsProvider.trainingMode && receipt.receiptType != ReceiptEntity.Companion.ReceiptType.RECEIPT)) {
            model.receiptProvider.setFiscalizable(receiptId, false)
            completion?.invoke(
                Document("fiscOff", 1),
                FiscalizationTestModeWarning(
                    model.applicationContext.getString(com.torratix.ecrmodel.R.string.warning_fiscalization_turned_off)
                )
            )
            return
        }

        // The payment-method lookup is used only for its exceptions. A null method and an invalid
        // method type each map to their own user error.
        try {
            if (findPaymentMethodType(receipt) == "Bank transfer") {
                BankTransferPaymentType.FISCALIZATION_ID
            }
        } catch (e: NullPointerException) {
            completion?.invoke(null, getErrorNotifications(R.string.error_payment_method_missing))
            return
        } catch (e: IllegalArgumentException) {
            completion?.invoke(
                null,
                getErrorNotifications(R.string.error_invalid_payment_method_type, receipt.paymentMethodFilter ?: "-")
            )
            return
        }

        val companyId = getCompanyId(receipt)
        // The company id must be a non-empty string. Its OIB format is checked later, together
        // with the cashier's OIB.
        if (companyId !is String || companyId.isEmpty()) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_certificate_error))
            return
        }

        // broj računa u obliku "broj/oznaka poslovnog prostora/oznaka naplatnog uređaja"
        var receiptOrdinal: String? = null
        var isin: String? = null
        var markPOS: String? = null

        try {
            // The receipt number must have at least three '/'-separated parts: ordinal,
            // establishment mark, and POS mark. For example, "12/POS1/1" works. A null number or
            // fewer parts leaves a field null and ends with an invalid-number error.
            val token = StringTokenizer(receiptNumber, "/")
            receiptOrdinal = token.nextToken()
            isin = token.nextToken()
            markPOS = token.nextToken()
        } catch (_: NullPointerException) {
        } catch (_: NoSuchElementException) {
        }
        if (receiptOrdinal == null || isin == null || markPOS == null) {
            completion?.invoke(null, getErrorNotifications(R.string.err_invalid_receipt_number))
            return
        }

        // The total must lie within ±999999999999.99. Values at exactly the bound are accepted.
        if (receipt.total.compareTo(BigDecimal("999999999999.99")) == 1 ||
            receipt.total.compareTo(BigDecimal("999999999999.99").negate()) == -1
        ) {
            completion?.invoke(null, getErrorNotifications(R.string.fiscalization_total_amount_overflow))
            return
        }

        val configCompany = model.configService.config.company
        val isVatPayer = configCompany.isVatPayer == true
        val euResident = configCompany.euResident == true

        val responsible_person = model.configService.config.establishment.responsiblePerson
        val posTime = Date()
        val currentUser = model.userService.currentUser
        val userId = currentUser?._id?.toHexString()
        val user = if (currentUser != null && userId != null)
            model.configService.config.users.getUser(userId)
        else null
        val oib = user?.croatiaLocalization?.oib
        val firstSendAttempted = receipt.fisc_meta?.get("firstSendAttempted")
        // A testMode flag already stored on the receipt wins over the configured test mode.
        val testMode = receipt.fisc_meta?.get("testMode")
            ?: (model.configService.config.fiscalization.testMode == true)

        // VAT mapping
        val receiptLines = model.receiptLineProvider.find(receiptId).toList()
        val vatLabels = model.configService.config.vats.allVats
            .mapNotNull { it.label }

        val taxTypes = TaxTypes.values()
            .map { it.name }

        val vatTags = try {
            CreateTaxes(receiptLines, taxTypes, isVatPayer, model)
        } catch (e: ReceiptLinesReadError) {
            completion?.invoke(null, getErrorNotifications(R.string.err_receipt_line_error))
            return
        } catch (e: InvalidVATError) {
            completion?.invoke(null, getErrorNotifications(R.string.err_invalid_tax, e.message ?: "-"))
            return
        }

        val cashierName = model.userService.currentUser?.name
        val buyer = receipt.partnerId?.let { PartnerAdapter().findPartnerById(it) }
        // The buyer id is taken first from the stored metadata, then from the receipt's partner
        // company id, then from the partner record.
        val buyerId = receipt.fisc_meta?.get("buyerId")
            ?: receipt.partnerCompanyId
            ?: buyer?.companyId

        Log.v(javaClass.name, "making fisc meta")

        if (!validateOib(companyId)) {
            completion?.invoke(null, getErrorNotifications(R.string.companyid_invalid_format))
            return
        }
        if (!validateOib(oib)) {
            completion?.invoke(null, getErrorNotifications(R.string.cashier_tin_invalid_format))
            return
        }

        // 1) osnovni fiscMeta
        val fiscMeta = Document()
            .append("companyVATId", companyId)
            .append("cashierTin", oib)
            .append("establishmentMark", isin)
            .append("posMark", markPOS)
            .append("firstSendAttempted", firstSendAttempted)
            .append("posTime", posTime)
            .append("vat_payer", isVatPayer)
            .append("euResident", euResident)
            .append("testMode", testMode)
            .append("firstSendAttempted", firstSendAttempted)
            .append("buyerId", buyerId)
            .append("responsible_person", responsible_person)
        cashierName?.let { fiscMeta.append("cashierName", it) }

        Log.v(javaClass.name, "CREATE REQUEST https://cis.porezna-uprava.hr:8449/FiskalizacijaService")

        // ==================== MER + UBL tok ====================

        // ---- 1) Ako je fiscalizable == false, a fiskalizacija kartičnih računa uključena → preskoči
        if (receipt.fiscalizable == false &&
            model.configService.config.fiscalization.fiscalizeReceiptPaidByCard == true) {

            completion?.invoke(
                Document("fiscOff", 1),
                getErrorNotifications(R.string.fiscalization_fiscalization_for_receipt_paid_by_card_is_inactive)
            )
            return
        }

        // ---- 2) Ako receipt.isFiscalizable == null → INICIJALIZACIJA na true
        if (receipt.fiscalizable == null) {
            // A receipt with no fiscalizable flag yet is marked fiscalizable before sending, so
            // later failure paths can switch it off.
            model.receiptProvider.setFiscalizable(receiptId, true)
        }

        // --- Podaci poslovnog subjekta (Supplier) iz config-a
        val supplierName = model.configService.config.company.name?:""
        val supplierTax = companyId
        val supplierStreet = model.configService.config.company.streetName
        val supplierCity = model.configService.config.company.city
        val supplierZip  = model.configService.config.company.zip
        val supplier = UblMerBuilder.Party(
            name = supplierName,
            vatId = supplierTax,
            addressLine1 = supplierStreet,
            city = supplierCity,
            zip = supplierZip,
            countryCode = "HR",
            email = "",
            phone = ""
        )

        // --- Kupac iz PartnerEntity (ako postoji)
        val buyerName  = buyer?.name ?: receipt.partnerName ?: "Kupac"
        val buyerTax   = receipt.partnerVatId
        val buyerStreet= buyer?.addressLine1
        val buyerCity  = buyer?.city
        val buyerZip   = buyer?.zipCode
        val buyerEmail = buyer?.email
        val buyerPhone = buyer?.phone

        val customer = UblMerBuilder.Party(
            name = buyerName,
            vatId = buyerTax,
            addressLine1 = buyerStreet,
            city = buyerCity,
            zip = buyerZip,
            countryCode = "HR",
            email = buyerEmail,
            phone = buyerPhone
        )

        // valuta
        val currency = receipt.baseCurrency
            ?: receipt.currencyUsedCode
            ?: "EUR"

        // ===== 2) Linije + akumulatori =====
        data class TmpLine(
            val name: String,
            val quantity: BigDecimal,
            val unit: String?,
            val net: BigDecimal,
            val vatCategoryCode: String,
            val vatRatePercent: BigDecimal,
            val sellerItemId: String?,
            val kpdCode: String?,
            val discountAmount: BigDecimal,
            val feeVatCategory: String?,
            val feeNameAsReason: String?
        )

        data class TmpDocChargeKey(
            val feeVatCategoryKey: String?,
            val feeNameKey: String?
        )

        val taxLines = mutableListOf<TmpLine>()
        // The map is keyed by normalized fee category and fee name, and keeps insertion order so
        // document charges come out in the order fees first appeared. Each bucket is rounded to
        // cents after every addition.
        val docChargeBuckets = linkedMapOf<TmpDocChargeKey, BigDecimal>() // (catCode, reason)
        var consumptionFeeTotal = BigDecimal.ZERO

        // ===== 3) Obrada linija =====
        receiptLines.forEachIndexed { idx, rl ->
            val qtySigned = rl.quantity ?: BigDecimal.ONE
            // Zero-quantity lines produce no invoice line. This also keeps the later unit-price
            // division from dividing by zero.
            if (qtySigned.signum() == 0) return@forEachIndexed

            val name  = rl.description ?: "Stavka ${idx + 1}"
            val muId  = rl.journalEntryItem?.measuringUnitId
            muId?.let { model.configService.config.measuringUnit.getMeasuringUnit(it) }
            // The quantity and unit code are taken from the resolved unit, not from the raw line
            // quantity. The resolved quantity is the value used as the UBL quantity and as the
            // divisor for the unit price.
            val qUnit = resolveMerQuantityUnit(muId, qtySigned)
            val unit  = qUnit.unitCode
            val qty   = qUnit.quantity
            val kpd   = extractKpdCode(rl.productClassification)
            val sId   = rl.productCode
            val feeVatCategory = rl.journalEntryItem?.feeVatCategory
            val feeName   = rl.journalEntryItem?.feeName

            // A line without a KPD code stops the whole flow. Fiscal metadata is saved first so
            // the receipt keeps the data built so far. The receipt is then marked
            // non-fiscalizable.
            kpd ?: run {
                // nema KPD klasifikacije → spremi fiscMeta, isključi fiskalizaciju i vrati grešku
                model.receiptProvider.setFiscMeta(receiptId, fiscMeta)
                model.receiptProvider.setFiscalizable(receiptId, false)
                completion?.invoke(null, getErrorNotifications("Artikl '$name' nema ispravnu KPD klasifikaciju"))
                return
            }

            // --- jednotni popusti iz linije ---
            var lineDiscountAbs = BigDecimal.ZERO
            rl.journalEntryAmountDiscount?.total?.let { amt ->
                if (amt != BigDecimal.ZERO) lineDiscountAbs = lineDiscountAbs.add(amt.abs())
            }
            rl.journalEntryPercentDiscount?.total?.let { amt ->
                if (amt != BigDecimal.ZERO) lineDiscountAbs = lineDiscountAbs.add(amt.abs())
            }

            // --- naknada (fee) za liniju ---
            val feeForLine = rl.journalEntryItem?.fee?.multiply(qtySigned) ?: BigDecimal.ZERO

            if (isVatPayer && feeForLine.signum() != 0) {
                consumptionFeeTotal = consumptionFeeTotal.add(feeForLine)

                // The category key is trimmed, stripped of one leading and one trailing '#', and
                // upper-cased. For example, " #hr:pp# " becomes "HR:PP". A blank category gives a
                // null key, which later falls back to "PP".
                val catKey = feeVatCategory?.trim()?.takeIf { it.isNotEmpty() }
                    ?.removePrefix("#")?.removeSuffix("#")?.uppercase()
                val reasonKey = feeName?.trim()?.takeIf { it.isNotEmpty() }

                val key = TmpDocChargeKey(catKey, reasonKey)
                val prev = docChargeBuckets[key] ?: BigDecimal.ZERO
                docChargeBuckets[key] = prev.add(feeForLine).setScale(2, RoundingMode.HALF_UP)
            }

            if (!isVatPayer) {
                // ===== Paušalist =====
                // net (paušal + total + rounding, bez poreza)
                var netAmount = (rl.journalEntryItem?.total ?: BigDecimal.ZERO)
                    .add(feeForLine)
                    .add(rl.journalEntryRounding?.total ?: BigDecimal.ZERO)
                if (netAmount.compareTo(BigDecimal.ZERO) == 0) return@forEachIndexed
                taxLines += TmpLine(
                    name = name,
                    quantity = qty,
                    unit = unit,
                    net = netAmount.setScale(2, RoundingMode.HALF_UP),
                    vatCategoryCode = "Z",
                    vatRatePercent = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP),
                    sellerItemId = sId,
                    kpdCode = kpd,
                    discountAmount = lineDiscountAbs.setScale(2, RoundingMode.HALF_UP),
                    feeVatCategory = feeVatCategory,
                    feeNameAsReason = feeName
                )
            } else {
                // ===== PDV obveznik =====
                val vatRows = rl.journalEntryVats.orEmpty()
                    .filter { vat -> vat.account?.contains("CROVAT") == true }

                val baseFromVat: BigDecimal = vatRows.fold(BigDecimal.ZERO) { acc, vat ->
                    acc.add(vat.taxBase ?: BigDecimal.ZERO)
                }
                val (catCode, rate) = extractVatForLine(rl, isVatPayer)
                Log.d("FiscalizerCro", "----- MER LINE $idx -----")
                Log.d("FiscalizerCro", "desc=${rl.description} rawQty=$qtySigned baseQty=$qty")
                Log.d("FiscalizerCro", "item.total=${rl.journalEntryItem?.total}")
                Log.d("FiscalizerCro", "item.fee=${rl.journalEntryItem?.fee}")
                Log.d("FiscalizerCro", "amountDisc=${rl.journalEntryAmountDiscount?.total}")
                Log.d("FiscalizerCro", "percentDisc=${rl.journalEntryPercentDiscount?.total}")
                Log.d("FiscalizerCro", "rounding=${rl.journalEntryRounding?.total}")
                Log.d("FiscalizerCro", "taxableBase (from VAT) = $baseFromVat")
                Log.d("FiscalizerCro", "feeTotal = $feeForLine")
                rl.journalEntryVats?.forEach { vat -> Log.d("FiscalizerCro", "VAT journal: acc=${vat.account} taxBase=${vat.taxBase} rate=${vat.rate} total=${vat.total}") }

                if (baseFromVat.compareTo(BigDecimal.ZERO) == 0) return@forEachIndexed
                taxLines += TmpLine(
                    name = name,
                    quantity = qty,
                    unit = unit,
                    net = baseFromVat,
                    vatCategoryCode = catCode,
                    vatRatePercent = rate,
                    sellerItemId = sId,
                    kpdCode = kpd,
                    discountAmount = lineDiscountAbs.setScale(2, RoundingMode.HALF_UP),
                    feeVatCategory = feeVatCategory,
                    feeNameAsReason = feeName
                )
            }
        }

        // ===== 4) DOC (potrošačka naknada) – za PDV obveznike =====
        val consumptionFeeDocTotal: BigDecimal =
            if (isVatPayer) UblMerBuilder.getConsumptionTaxTotalForUbl(vatTags.taxes)
            else BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)

        // For VAT payers this adds the document-level consumption tax from the tax tags to the
        // per-line fees collected in the loop. The sum feeds the tax-exclusive amount.
        val consumptionFeeTotalGross: BigDecimal? =
            if (isVatPayer) consumptionFeeDocTotal.add(consumptionFeeTotal).setScale(2, RoundingMode.HALF_UP)
            else BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)

        val docCharges = mutableListOf<UblMerBuilder.DocumentCharge>()
        // The document-level consumption tax is added as a separate "HR:PP" charge, ahead of the
        // per-fee buckets.
        if (isVatPayer && consumptionFeeDocTotal.compareTo(BigDecimal.ZERO) != 0) {
            docCharges += UblMerBuilder.DocumentCharge(
                amount = consumptionFeeDocTotal,
                categoryCode = "HR:PP",
                reason = "#HR:PP#"
            )
        }
        if (isVatPayer) {
            docChargeBuckets.forEach { (key, amount) ->
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    docCharges += UblMerBuilder.DocumentCharge(
                        amount = amount,
                        categoryCode = key.feeVatCategoryKey ?: "PP",
                        reason = key.feeNameKey ?: ""
                    )
                }
            }
        }
        // net suma stavki
        val netSum = taxLines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.net.setScale(2, RoundingMode.HALF_UP)) }
            .setScale(2, RoundingMode.HALF_UP)

        // ===== 6) InvoiceLine-ovi =====
        val lines = buildList {
            taxLines.forEach { l ->
                val lineHasDiscount = l.discountAmount.compareTo(BigDecimal.ZERO) > 0
                val lineNetCents = l.net.setScale(2, RoundingMode.HALF_UP)
                val grossCents =
                    if (lineHasDiscount) lineNetCents.add(l.discountAmount).setScale(2, RoundingMode.HALF_UP)
                    else lineNetCents
                // Quantity is never zero here, because zero-quantity lines are skipped during line
                // processing. Quantity can still be negative, which gives a negative unit price.
                val unitGross = grossCents
                    .divide(l.quantity, 10, RoundingMode.HALF_UP)
                    .setScale(2, RoundingMode.HALF_UP)

                val discount = if (l.discountAmount.signum() > 0) l.discountAmount else null

                add(
                    UblMerBuilder.InvoiceLine(
                        name = l.name,
                        quantity = l.quantity,
                        unitCode = l.unit,
                        unitPrice = unitGross,
                        lineExtension = lineNetCents,
                        vatCategoryCode = l.vatCategoryCode,
                        vatRatePercent = l.vatRatePercent,
                        sellerItemId = l.sellerItemId,
                        kpdCode = l.kpdCode,
                        deliveryLocationId = "CG",
                        discountAmount = discount
                    )
                )
            }
        }.toList()

        // ===== 6b) InvoiceLine-ovi s naknadama (za PDV breakdown) =====
        val finalInvoiceLines =
            buildList {
                // This builds the same lines as the ones sent in the XML, but adds the fee
                // category and fee name, which the VAT breakdown needs. Here lineExtension is the
                // unrounded net.
                taxLines.forEach { l ->
                    var grossCents = l.net.setScale(2, RoundingMode.HALF_UP)
                    if (l.discountAmount > BigDecimal.ZERO) {
                        grossCents = grossCents.add(l.discountAmount).setScale(2, RoundingMode.HALF_UP)
                    }
                    val unitGross = grossCents
                        .divide(l.quantity, 10, RoundingMode.HALF_UP)
                        .setScale(2, RoundingMode.HALF_UP)

                    add(
                        UblMerBuilder.InvoiceLine(
                            name = l.name,
                            quantity = l.quantity,
                            unitCode = l.unit,
                            unitPrice = unitGross,
                            lineExtension = l.net,
                            vatCategoryCode = l.vatCategoryCode,
                            vatRatePercent = l.vatRatePercent,
                            sellerItemId = l.sellerItemId,
                            kpdCode = l.kpdCode,
                            deliveryLocationId = "CG",
                            discountAmount = if (l.discountAmount.signum() > 0) l.discountAmount else null,
                            feeVatCategoryCode = l.feeVatCategory,
                            chargeReason = l.feeNameAsReason
                        )
                    )
                }
            }.toList()

        // ===== 7) PDV breakdown iz linija =====
        val taxSubtotals = UblMerBuilder.buildVatBreakdownFromLines(
            lines = finalInvoiceLines,
            isVatPayer = isVatPayer
        )

        // 1) popusti na razini dokumenta (nema ih)
        val allowanceSum = BigDecimal.ZERO

        // 2) vatSum iz breakdowna (sve kategorije)
        var vatSum = BigDecimal.ZERO
        taxSubtotals.forEach { vatSum = vatSum.add(it.taxAmount) }
        vatSum = vatSum.setScale(2, RoundingMode.HALF_UP)

        // 3) Ako nema naknada → tretiraj kao null u Totals
        val feeSumOrNull: BigDecimal? = if (consumptionFeeTotalGross!!.compareTo(BigDecimal.ZERO) == 0) null else consumptionFeeTotalGross

        // 4) Formule:
        // taxExclusive  = netTotal - allowanceSum + feeSum
        val taxExclusive = netSum
            .subtract(allowanceSum)
            .add(feeSumOrNull?: BigDecimal.ZERO)
            .setScale(2, RoundingMode.HALF_UP)

        // taxInclusive  = taxExclusive + vatSum
        val taxInclusive = taxExclusive
            .add(vatSum)
            .setScale(2, RoundingMode.HALF_UP)

        // 5) payableAmount je iz receipt.total (REFERENCA)
        //    Ako je razlika u centima zbog zaokruživanja, stavi je kao Rounding.
        val payableAmount = receipt.total.setScale(2, RoundingMode.HALF_UP)
        // Any cent difference between the receipt total and the computed tax-inclusive amount is
        // carried as rounding, so the payable amount always equals the receipt total. For example,
        // a total of 10.00 against a tax-inclusive amount of 9.99 gives rounding 0.01.
        val rounding = payableAmount
            .subtract(taxInclusive)
            .setScale(2, RoundingMode.HALF_UP)

        // 6) Totals (linija-level popusti su samo INFO; ne idu u header)
        val totals = UblMerBuilder.Totals(
            netTotal = netSum,                         // samo info
            taxExclusiveAmount = taxExclusive,         // HEADER
            taxInclusiveAmount = taxInclusive,         // HEADER
            payableAmount = payableAmount,             // HEADER (iz receipt-a)
            rounding =  if (rounding.compareTo(BigDecimal.ZERO) == 0) null else rounding,     // null ako nema razlike
            prepaidAmount = null,
            consumptionTaxTotal = feeSumOrNull,                 // za PDV obveznike = potrošačka naknada
            taxBreakdown = taxSubtotals                           // breakdown po porezu
        )

        // 8) UBL parametri računa
        val invoiceTypeCode = UblMerBuilder.extractInvoiceTypeCode(receipt.invoiceType)
        val profileId       = UblMerBuilder.extractProfileId(receipt.croatiaReceiptEntity?.processMark)
        val iban            = receipt.croatiaReceiptEntity?.iban
        val buyerRef =
            receipt.croatiaReceiptEntity?.receiptReferenceNumber
        val paymentReference =
            receipt.croatiaReceiptEntity?.modelReferenceNumber
        val receiptNote = receipt.receiptNote
        val issueDate   = Date()
        val dueDate     = receipt.croatiaReceiptEntity?.bankTransferDueDate

        // 9) Izgradi UBL XML za račun
        val xml = try {
            UblMerBuilder.buildXml(
                supplier = supplier,
                buyer = customer,
                invoiceNumber = receiptNumber ?: throw IllegalArgumentException("Missing receiptNumber"),
                issueDate = issueDate,
                currency = currency,
                lines = lines,
                totals = totals,
                profileId = profileId,
                invoiceTypeCode = invoiceTypeCode,
                deliveryDate = issueDate,
                bankTransferDueDate = dueDate,
                receiptNote = receiptNote,
                buyerId = oib,
                cashier = cashierName,
                buyerReference = buyerRef,                   // broj za PnB
                paymentReference = paymentReference,          // call-to-pay / poziv na broj
                iban = iban,
                documentCharges = docCharges
            )
        } catch (e: Exception) {
            // UBL nije izgrađen → isključi fiskalizaciju
            fiscMeta.append("merState", "UBL build failed")
                .append("fiscOff", 1)

            model.receiptProvider.setFiscMeta(
                receiptId,
                fiscMeta
            )
            model.receiptProvider.setFiscalizable(receiptId, false)

            completion?.invoke(
                fiscMeta,
                FiscalizationTurnedOffWarning(e.message.toString())
            )
            return
        }

        // 10) MER slanje
        val merEnv = (model.applicationContext as? Application)
            ?.merBaseUrl
            ?: "https://www.moj-eracun.hr/apis/v2"
        // Without a connection the state is saved as OFFLINE. The fiscalizable flag is left
        // unchanged, so the receipt can be sent later.
        if (!hasNetworkConnection(model.applicationContext)) {
            fiscMeta.append("merEnv", merEnv).append("merState", "OFFLINE")
            model.receiptProvider.setFiscMeta(receiptId, fiscMeta)
            completion?.invoke(
                fiscMeta,
                ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
            )
            return
        }

        val (merUser, merPass) = Fiscalization2Prefs.getMerCredentials(model.applicationContext)
        // Blank credentials stop the send before any request, and no metadata is saved.
        if (merUser.isNullOrBlank() || merPass.isNullOrBlank()) {
            completion?.invoke(null, getErrorNotifications((model.applicationContext as? Application)
                ?.getString(R.string.eracun_fill_all)))
            return
        }

        val auth = MerBasicApi.Auth(
            username = merUser,
            password = merPass,
            vatId = model.configService.config.company.vatId ?: "",
            softId = (model.applicationContext as? Application)
                ?.merSoftwareId
                ?: "YOUR_MER_SOFTWARE_ID",
            null
        )

        val sendRes = MerBasicApi.send(merEnv, auth, xml)

        if (!sendRes.ok) {
            val merError = MerErrorMapper.fromResult("/send", sendRes)
            val userMsg = buildMerUserMessage(merError)

            // The attempt counter comes from the metadata stored on the receipt and is written
            // back incremented. Ten failed sends stop automatic retry and switch fiscalization off
            // for the receipt.
            val prevAttempts = (receipt.fisc_meta?.get("merSendAttempt") as? Int) ?: 0
            val attempt = prevAttempts + 1

            // 1) Sačuvaj brojač i tip greške
            fiscMeta.append("merSendAttempt", attempt)
            fiscMeta.append("merLastError", merError::class.simpleName)
                .append("merState", "SEND_FAILED")
            model.receiptProvider.setFiscMeta(receiptId, fiscMeta)

            // 2) Max attempts reached → stop auto-retry
            if (attempt >= 10) {
                fiscMeta.append("merState", "SEND_FAILED_MAX_ATTEMPTS")
                    .append("fiscOff", 1)

                model.receiptProvider.setFiscMeta(
                    receiptId,
                    fiscMeta
                )
                model.receiptProvider.setFiscalizable(receiptId, false)

                completion?.invoke(
                    fiscMeta,
                    FiscalizationTurnedOffWarning(userMsg)
                )
                return
            }

            // A recipient missing in MER and non-retryable errors both turn fiscalization off.
            // Retryable errors only save state, so the receipt stays fiscalizable for another
            // attempt.
            when (merError) {
                is MerError.Recipient -> {
                    fiscMeta.append("merState", "RECIPIENT_NOT_FOUND_IN_MER")
                        .append("fiscOff", 1)

                    model.receiptProvider.setFiscMeta(
                        receiptId,
                        fiscMeta
                    )
                    model.receiptProvider.setFiscalizable(receiptId, false)

                    completion?.invoke(
                        fiscMeta,
                        MerRecipientNotFoundWarning(userMsg)
                    )
                    return
                }

                else -> {
                    if (!merError.isRetryable) {
                        fiscMeta.append("merState", "SEND_FAILED_NONRETRYABLE")
                            .append("merLastError", merError::class.simpleName)
                            .append("fiscOff", 1)

                        model.receiptProvider.setFiscMeta(
                            receiptId,
                            fiscMeta
                        )
                        model.receiptProvider.setFiscalizable(receiptId, false)

                        completion?.invoke(
                            fiscMeta,
                            FiscalizationTurnedOffWarning(userMsg)
                        )
                        return
                    }

                    fiscMeta.append("merState", "SEND_FAILED_RETRYABLE")
                        .append("merLastError", merError::class.simpleName)

                    model.receiptProvider.setFiscMeta(
                        receiptId,
                        fiscMeta
                    )

                    completion?.invoke(
                        fiscMeta,
                        ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
                    )
                    return
                }
            }
        }

        // 11) Uspjeh – izvuci ElectronicID iz odgovora
        val electronicId = parseElectronicId(sendRes.body)

        // A send counts as successful only when the response carries an ElectronicID. Metadata is
        // saved before the receipt is marked fiscalized, and polling starts only after the
        // completion has been called.
        if (electronicId != null) {
            fiscMeta
                .append("merElectronicId", electronicId)
                .append("merEnv", merEnv)
                .append("merSentAt", Date())
                .append("merState", "SENT")

            model.receiptProvider.setFiscMeta(receiptId, fiscMeta)

            // The request XML and the response body are kept only when saving fiscalization
            // messages is enabled, and they are stored through the error provider.
            if (model.configService.config.fiscalization.saveFiscalizationMessages == true) {
                val error = FiscalizationErrorEntity(
                    EntityId(),
                    receiptId,
                    Date(),
                    "MER /send OK",
                    xml,
                    sendRes.body
                )
                model.fiscalizationErrorProvider.saveFiscalizationError(error)
            }

            model.receiptProvider.setFiscalized(receiptId, true)

            // Success for send step (ElectronicID is now persisted; remote state will come later)
            completion?.invoke(fiscMeta, null)

            // UX: kreni u automatski polling odmah nakon uspješno poslanog računa
            startMerPollingAfterSend(
                receiptId,
                electronicId,
                merEnv,
                auth
            )

            return
        } else {
            // Missing ElectronicID should be treated as an error
            val merError = MerErrorMapper.fromBody("/send", sendRes.body)
                ?: MerError.Unknown("ElectronicID missing in response", "/send")

            if (model.configService.config.fiscalization.saveFiscalizationMessages == true) {
                val error = FiscalizationErrorEntity(
                    EntityId(),
                    receiptId,
                    Date(),
                    "MER /send missing ElectronicID (${merError::class.simpleName})",
                    xml,
                    merError.rawMessage
                )
                model.fiscalizationErrorProvider.saveFiscalizationError(error)
            }

            val userMsg = buildMerUserMessage(merError)
            // In this path a recipient error saves fiscOff metadata but does not change the
            // fiscalizable flag. Other errors return only a message, with no metadata.
            if (merError is MerError.Recipient) {
                fiscMeta.append("merState", "RECIPIENT_NOT_FOUND_IN_MER")
                    .append("fiscOff", 1)
                model.receiptProvider.setFiscMeta(
                    receiptId,
                    fiscMeta
                )
                completion?.invoke(
                    fiscMeta,
                    MerRecipientNotFoundWarning(userMsg)
                )
            } else {
                completion?.invoke(null, getErrorNotifications(userMsg))
            }
            return
        }
        // ======================= /MER + UBL =======================
    }
}
