package com.torratix.ecr.cro.fiscalization.providers.mer.ubl

import com.torratix.ecr.cro.fiscalization.Taxes
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builder for Croatian UBL EN 16931 invoice documents.
 * 
 * Generates UBL Invoice XML with Croatian extensions (hrextac namespace), including:
 * - VAT breakdown by category and rate
 * - Document-level charges (POVNAK/PPMV/PP fees) reported in HRFISK20Data
 * - Line-level discounts
 */
object UblMerBuilder {
    
    /**
     * Croatian EN 16931 CustomizationID.
     * Identifies the document as conforming to the Croatian e-invoicing specification.
     */
    private const val CUSTOMIZATION_ID = "urn:cen.eu:en16931:2017#compliant#urn:mfin.gov.hr:cius-2025:1.0#conformant#urn:mfin.gov.hr:ext-2025:1.0"

    private const val DEFAULT_PROFILE_ID = "P3"

    // Croatian fee category defaults
    private const val PNP_HR_NAME = "HR:PP"
    private const val PNP_HR_SCHEME_LOC = "LOC"
    private const val PNP_EXEMPTION_CODE = "#HR:PP#"

    private const val VAT_EXEMPT_REASON_TEXT =
        "Artiklu nije obračunat PDV prema čl.33, st.3 Zakona o PDVu – prolazna stavka"

    private const val PNP_TAX_EXEMPT_REASON_TEXT =
        "Artiklu nije obračunat PDV prema čl.33, st.3 Zakona o PDVu – prolazna stavka"
    
    /**
     * Party information for seller or buyer in a Croatian e-invoice.
     * 
     * @property name Company or person name
     * @property oib Croatian tax identifier (OIB)
     * @property street Street address (optional)
     * @property city City name (optional)
     * @property postalCode Postal code (optional)
     * @property countryCode ISO 3166-1 alpha-2 country code ("HR" is used when missing)
     * @property email Contact email (optional)
     * @property phone Contact phone (optional)
     */
    data class Party(
        val name: String,
        val oib: String?,
        val street: String?,
        val city: String?,
        val postalCode: String?,
        val countryCode: String?,
        val email: String?,
        val phone: String?
    )
    
    /**
     * Invoice line item with pricing and VAT information.
     * 
     * @property name Item/service description
     * @property quantity Item quantity (written with 3 decimals)
     * @property unit Unit code
     * @property unitNetPrice Net price per unit
     * @property netAmount Net line amount
     * @property vatCategoryCode VAT category code (e.g. S, Z, E)
     * @property vatRatePercent VAT rate percentage (e.g., 25.00)
     * @property sellerItemId Seller's item code
     * @property standardItemId Standard item identifier (e.g. barcode)
     * @property classificationCode Commodity classification code
     * @property classificationListId Classification system identifier
     * @property discountAmount Absolute discount amount (written only when > 0)
     * @property discountReason Discount reason ("Popust" when missing)
     * @property feeVatCategory Croatian fee category (POVNAK/PPMV/PP)
     * @property feeNameAsReason Optional override for the fee charge reason
     */
    data class InvoiceLine(
        val name: String,
        val quantity: BigDecimal,
        val unit: String,
        val unitNetPrice: BigDecimal,
        val netAmount: BigDecimal,
        val vatCategoryCode: String,
        val vatRatePercent: BigDecimal,
        val sellerItemId: String? = null,
        val standardItemId: String? = null,
        val classificationCode: String? = null,
        val classificationListId: String? = null,
        val discountAmount: BigDecimal? = null,
        val discountReason: String? = null,
        val feeVatCategory: String? = null,
        val feeNameAsReason: String? = null
    )
    
    data class VatPart(
        val categoryCode: String,
        val ratePercent: BigDecimal,
        val taxable: BigDecimal,
        val taxAmount: BigDecimal
    )
    
    data class Totals(
        val sumLines: BigDecimal,
        val taxExclusive: BigDecimal,
        val taxInclusive: BigDecimal,
        val payable: BigDecimal,
        val rounding: BigDecimal? = null,
        val allowanceTotal: BigDecimal? = null,
        val chargeTotal: BigDecimal? = null,
        val vatBreakdown: List<VatPart>
    )
    
    /**
     * Document-level charge for the Croatian HRFISK20Data extension.
     * 
     * Used to report fees (POVNAK/PPMV/PP) as out-of-scope charges attached to the invoice.
     * Each charge maps to one AllowanceCharge in UBL and one HRTaxSubtotal with category "O" in the extension.
     * 
     * @property amount Charge amount
     * @property hrName Croatian fee type, e.g. "HR:POVNAK", "HR:PPMV" or "HR:PP"
     * @property allowanceChargeReason Charge reason text
     */
    data class DocumentCharge(
        val amount: BigDecimal,
        val hrName: String,
        val allowanceChargeReason: String
    )
    
    /**
     * Builds a Croatian EN 16931 UBL Invoice XML document.
     * 
     * ## Validation
     * - Invoice number required (non-blank)
     * - At least one line item required
     * - Currency code required (non-blank)
     * - Seller name required (non-blank)
     * 
     * ## XML Structure
     * 1. **UBLExtensions**: Croatian HRFISK20Data with fee charges (only when a charge total is present)
     * 2. **CustomizationID** and **ProfileID**
     * 3. **ID**, **IssueDate**, **IssueTime**, **DueDate**, **InvoiceTypeCode**, **Note**, **DocumentCurrencyCode**
     * 4. **AccountingSupplierParty**: Seller with VAT identifier and optional seller contact
     * 5. **AccountingCustomerParty**: Buyer
     * 6. **PaymentMeans**: Payment code (UNCL 4461), payment ID and payee IBAN
     * 7. **PaymentTerms**: Only when the payable amount is positive
     * 8. **AllowanceCharge**: Document-level charges (POVNAK/PPMV/PP fees)
     * 9. **TaxTotal**: VAT breakdown by category and rate
     * 10. **LegalMonetaryTotal**: Monetary totals
     * 11. **InvoiceLine**: Line items with pricing and VAT details
     * 
     * VAT identifiers get a country prefix (e.g., "HR" + OIB), dates are written as yyyy-MM-dd
     * and times as HH:mm:ss.
     * 
     * @param seller Invoice issuer party information
     * @param buyer Invoice recipient party information  
     * @param invoiceNumber Invoice number
     * @param issueDate Invoice issue date
     * @param currency Currency code (e.g., "EUR")
     * @param lines Invoice line items (must not be empty)
     * @param totals Aggregated monetary totals and VAT breakdown
     * @param profileId Profile identifier (default: "P3")
     * @param invoiceTypeCode Invoice type code (default: "380")
     * @param issueTime Optional invoice issue time
     * @param dueDate Optional payment due date
     * @param receiptNote Optional receipt note (cbc:Note)
     * @param operatorOib Optional seller contact ID (operator OIB, used in cac:SellerContact)
     * @param operatorName Optional seller contact name (used in cac:SellerContact)
     * @param paymentMeansCode UNCL 4461 payment means code (default: "31")
     * @param referenceNumber Optional payment reference (cac:PaymentMeans/cbc:PaymentID)
     * @param referenceModel Optional payment reference model (prepended in cac:PaymentMeans/cbc:PaymentID)
     * @param payeeIban Optional payee IBAN (cac:PaymentMeans/cac:PayeeFinancialAccount/cbc:ID)
     * @param documentCharges List of document-level charges for Croatian POVNAK/PPMV/PP fees
     * @return UBL Invoice XML string
     * @throws IllegalArgumentException if required fields are missing
     */
    fun buildXml(
        seller: Party,
        buyer: Party,
        invoiceNumber: String,
        issueDate: Date,
        currency: String,
        lines: List<InvoiceLine>,
        totals: Totals,
        profileId: String = DEFAULT_PROFILE_ID,
        invoiceTypeCode: String = "380", // 380=commercial invoice, 381=credit note, 383=debit note
        issueTime: Date? = null,
        dueDate: Date? = null,
        receiptNote: String? = null,
        operatorOib: String? = null,
        operatorName: String? = null,
        paymentMeansCode: String? = "31",
        referenceNumber: String? = null,
        referenceModel: String? = null,
        payeeIban: String? = null,
        /**
         * Optional document-level charges (fees) to be reported in HRFISK20Data.
         *
         * When omitted or not matching [Totals.chargeTotal], a single charge is derived from
         * [InvoiceLine.feeVatCategory] / [InvoiceLine.feeNameAsReason].
         */
        documentCharges: List<DocumentCharge>? = null
    ): String {
        // Validate essential fields
        require(invoiceNumber.isNotBlank()) { "Invoice number required" }
        // Lines are required even though totals come in separately, because the invoice needs at
        // least one InvoiceLine.
        require(lines.isNotEmpty()) { "At least one line required" }
        require(currency.isNotBlank()) { "Currency required" }
        require(seller.name.isNotBlank()) { "Seller name required" }

        // A blank country code is treated like a missing one.
        val countryCodeSeller = seller.countryCode?.takeIf { it.isNotBlank() } ?: "HR"
        val countryCodeBuyer = buyer.countryCode?.takeIf { it.isNotBlank() } ?: "HR"

        // "12345" with HR gives "HR12345", while "hr12345" is kept as is because the prefix test
        // ignores case; for GR, both "EL" and "GR" prefixes are accepted unchanged.
        fun withIsoPrefix(vatOrOib: String, country: String): String {
            val s = vatOrOib.trim()
            val upper = s.uppercase()
            val u = country.uppercase()
            // Special mapping for Greece VAT: allow "EL<TIN>" or "GR<TIN>"
            if (u == "GR" && (upper.startsWith("EL") || upper.startsWith("GR"))) return s
            // Skip if already prefixed with ISO code
            if (upper.startsWith(u)) return s
            // The prefix is upper-cased, but the rest of the identifier keeps its original case.
            return u + s
        }

        val supplierVatId = seller.oib?.takeIf { it.isNotBlank() }?.let { withIsoPrefix(it, countryCodeSeller) }
        val customerVatId = buyer.oib?.takeIf { it.isNotBlank() }?.let { withIsoPrefix(it, countryCodeBuyer) }
        // A positive payable amount decides both the PaymentTerms block and this flag, so a zero
        // or negative total, as on a credit note, writes no PaymentTerms.
        val isVatPayer = totals.payable > BigDecimal.ZERO
        // This is used only in PaymentTerms; cbc:DueDate itself is written only when dueDate is
        // given.
        val effectiveDueDate = dueDate ?: issueDate

        // Rounded to 2 decimals so it compares with the rounded charge sums and subtracts cleanly
        // from taxExclusive.
        val pnpChargeTotal = totals.chargeTotal?.let { scale2(it) } ?: BigDecimal.ZERO
        // compareTo is used because BigDecimal.equals also compares scale, and 0 would not equal
        // 0.00.
        val hasPnpCharge = pnpChargeTotal.compareTo(BigDecimal.ZERO) != 0

        // Fee category and reason derived from the first line carrying fee metadata.
        val feeLine = lines.firstOrNull { !it.feeVatCategory.isNullOrBlank() || !it.feeNameAsReason.isNullOrBlank() }
        // With no fee metadata on any line, the fee is reported as HR:PP.
        val pnpCategoryName = normalizeHrFeeCategoryName(feeLine?.feeVatCategory) ?: PNP_HR_NAME
        // A non-blank feeNameAsReason wins over the hash-wrapped code from feeVatCategory, for
        // example "#HR:PPMV#"; with neither, the reason is "#HR:PP#".
        val pnpCategoryCodeReason = run {
            val base = normalizeHrFeeCategoryCodeReason(feeLine?.feeVatCategory) ?: PNP_EXEMPTION_CODE
            val raw = feeLine?.feeNameAsReason?.trim()
            if (!raw.isNullOrEmpty()) raw else base
        }

        // Normalize provided document charges and keep only positive amounts
        val normalizedProvidedCharges = documentCharges
            ?.asSequence()
            ?.map { dc ->
                dc.copy(
                    amount = scale2(dc.amount),
                    hrName = normalizeHrFeeCategoryName(dc.hrName) ?: PNP_HR_NAME,
                    allowanceChargeReason = dc.allowanceChargeReason.trim()
                        .ifEmpty { normalizeHrFeeCategoryCodeReason(dc.hrName) ?: PNP_EXEMPTION_CODE }
                )
            }
            ?.filter { it.amount > BigDecimal.ZERO }
            ?.toList()
            ?: emptyList()

        // Charges are written only when totals.chargeTotal is non-zero; provided charges are
        // ignored when it is null or zero.
        val effectiveDocumentCharges: List<DocumentCharge> =
            if (!hasPnpCharge) {
                emptyList()
            } else {
                // The sum is taken after each amount has been rounded to 2 decimals and the
                // non-positive ones dropped, so the test below compares like with like.
                val providedSum = normalizedProvidedCharges.fold(BigDecimal.ZERO) { acc, dc -> acc + dc.amount }
                    .let { scale2(it) }

                // Provided charges are used only when their rounded sum equals the rounded charge
                // total exactly; any mismatch, such as 2.00 + 2.00 against 5.00, falls back to one
                // derived charge of 5.00.
                if (normalizedProvidedCharges.isNotEmpty() && providedSum.compareTo(pnpChargeTotal) == 0) {
                    // Explicit charges already consistent with totals.chargeTotal
                    normalizedProvidedCharges
                } else {
                    // Derived single charge that matches totals.chargeTotal
                    listOf(
                        DocumentCharge(
                            amount = pnpChargeTotal,
                            hrName = pnpCategoryName,
                            allowanceChargeReason = pnpCategoryCodeReason
                        )
                    )
                }
            }

        // Monetary totals are kept as provided.
        val effectiveTotals = totals
        // Effective VAT breakdown: include the PNP amount under category "E" with 0%
        val effectiveVatBreakdown = totals.vatBreakdown.toMutableList()
        if (hasPnpCharge) {
            val zero = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            // Only the first "E" entry whose rate rounds to 0.00 absorbs the charge, so a fee of
            // 1.50 on an existing E/0% taxable of 10.00 makes it 11.50; the tax amount is only
            // rescaled because the fee carries no VAT.
            val idx = effectiveVatBreakdown.indexOfFirst { it.categoryCode.equals("E", ignoreCase = true) && it.ratePercent.setScale(2, RoundingMode.HALF_UP).compareTo(zero) == 0 }
            if (idx >= 0) {
                val cur = effectiveVatBreakdown[idx]
                effectiveVatBreakdown[idx] = cur.copy(taxable = scale2(cur.taxable + pnpChargeTotal), taxAmount = scale2(cur.taxAmount))
            } else {
                // With no E/0% entry in the breakdown, a new one is appended holding the whole
                // charge total as taxable and 0.00 tax, so the standard TaxTotal covers the fee.
                effectiveVatBreakdown.add(VatPart("E", zero, pnpChargeTotal, zero))
            }
        }
        // The total is summed from the effective breakdown, but the added E entry always carries
        // 0.00 tax, so the result equals the sum over totals.vatBreakdown.
        val totalTaxAmount = scale2(effectiveVatBreakdown.fold(BigDecimal.ZERO) { acc, vp -> acc + vp.taxAmount })
        
        val sb = StringBuilder()
        
        // XML Declaration and Invoice root with namespaces
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        sb.append("<Invoice")
        sb.append(" xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\"")
        sb.append(" xmlns:cac=\"urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2\"")
        sb.append(" xmlns:cbc=\"urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2\"")
        sb.append(" xmlns:ext=\"urn:oasis:names:specification:ubl:schema:xsd:CommonExtensionComponents-2\"")
        sb.append(" xmlns:hrextac=\"urn:mfin.gov.hr:schema:xsd:HRExtensionAggregateComponents-1\"")
        sb.append(">")

        // Croatian UBLExtensions (HRFISK20Data) for document charges (POVNAK/PPMV/PP)
        if (hasPnpCharge) {
            // UBL expects UBLExtensions as the first child of Invoice, so this block must come
            // before CustomizationID.
            sb.append("<ext:UBLExtensions><ext:UBLExtension><ext:ExtensionContent>")
            sb.append("<hrextac:HRFISK20Data><hrextac:HRTaxTotal>")

            // Total VAT from the effective breakdown
            sb.append("<cbc:TaxAmount currencyID=\"${xml(currency)}\">${amt2(totalTaxAmount)}</cbc:TaxAmount>")

            // VAT subtotals as provided in totals
            for (vatPart in totals.vatBreakdown) {
                sb.append("<hrextac:HRTaxSubtotal>")
                sb.append("<cbc:TaxableAmount currencyID=\"${xml(currency)}\">${amt2(vatPart.taxable)}</cbc:TaxableAmount>")
                sb.append("<cbc:TaxAmount currencyID=\"${xml(currency)}\">${amt2(vatPart.taxAmount)}</cbc:TaxAmount>")
                sb.append("<hrextac:HRTaxCategory>")
                sb.append("<cbc:ID>${xml(vatPart.categoryCode)}</cbc:ID>")
                // Only the rates 25, 13 and 5 get an HR:PDV name; any other standard rate is
                // written without a Name.
                if (vatPart.categoryCode.equals("S", ignoreCase = true)) {
                    pdvNameForRate(vatPart.ratePercent)?.let { nm ->
                        sb.append("<cbc:Name>${xml(nm)}</cbc:Name>")
                    }
                } else if (vatPart.categoryCode.equals("E", ignoreCase = true)) {
                    sb.append("<cbc:Name>HR:E</cbc:Name>")
                }
                sb.append("<cbc:Percent>${pct(vatPart.ratePercent)}</cbc:Percent>")
                if (vatPart.categoryCode.equals("E", ignoreCase = true)) {
                    sb.append("<cbc:TaxExemptionReason>${xml(VAT_EXEMPT_REASON_TEXT)}</cbc:TaxExemptionReason>")
                }
                sb.append("<hrextac:HRTaxScheme><cbc:ID>VAT</cbc:ID></hrextac:HRTaxScheme>")
                sb.append("</hrextac:HRTaxCategory>")
                sb.append("</hrextac:HRTaxSubtotal>")
            }

            // Out-of-scope charges (HR extension category O)
            for (dc in effectiveDocumentCharges) {
                // Each fee becomes an out-of-scope "O" subtotal with zero tax under the LOC
                // scheme, while the standard AllowanceCharge below reports the same fee as
                // category E under VAT.
                sb.append("<hrextac:HRTaxSubtotal>")
                sb.append("<cbc:TaxableAmount currencyID=\"${xml(currency)}\">${amt2(dc.amount)}</cbc:TaxableAmount>")
                sb.append("<cbc:TaxAmount currencyID=\"${xml(currency)}\">${amt2(BigDecimal.ZERO)}</cbc:TaxAmount>")
                sb.append("<hrextac:HRTaxCategory>")
                sb.append("<cbc:ID>O</cbc:ID>")
                sb.append("<cbc:Name>${xml(dc.hrName)}</cbc:Name>")
                sb.append("<cbc:Percent>0</cbc:Percent>")
                sb.append("<cbc:TaxExemptionReason>${xml(feeTaxExemptReasonText(dc.hrName))}</cbc:TaxExemptionReason>")
                sb.append("<hrextac:HRTaxScheme><cbc:ID>${xml(PNP_HR_SCHEME_LOC)}</cbc:ID></hrextac:HRTaxScheme>")
                sb.append("</hrextac:HRTaxCategory>")
                sb.append("</hrextac:HRTaxSubtotal>")
            }

            sb.append("</hrextac:HRTaxTotal>")

            // LegalMonetaryTotal in extension: TaxExclusiveAmount without charges + OutOfScopeOfVATAmount
            sb.append("<hrextac:HRLegalMonetaryTotal>")
            // Example: taxExclusive 100.00 with a charge total of 5.00 gives 95.00 here, with the
            // 5.00 written as OutOfScopeOfVATAmount.
            val hrTaxExclusive = scale2(totals.taxExclusive - pnpChargeTotal)
            sb.append("<cbc:TaxExclusiveAmount currencyID=\"${xml(currency)}\">${amt2(hrTaxExclusive)}</cbc:TaxExclusiveAmount>")
            sb.append("<hrextac:OutOfScopeOfVATAmount currencyID=\"${xml(currency)}\">${amt2(pnpChargeTotal)}</hrextac:OutOfScopeOfVATAmount>")
            sb.append("</hrextac:HRLegalMonetaryTotal>")

            sb.append("</hrextac:HRFISK20Data>")
            sb.append("</ext:ExtensionContent></ext:UBLExtension></ext:UBLExtensions>")
        }
        
        // CustomizationID: Croatian EN 16931 specification identifier
        sb.append("<cbc:CustomizationID>${xml(CUSTOMIZATION_ID)}</cbc:CustomizationID>")
        sb.append("<cbc:ProfileID>${xml(profileId)}</cbc:ProfileID>")
        
        // Invoice identification
        sb.append("<cbc:ID>${xml(invoiceNumber)}</cbc:ID>")
        
        // IssueDate
        sb.append("<cbc:IssueDate>${isoDate(issueDate)}</cbc:IssueDate>")
        if (issueTime != null) sb.append("<cbc:IssueTime>${isoTime(issueTime)}</cbc:IssueTime>")
        if (dueDate != null) sb.append("<cbc:DueDate>${isoDate(dueDate)}</cbc:DueDate>")
        
        // InvoiceTypeCode (UNCL 1001)
        sb.append("<cbc:InvoiceTypeCode>${xml(invoiceTypeCode)}</cbc:InvoiceTypeCode>")

        if (!receiptNote.isNullOrBlank()) {
            sb.append("<cbc:Note>${xml(receiptNote.trim())}</cbc:Note>")
        }
        
        // DocumentCurrencyCode
        sb.append("<cbc:DocumentCurrencyCode>${xml(currency)}</cbc:DocumentCurrencyCode>")
        
        // AccountingSupplierParty (Seller)
        sb.append("<cac:AccountingSupplierParty><cac:Party>")
        if (!seller.oib.isNullOrBlank()) {
            // The raw OIB is written without the country prefix, which is added only for
            // CompanyID.
            sb.append("<cbc:EndpointID schemeID=\"9934\">${xml(seller.oib)}</cbc:EndpointID>")
        }
        sb.append("<cac:PartyName><cbc:Name>${xml(seller.name)}</cbc:Name></cac:PartyName>")
        postalAddress(
            sb,
            "cac:PostalAddress",
            countryCodeSeller,
            seller.city,
            seller.postalCode,
            seller.street
        )
        if (supplierVatId != null) {
            sb.append("<cac:PartyTaxScheme>")
            sb.append("<cbc:CompanyID>${xml(supplierVatId)}</cbc:CompanyID>")
            sb.append("<cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme>")
            sb.append("</cac:PartyTaxScheme>")
        }
        sb.append("<cac:PartyLegalEntity>")
        sb.append("<cbc:RegistrationName>${xml(seller.name)}</cbc:RegistrationName>")
        sb.append("</cac:PartyLegalEntity>")
        contactBlock(sb, "cac:Contact", seller.email, seller.phone)
        sb.append("</cac:Party>")
        
        // Optional seller contact block (operator)
        if (!operatorOib.isNullOrBlank() || !operatorName.isNullOrBlank()) {
            sb.append("<cac:SellerContact>")
            if (!operatorOib.isNullOrBlank()) sb.append("<cbc:ID>${xml(operatorOib)}</cbc:ID>")
            // An operator OIB with a null name is written with the name "Operater"; a blank,
            // non-null name writes no Name.
            val contactName = operatorName ?: "Operater"
            if (contactName.isNotBlank()) sb.append("<cbc:Name>${xml(contactName)}</cbc:Name>")
            sb.append("</cac:SellerContact>")
        }
        
        sb.append("</cac:AccountingSupplierParty>")
        
        // AccountingCustomerParty (Buyer)
        sb.append("<cac:AccountingCustomerParty><cac:Party>")
        if (!buyer.oib.isNullOrBlank()) {
            sb.append("<cbc:EndpointID schemeID=\"9934\">${xml(buyer.oib)}</cbc:EndpointID>")
        }
        sb.append("<cac:PartyName><cbc:Name>${xml(buyer.name)}</cbc:Name></cac:PartyName>")
        postalAddress(
            sb,
            "cac:PostalAddress",
            countryCodeBuyer,
            buyer.city,
            buyer.postalCode,
            buyer.street
        )
        if (customerVatId != null) {
            sb.append("<cac:PartyTaxScheme>")
            sb.append("<cbc:CompanyID>${xml(customerVatId)}</cbc:CompanyID>")
            sb.append("<cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme>")
            sb.append("</cac:PartyTaxScheme>")
        }
        sb.append("<cac:PartyLegalEntity>")
        sb.append("<cbc:RegistrationName>${xml(buyer.name)}</cbc:RegistrationName>")
        sb.append("</cac:PartyLegalEntity>")
        contactBlock(sb, "cac:Contact", buyer.email, buyer.phone)
        sb.append("</cac:Party></cac:AccountingCustomerParty>")
        
        // PaymentMeans (UNCL 4461) with optional payment ID and payee account
        if (!paymentMeansCode.isNullOrBlank()) {
            sb.append("<cac:PaymentMeans>")
            sb.append("<cbc:PaymentMeansCode listID=\"UNCL4461\">${xml(paymentMeansCode)}</cbc:PaymentMeansCode>")
            val paymentId = buildPaymentId(referenceModel, referenceNumber)
            if (paymentId != null) {
                sb.append("<cbc:PaymentID>${xml(paymentId)}</cbc:PaymentID>")
            }
            if (!payeeIban.isNullOrBlank()) {
                sb.append("<cac:PayeeFinancialAccount>")
                sb.append("<cbc:ID>${xml(normalizeIban(payeeIban))}</cbc:ID>")
                sb.append("</cac:PayeeFinancialAccount>")
            }
            sb.append("</cac:PaymentMeans>")
        }

        // PaymentTerms
        if (isVatPayer && totals.payable > BigDecimal.ZERO) {
            sb.append("<cac:PaymentTerms>")
            sb.append("<cbc:PaymentDueDate>${isoDate(effectiveDueDate)}</cbc:PaymentDueDate>")
            sb.append("</cac:PaymentTerms>")
        }
        
        // Document-level AllowanceCharges (e.g. POVNAK/PPMV/PP fees)
        if (hasPnpCharge) {
            for (dc in effectiveDocumentCharges) {
                sb.append("<cac:AllowanceCharge>")
                sb.append("<cbc:ChargeIndicator>true</cbc:ChargeIndicator>")
                sb.append("<cbc:AllowanceChargeReason>${xml(dc.allowanceChargeReason)}</cbc:AllowanceChargeReason>")
                sb.append("<cbc:Amount currencyID=\"${xml(currency)}\">${amt2(dc.amount)}</cbc:Amount>")
                // BaseAmount equals Amount, so the charge reads as 100% of its base.
                sb.append("<cbc:BaseAmount currencyID=\"${xml(currency)}\">${amt2(dc.amount)}</cbc:BaseAmount>")
                sb.append("<cac:TaxCategory>")
                sb.append("<cbc:ID>E</cbc:ID>")
                sb.append("<cbc:Name>${xml(dc.hrName)}</cbc:Name>")
                sb.append("<cbc:Percent>0</cbc:Percent>")
                sb.append("<cbc:TaxExemptionReason>${xml(feeTaxExemptReasonText(dc.hrName))}</cbc:TaxExemptionReason>")
                sb.append("<cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme>")
                sb.append("</cac:TaxCategory>")
                sb.append("</cac:AllowanceCharge>")
            }
        }

        sb.append("<cac:TaxTotal>")
        sb.append("<cbc:TaxAmount currencyID=\"${xml(currency)}\">${amt2(totalTaxAmount)}</cbc:TaxAmount>")
        for (vp in effectiveVatBreakdown) {
            sb.append("<cac:TaxSubtotal>")
            sb.append("<cbc:TaxableAmount currencyID=\"${xml(currency)}\">${amt2(vp.taxable)}</cbc:TaxableAmount>")
            sb.append("<cbc:TaxAmount currencyID=\"${xml(currency)}\">${amt2(vp.taxAmount)}</cbc:TaxAmount>")
            sb.append("<cac:TaxCategory>")
            sb.append("<cbc:ID>${xml(vp.categoryCode)}</cbc:ID>")
            sb.append("<cbc:Percent>${pct(vp.ratePercent)}</cbc:Percent>")
            if (vp.categoryCode.equals("E", ignoreCase = true)) {
                sb.append("<cbc:TaxExemptionReason>${xml(VAT_EXEMPT_REASON_TEXT)}</cbc:TaxExemptionReason>")
            }
            sb.append("<cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme>")
            sb.append("</cac:TaxCategory>")
            sb.append("</cac:TaxSubtotal>")
        }
        sb.append("</cac:TaxTotal>")
        
        // LegalMonetaryTotal
        sb.append("<cac:LegalMonetaryTotal>")
        sb.append("<cbc:LineExtensionAmount currencyID=\"${xml(currency)}\">${amt2(effectiveTotals.sumLines)}</cbc:LineExtensionAmount>")
        sb.append("<cbc:TaxExclusiveAmount currencyID=\"${xml(currency)}\">${amt2(effectiveTotals.taxExclusive)}</cbc:TaxExclusiveAmount>")
        sb.append("<cbc:TaxInclusiveAmount currencyID=\"${xml(currency)}\">${amt2(effectiveTotals.taxInclusive)}</cbc:TaxInclusiveAmount>")
        // Zero totals are left out instead of written as 0.00; a non-zero charge total is written
        // without being cut by the discarded provided charges.
        val allowanceTotal = totals.allowanceTotal?.takeIf { it.compareTo(BigDecimal.ZERO) != 0 }
        if (allowanceTotal != null) {
            sb.append("<cbc:AllowanceTotalAmount currencyID=\"${xml(currency)}\">${amt2(allowanceTotal)}</cbc:AllowanceTotalAmount>")
        }
        val chargeTotal = totals.chargeTotal?.takeIf { it.compareTo(BigDecimal.ZERO) != 0 }
        if (chargeTotal != null) {
            sb.append("<cbc:ChargeTotalAmount currencyID=\"${xml(currency)}\">${amt2(chargeTotal)}</cbc:ChargeTotalAmount>")
        }
        val rounding = totals.rounding?.takeIf { it.compareTo(BigDecimal.ZERO) != 0 }
        if (rounding != null) {
            sb.append("<cbc:PayableRoundingAmount currencyID=\"${xml(currency)}\">${amt2(rounding)}</cbc:PayableRoundingAmount>")
        }
        sb.append("<cbc:PayableAmount currencyID=\"${xml(currency)}\">${amt2(effectiveTotals.payable)}</cbc:PayableAmount>")
        sb.append("</cac:LegalMonetaryTotal>")
        
        // InvoiceLines
        lines.forEachIndexed { idx, line ->
            val lineId = idx + 1
            sb.append("<cac:InvoiceLine>")
            sb.append("<cbc:ID>$lineId</cbc:ID>")
            sb.append("<cbc:InvoicedQuantity unitCode=\"${xml(line.unit)}\">${qty3(line.quantity)}</cbc:InvoicedQuantity>")
            sb.append("<cbc:LineExtensionAmount currencyID=\"${xml(currency)}\">${amt2(line.netAmount)}</cbc:LineExtensionAmount>")
            
            // Zero or negative discounts write no AllowanceCharge.
            val discount = line.discountAmount?.takeIf { it.signum() > 0 }
            if (discount != null) {
                // BaseAmount = net + discount (pre-discount amount)
                val baseAmount = scale2(line.netAmount + discount)
                sb.append("<cac:AllowanceCharge>")
                sb.append("<cbc:ChargeIndicator>false</cbc:ChargeIndicator>")
                val reason = line.discountReason?.takeIf { it.isNotBlank() } ?: "Popust"
                sb.append("<cbc:AllowanceChargeReason>${xml(reason)}</cbc:AllowanceChargeReason>")
                sb.append("<cbc:Amount currencyID=\"${xml(currency)}\">${amt2(discount)}</cbc:Amount>")
                sb.append("<cbc:BaseAmount currencyID=\"${xml(currency)}\">${amt2(baseAmount)}</cbc:BaseAmount>")
                sb.append("</cac:AllowanceCharge>")
            }
            
            sb.append("<cac:Item>")
            sb.append("<cbc:Name>${xml(line.name)}</cbc:Name>")
            
            if (!line.sellerItemId.isNullOrBlank()) {
                sb.append("<cac:SellersItemIdentification><cbc:ID>${xml(line.sellerItemId)}</cbc:ID></cac:SellersItemIdentification>")
            }
            if (!line.standardItemId.isNullOrBlank()) {
                sb.append("<cac:StandardItemIdentification><cbc:ID>${xml(line.standardItemId)}</cbc:ID></cac:StandardItemIdentification>")
            }
            if (!line.classificationCode.isNullOrBlank()) {
                sb.append("<cac:CommodityClassification>")
                if (!line.classificationListId.isNullOrBlank()) {
                    sb.append("<cbc:ItemClassificationCode listID=\"${xml(line.classificationListId)}\">${xml(line.classificationCode)}</cbc:ItemClassificationCode>")
                } else {
                    sb.append("<cbc:ItemClassificationCode>${xml(line.classificationCode)}</cbc:ItemClassificationCode>")
                }
                sb.append("</cac:CommodityClassification>")
            }
            
            sb.append("<cac:ClassifiedTaxCategory>")
            sb.append("<cbc:ID>${xml(line.vatCategoryCode)}</cbc:ID>")
            sb.append("<cbc:Percent>${pct(line.vatRatePercent)}</cbc:Percent>")
            // This test is case-sensitive, unlike the E tests in the subtotals, so a lowercase "e"
            // line gets no exemption reason.
            if (line.vatCategoryCode == "E") {
                sb.append("<cbc:TaxExemptionReason>${xml(VAT_EXEMPT_REASON_TEXT)}</cbc:TaxExemptionReason>")
            }
            sb.append("<cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme>")
            sb.append("</cac:ClassifiedTaxCategory>")
            sb.append("</cac:Item>")
            
            sb.append("<cac:Price>")
            // The price is rounded to 2 decimals, so a unit price such as 0.125 is written as
            // 0.13.
            sb.append("<cbc:PriceAmount currencyID=\"${xml(currency)}\">${amt2(line.unitNetPrice)}</cbc:PriceAmount>")
            sb.append("</cac:Price>")
            sb.append("</cac:InvoiceLine>")
        }
        
        sb.append("</Invoice>")
        return sb.toString()
    }

    private fun normalizeIban(raw: String): String {
        return raw.replace(" ", "").uppercase(Locale.ROOT)
    }

    /**
     * Maps fee category representations to the Croatian HR code list values used in HRExtensionAggregateComponents.
     *
     * Canonical HR values:
     * - HR:POVNAK  (Povratna naknada)
     * - HR:PPMV    (Posebni porez na motorna vozila)
     * - HR:PP      (Posebni porez na potrošnju)
     * - HR:N       (PDV "N")
     * - HR:O       (PDV "O")
     * - HR:E       (PDV "E")
     */
    private fun normalizeHrFeeCategoryName(raw: String?): String? {
        if (raw == null) return null
        val v = raw.trim()
        if (v.isEmpty()) return null
        // Accept hash-wrapped values ("#HR:PPMV#") but normalize to canonical HR:*.
        val unwrapped = v.removePrefix("#").removeSuffix("#")
        val upper = unwrapped.uppercase(Locale.ROOT)
        return if (upper.startsWith("HR:")) upper else "HR:$upper"
    }

    /** Produces the hash-wrapped exemption reason style: "#HR:PPMV#" */
    private fun normalizeHrFeeCategoryCodeReason(raw: String?): String? {
        // A null or blank input gives null, so callers can fall back to "#HR:PP#".
        val name = normalizeHrFeeCategoryName(raw) ?: return null
        return "#$name#"
    }

    private fun xml(text: String): String {
        // The ampersand must be replaced first, or the entities added by the later replacements
        // would be escaped again.
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    private fun isoDate(d: Date): String {
        // The format is built on every call because SimpleDateFormat is not thread-safe; it uses
        // the JVM default time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        return fmt.format(d)
    }

    private fun isoTime(d: Date): String {
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.ROOT)
        return fmt.format(d)
    }

    private fun scale2(value: BigDecimal): BigDecimal =
        value.setScale(2, RoundingMode.HALF_UP)

    private fun amt2(v: BigDecimal): String =
        scale2(v).toPlainString()

    private fun qty3(v: BigDecimal): String =
        v.setScale(3, RoundingMode.HALF_UP).toPlainString()

    /**
     * 25.00 is written as "25" and 0.00 as "0"; toPlainString avoids "2.5E+1".
     */
    private fun pct(v: BigDecimal): String =
        v.stripTrailingZeros().toPlainString()

    private fun pdvNameForRate(rate: BigDecimal): String? {
        val r = rate.setScale(2, RoundingMode.HALF_UP)
        // when compares with BigDecimal.equals, so the rate is first set to scale 2 to match these
        // constants.
        return when (r) {
            BigDecimal("25.00") -> "HR:PDV25"
            BigDecimal("13.00") -> "HR:PDV13"
            BigDecimal("5.00") -> "HR:PDV5"
            else -> null // No HR name for other rates
        }
    }

    private fun postalAddress(
        sb: StringBuilder,
        tag: String,
        countryCode: String,
        city: String?,
        postalCode: String?,
        street: String?
    ) {
        sb.append("<$tag>")
        val lineParts = buildList {
            if (!street.isNullOrBlank()) add(street)
            if (!postalCode.isNullOrBlank()) add(postalCode)
            if (!city.isNullOrBlank()) add(city)
        }
        if (lineParts.isNotEmpty()) {
            // Street, postal code and city are joined with spaces into one address line, and blank
            // parts are skipped.
            sb.append("<cac:AddressLine><cbc:Line>${xml(lineParts.joinToString(" "))}</cbc:Line></cac:AddressLine>")
        }
        sb.append("<cac:Country><cbc:IdentificationCode>${xml(countryCode)}</cbc:IdentificationCode></cac:Country>")
        sb.append("</$tag>")
    }

    private fun contactBlock(sb: StringBuilder, tag: String, email: String?, phone: String?) {
        if (email.isNullOrBlank() && phone.isNullOrBlank()) return
        sb.append("<$tag>")
        if (!phone.isNullOrBlank()) sb.append("<cbc:Telephone>${xml(phone)}</cbc:Telephone>")
        if (!email.isNullOrBlank()) sb.append("<cbc:ElectronicMail>${xml(email)}</cbc:ElectronicMail>")
        sb.append("</$tag>")
    }

    /**
     * Extracts the InvoiceTypeCode from a fiscalization invoiceType.
     * 
     * Extracts leading numeric digits from the trimmed invoiceType string.
     * Falls back to "380" if invoiceType is null/blank or has no leading digits.
     * 
     * Examples:
     * - "380 - Račun" → "380"
     * - "381 - Ispravak" → "381"
     * - "Račun" → "380" (fallback)
     * - null → "380" (fallback)
     * 
     * @param invoiceType Invoice type string (e.g., "380 - Račun")
     * @return invoice type code string
     */
    fun extractInvoiceTypeCode(invoiceType: String?): String {
        if (invoiceType.isNullOrBlank()) return "380"
        
        // Extract leading numeric part
        val numericPart = invoiceType.trim().takeWhile { it.isDigit() }
        return if (numericPart.isNotEmpty()) numericPart else "380"
    }

    /**
     * Extracts the ProfileID from a fiscalization processMark.
     *
     * Takes the first part before '-' or a space.
     * Falls back to "P3" if missing.
     */
    fun extractProfileId(processMark: String?): String {
        if (processMark.isNullOrBlank()) return DEFAULT_PROFILE_ID
        // Tabs become spaces so that "P1\t..." splits too, and "P1-x" or "P1 x" gives "P1".
        val head = processMark
            .replace('\t', ' ')
            .split('-', ' ')
            .firstOrNull()
            ?.trim()
        return head?.takeIf { it.isNotBlank() } ?: DEFAULT_PROFILE_ID
    }

    /**
     * Gets the total tax amount from Taxes object, including VAT, consumption and other taxes.
     */
    fun getTotalTaxAmountForUbl(taxes: Taxes): BigDecimal {
        val totalTax = taxes.vats.values.fold(BigDecimal.ZERO) { acc, tax -> acc + tax.tax } +
                       taxes.consumptionTaxes.values.fold(BigDecimal.ZERO) { acc, tax -> acc + tax.tax } +
                       taxes.otherTaxes.values.fold(BigDecimal.ZERO) { acc, tax -> acc + tax.tax }
        
        // Round to 2 decimal places for UBL
        return totalTax.setScale(2, RoundingMode.HALF_UP)
    }
    
    fun buildVatBreakdownFromLines(
        lines: List<InvoiceLine>,
        isVatPayer: Boolean,
        extraOutOfScopeAmount: BigDecimal? = null
    ): List<VatPart> {
        // Non-VAT-payers get a single Z/0% part holding the rounded sum of all line nets, whatever
        // the line categories.
        if (!isVatPayer) {
            val net = lines.fold(BigDecimal.ZERO) { acc, l -> acc + l.netAmount }
            val taxable = net.setScale(2, RoundingMode.HALF_UP)
            val z = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            return listOf(VatPart("Z", z, taxable, z))
        }
        // Group by (category,rate)
        fun normalize(cat: String, rate: BigDecimal): Pair<String, BigDecimal> {
            val r = rate.setScale(2, RoundingMode.HALF_UP)
            // Category S with 0% rate is reported as Z with 0% rate
            return if (cat == "S" && r.compareTo(BigDecimal.ZERO) == 0) "Z" to BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP) else cat to r
        }
        val groupMap: Map<Pair<String, BigDecimal>, List<InvoiceLine>> = lines.groupBy { normalize(it.vatCategoryCode, it.vatRatePercent) }
        val parts: MutableList<VatPart> = mutableListOf()
        groupMap.forEach { key, grp ->
            val (cat, rate) = key
            val taxable = grp.fold(BigDecimal.ZERO) { acc, l -> acc + l.netAmount }.setScale(2, RoundingMode.HALF_UP)
            val taxAmount = if (cat == "S" && rate > BigDecimal.ZERO) {
                // Rounding happens once per group, not per line; for example, 10.01 at 25% gives
                // 2.5025, which is written as 2.50.
                taxable.multiply(rate).divide(BigDecimal(100), 4, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP)
            } else {
                BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            }
            parts += VatPart(cat, rate, taxable, taxAmount)
        }
        return parts
    }
    
    /**
     * Gets the consumption tax total from Taxes object.
     */
    fun getConsumptionTaxTotalForUbl(taxes: Taxes): BigDecimal {
        val consumptionTax = taxes.consumptionTaxes.values.fold(BigDecimal.ZERO) { acc, tax -> acc + tax.tax }
        return consumptionTax.setScale(2, RoundingMode.HALF_UP)
    }

    private fun buildPaymentId(model: String?, referenceNumber: String?): String? {
        val ref = referenceNumber?.trim()
        if (ref.isNullOrEmpty()) return null
        val modelPart = model?.trim()
        // Example: model "HR01" and reference "123" give "HR01 123"; a blank reference writes no
        // PaymentID even when a model is given.
        return if (!modelPart.isNullOrEmpty()) "$modelPart $ref" else ref
    }

    private fun feeTaxExemptReasonText(rawFeeCategory: String): String {
        // Unknown categories, including HR:E and the null returned for blank input, fall back to
        // the general exemption text.
        return when (normalizeHrFeeCategoryName(rawFeeCategory)) {
            "HR:POVNAK" -> "Povratna naknada za jednokratnu ambalažu (trošak POVNAK je prolazna stavka koja ne ulazi u poreznu osnovicu – čl. 33. st. 3)"
            "HR:N" -> "Artikl ne podliježe PDV-u"
            "HR:O" -> "Artikl ne podliježe PDV-u (jer cijeli račun ne podliježe PDV-u temeljem čl. 5 Zakona o PDVu)"
            "HR:PP" -> "Artikl podliježe i pod posebni porez na potrošnju u ugostiteljstvu (u iznosu definiranom prema lokalnim propisima, trošak PPUG je prolazna stavka čl. 33. st. 3)"
            "HR:PPMV" -> "Na artikl se plaća PDV o Posebni porez na motorna vozila (Sam trošak PPMV je prolazna stavka čl. 33. st. 3)"
            else -> VAT_EXEMPT_REASON_TEXT
        }
    }
}
