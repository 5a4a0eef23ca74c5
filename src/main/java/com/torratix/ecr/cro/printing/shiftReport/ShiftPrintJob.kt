/*
 * Turns one shift's ReportPrintData into printer text. The constructor resolves labels in the
 * data's locale, writes a header and then a fixed sequence of report sections into the inherited
 * printBuilder, and stores the finalized text. Every section formats money through
 * formatters.priceFormatter with the shift's start and end dates, and reads products and
 * configuration from ecrModel. The sections share only the builder, so the order of the calls is
 * the order on paper, with addBlockSeparator between sections. Products flagged returnable by the
 * product provider print only in the fee section and are skipped in the per-group product section.
 */
package com.torratix.ecr.cro.printing.shiftReport

import android.content.Context
import android.util.Log
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.ReportPrintData
import com.torratix.ecrmodel.reports.CashInHandShiftReport
import com.torratix.ecrmodel.reports.CashMovementsReport
import com.torratix.ecrmodel.reports.DepositReport
import com.torratix.ecrmodel.reports.DiscountShiftReport
import com.torratix.ecrmodel.reports.ShiftPaymentMethodReport
import com.torratix.ecrmodel.reports.ShiftProductReport
import com.torratix.ecrmodel.reports.TipShiftReport
import com.torratix.ecrmodel.reports.UserShiftReport
import com.torratix.ecrmodel.reports.VatShiftReport
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

/**
 * Builds the text of the shift report for the thermal printer.
 */
class ShiftPrintJob(
    context: Context,
    printData: ReportPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry,
    private val ecrModel: Model
) : PosJobCommon(printerEntity, formatters, context) {

    /**
     * The whole print job is built eagerly here, so a constructed ShiftPrintJob already holds its
     * finished text.
     */
    init {
        // Every label below is read through this wrapper, so the report uses
        // printData.defaultLocale whatever locale the device is in.
        val localizedContext = LocalizedContext(context, printData.defaultLocale)

        // The header must be written before the body, because both append to the same printBuilder
        // in call order.
        prepareHeader(localizedContext, printData.beginningOfShift, printData.endOfShift)
        prepareBody(
            localizedContext,
            printData.vats,
            printData.listOfPaymentMethods,
            printData.groupedProductsReports,
            printData.userReports,
            printData.cashMovementsReports,
            printData.cashInHandReports,
            printData.depositReports,
            printData.discountReports,
            printData.tipsReportsPerUser,
            printData.tipsReportsPerPayment,
            printData.turnoverReport,
            printData.beginningOfShift,
            printData.endOfShift,
            printData.isShortReport
        )
        // finalizeText runs only after every section has been added; rows added after this point
        // would not reach text.
        text = finalizeText()
        // Logs the finished text at debug level, or "--" when finalizeText gave null.
        Log.d(javaClass.name, text ?: "--")
    }

    companion object {
        const val CONSUMPTION_LABEL = "PNP"
    }

    /**
     * Writes the centred report title, the company and establishment details from the current
     * config, the shift's start and end times, and the establishment mark.
     */
    private fun prepareHeader(
        context: Context,
        startOfRange: Date,
        endOfRange: Date
    ) {
        // Two newlines after the title leave a blank gap before the company block.
        val lblShiftReport = context.getString(R.string.print_lbl_shift_report)
        printBuilder.addRow(
            lblShiftReport,
            EscPrintBuilderRow.TextStyle.NORMAL,
            EscPrintBuilderRow.Align.CENTER
        ).newline(2)

        // The company and establishment are read from ecrModel.configService at print time, not
        // from printData.
        prepareCompanyInfo(
            null,
            ecrModel.configService.config.company,
            ecrModel.configService.config.establishment,
            false,
            true
        )
        printBuilder.newline()

        // Both dates use the short date-time pattern, so start and end line up in the same format.
        val formattedStartDate = getFormattedDate(startOfRange, DateFormats.DATETIME_SHORT)
        val formattedEndDate = getFormattedDate(endOfRange, DateFormats.DATETIME_SHORT)
        val lblStartShift = context.getString(R.string.print_lbl_start_shift_hr)
        val lblEndShift = context.getString(R.string.print_lbl_end_shift_hr)
        val lblEstablishmentMark = context.getString(R.string.print_lbl_establishment_mark_hr)

        // Label and value are joined directly; no separator is added here, so any spacing has to
        // come from the string resource.
        printBuilder.addRow(lblStartShift + formattedStartDate)
        printBuilder.addRow(lblEndShift + formattedEndDate)
        // The trailing newline separates the header from the first body section, which is the VAT
        // block.
        printBuilder.addRow(lblEstablishmentMark + ecrModel.configService.config.establishment.establishmentMark)
            .newline()
    }

    /**
     * Prints the body sections in a fixed order: VAT, fees, products per group (skipped for short
     * reports), payment methods, users, cash in hand, discounts, tips (when enabled) and turnover.
     * Each section except turnover is followed by a block separator.
     */
    private fun prepareBody(
        context: Context,
        listOfVat: List<VatShiftReport>?,
        listOfPaymentMethods: List<ShiftPaymentMethodReport>?,
        listOfGroupedProductsReport: List<Pair<String, List<ShiftProductReport>>>?,
        listUserShiftReport: List<UserShiftReport>?,
        listOfCashBalanceUserShiftReport: List<CashMovementsReport>?,
        listOfCashInHandShiftReport: List<CashInHandShiftReport>?,
        listOfDepositReports: List<DepositReport>?,
        listOfDiscountReports: List<DiscountShiftReport>?,
        listOfTipsReportsPerUser: List<TipShiftReport>?,
        listOfTipsReportsPerPayment: List<TipShiftReport>?,
        turnoverReport: BigDecimal?,
        startOfRange: Date,
        endOfRange: Date,
        isShortReport: Boolean
    ) {
        // The VAT block always prints its totals, even when listOfVat is null.
        prepareShiftReportPerVAT(context, listOfVat, startOfRange, endOfRange)
        addBlockSeparator()
        prepareFeeReport(
            context,
            listOfGroupedProductsReport,
            startOfRange,
            endOfRange,
            isShortReport
        )
        addBlockSeparator()
        // A short report drops the per-group product listing together with its separator; the fee
        // section above still prints its total.
        if (isShortReport.not()) {
            prepareShiftReportPerGroupedProducts(
                context,
                listOfGroupedProductsReport,
                startOfRange,
                endOfRange
            )
            addBlockSeparator()
        }
        prepareShiftReportPerPaymentMethod(
            context,
            listOfPaymentMethods,
            startOfRange,
            endOfRange
        )
        addBlockSeparator()
        prepareShiftReportPerUser(context, listUserShiftReport, startOfRange, endOfRange)
        addBlockSeparator()
        prepareCashInHand(context, listOfCashInHandShiftReport, startOfRange, endOfRange)
        addBlockSeparator()
        prepareDiscounts(context, listOfDiscountReports, startOfRange, endOfRange)
        addBlockSeparator()
        (context.applicationContext as? CroApplication)?.run {
            // Tips print only when the application context is a CroApplication and its
            // shouldShowTipFeature returns true; otherwise both tip sections and their separators
            // are left out.
            if (shouldShowTipFeature()) {
                prepareTipsReportPerUser(context, listOfTipsReportsPerUser, startOfRange, endOfRange)
                addBlockSeparator()
                prepareTipsReportPerPayment(context, listOfTipsReportsPerPayment, startOfRange, endOfRange)
                addBlockSeparator()
            }
        }
        // Turnover comes last and has no separator after it.
        prepareTurnover(context, turnoverReport, startOfRange, endOfRange)
    }

    /**
     * Prints the fee section. This covers the product groups in which every product is returnable,
     * with one row per product unless the report is short, and always a total. Example: a group
     * with returnable products of 1.00 and 0.50 gross adds two rows and then a total of 1.50; a
     * short report prints only the title and the 1.50 total.
     */
    private fun prepareFeeReport(
        context: Context,
        listOfGroupedProducts: List<Pair<String, List<ShiftProductReport>>>?,
        startOfRange: Date,
        endOfRange: Date,
        isShortReport: Boolean
    ) {
        var total = BigDecimal.ZERO
        // A group stays only if the provider finds a returnable product for every report in it. A
        // null productId or an unknown product excludes the whole group. A group with an empty
        // report list passes, because all() is true for no elements.
        listOfGroupedProducts?.filter { (_, reports) ->
            reports.all {
                // The product is looked up again for each report, so returnability reflects the
                // provider's current data and not a field on the report.
                it.productId?.let { productId ->
                    ecrModel.productProvider.getProductById(productId)
                }?.isReturnable == true
            }
        }?.let { filteredList ->
            if (filteredList.isNotEmpty()) {
                val lblFees = context.getString(R.string.print_lbl_fees)
                // This group title comes from the model module's resources and is compared exactly
                // (case-sensitive) with each group's title to detect the standalone group.
                val standaloneRes = ecrModel.baseContext.resources.getString(
                    com.torratix.ecrmodel.R.string.product_fees_group_standalone
                )
                printBuilder.addRow(lblFees)
                // Nothing at all is printed, not even the title, when no group passes the filter.
                filteredList.forEach { (groupTitle, reports) ->
                    val isStandAlone = groupTitle == standaloneRes
                    reports.forEach { report ->
                        val amount = report.grossProductSum ?: BigDecimal.ZERO
                        // The total is accumulated even for short reports, where the per-product
                        // rows are suppressed. A null grossProductSum counts as zero.
                        total = total.add(amount)
                        if (isShortReport.not()) {
                            // In the standalone group, the standalone label is printed before
                            // every product row, not once per group.
                            if (isStandAlone) {
                                printBuilder.addRow(context.getString(R.string.print_lbl_fees_standalone))
                            }
                            // Product name on the left and gross amount on the right, with the two
                            // explicit numeric layout arguments passed to addTwoColumnRow.
                            printBuilder.addTwoColumnRow(
                                report.productName.orEmpty(),
                                formatters.priceFormatter.formatValueToCurrency(
                                    amount,
                                    model = ecrModel,
                                    starDate = startOfRange,
                                    endDate = endOfRange
                                ),
                                22,
                                0
                            )
                        }
                    }
                }
                // The total row is printed whenever the filtered list is non-empty, in both short
                // and full reports.
                val lblTotalHr = context.getString(R.string.print_lbl_total_hr)
                printBuilder.addTwoColumnRow(
                    lblTotalHr,
                    formatters.priceFormatter.formatValueToCurrency(
                        total,
                        model = ecrModel,
                        starDate = startOfRange,
                        endDate = endOfRange
                    )
                )
            }
        }

    }

    /**
     * Reorders product groups so the fee group comes first, the standalone fee group second, and
     * all other groups follow in their input order. Titles match the model's resource strings
     * case-insensitively. Example: [Drinks, standalone, fees] becomes [fees, standalone, Drinks].
     */
    private fun sortProducts(groupedList: List<Pair<String, List<ShiftProductReport>>>): MutableList<Pair<String, List<ShiftProductReport>>> {
        val currentSorting = mutableListOf<Pair<String, List<ShiftProductReport>>>()
        // add fees first
        groupedList.forEach { currentItem ->
            if (currentItem.first?.equals(
                    ecrModel.baseContext.resources.getString(com.torratix.ecrmodel.R.string.product_fees_group),
                    ignoreCase = true
                ) == true
            ) {
                // Every group whose title matches the fee title is added, so two such groups would
                // both appear at the front.
                currentSorting.add(currentItem)
            }
        }
        // add standalone fees
        groupedList.forEach { currentItem ->
            if (currentItem.first?.equals(
                    ecrModel.baseContext.resources.getString(com.torratix.ecrmodel.R.string.product_fees_group_standalone),
                    ignoreCase = true
                ) == true
            ) {
                // The resource string is fetched again on each iteration; only the title
                // comparison decides placement.
                currentSorting.add(currentItem)
            }
        }
        // add the remaining groups
        groupedList.forEach { currentItem ->
            if (currentSorting.contains(currentItem).not()) {
                // contains compares pairs by value, so a remaining group equal to one already
                // added (same title and equal report list) is not added a second time.
                currentSorting.add(currentItem)
            }
        }
        // A new mutable list is returned; groupedList itself is not reordered.
        return currentSorting
    }


    /**
     * Prints one block per VAT report, with its label and whichever of net, tax and gross are
     * non-null, followed by a bold total. The total figures come from a separate query to
     * ecrModel.reportProvider for the same date range, not from listOfVat.
     */
    private fun prepareShiftReportPerVAT(
        context: Context,
        listOfVat: List<VatShiftReport>?,
        startOfRange: Date?,
        endOfRange: Date?
    ) {

        val lblNetHr = context.getString(R.string.print_lbl_net_hr)
        val lblVatRateHr = context.getString(R.string.print_lbl_vat_group_hr)
        val lblTaxHr = context.getString(R.string.print_label_tax_hr)
        val lblGrossHr = context.getString(R.string.print_lbl_gross_hr)
        val lblTotalHr = context.getString(R.string.print_lbl_total_hr)

        var grossSum = BigDecimal.ZERO
        var taxSum = BigDecimal.ZERO

        // With a null listOfVat no per-rate blocks print, but the totals below are still computed
        // and printed.
        listOfVat?.run {

            // A null label prints as the dash resource, so each block keeps its rate row.
            for (report in this) {
                printBuilder.addTwoColumnRow(
                    lblVatRateHr,
                    report.label ?: context.resources.getString(R.string.dash)
                )
                // Null net, tax or gross values skip their row instead of printing zero.
                report.net?.let {
                    printBuilder.addTwoColumnRow(
                        lblNetHr,
                        formatters.priceFormatter.formatValueToCurrency(
                            it,
                            model = ecrModel,
                            starDate = startOfRange,
                            endDate = endOfRange
                        )
                    )
                }
                report.vat?.let {
                    printBuilder.addTwoColumnRow(
                        lblTaxHr,
                        formatters.priceFormatter.formatValueToCurrency(
                            it,
                            model = ecrModel,
                            starDate = startOfRange,
                            endDate = endOfRange
                        )
                    )
                }
                report.gross?.let {
                    printBuilder.addTwoColumnRow(
                        lblGrossHr,
                        formatters.priceFormatter.formatValueToCurrency(
                            it,
                            model = ecrModel,
                            starDate = startOfRange,
                            endDate = endOfRange
                        )
                    )
                }
                // A blank line separates consecutive VAT-rate blocks.
                printBuilder.newline()
            }
        }

        // The query runs only when both dates are present, and passes the explicit arguments 0 and
        // 10. When either date is null, the sums stay at zero.
        val vatReports = if (startOfRange != null && endOfRange != null) {
            ecrModel.reportProvider.getVatShiftReports(startOfRange, endOfRange, 0, 10)
        } else {
            null
        }
        vatReports?.run {
            this.forEach {
                it.vat?.let {
                    taxSum = taxSum.add(it)
                }
                // Despite its name, grossSum holds the sum of net values, and it prints under the
                // net label. A report with a null net adds nothing to it.
                grossSum = grossSum.add(it.net ?: BigDecimal.ZERO)
            }
        }

        // The printed gross total is tax plus the net sum. Example: net 100.00 and tax 25.00 print
        // a gross total of 125.00.
        val totalVatValue = taxSum.add(grossSum)

        // The total rows below are indented by one leading space under the bold total title.
        printBuilder.addRow(lblTotalHr, EscPrintBuilderRow.TextStyle.BOLD)
        printBuilder.addTwoColumnRow(
            " $lblNetHr",
            formatters.priceFormatter.formatValueToCurrency(
                grossSum,
                model = ecrModel,
                starDate = startOfRange,
                endDate = endOfRange
            )
        )
        printBuilder.addTwoColumnRow(
            " $lblTaxHr",
            formatters.priceFormatter.formatValueToCurrency(
                taxSum,
                model = ecrModel,
                starDate = startOfRange,
                endDate = endOfRange
            )
        )
        printBuilder.addTwoColumnRow(
            " $lblGrossHr",
            formatters.priceFormatter.formatValueToCurrency(
                totalVatValue,
                model = ecrModel,
                starDate = startOfRange,
                endDate = endOfRange
            )
        )
    }

    /**
     * Prints each payment method with its gross amount formatted in that payment's own currency,
     * then a bold total of the reports' gross values formatted without a currency code. Example:
     * methods with gross 10.00 and 5.50 print a total of 15.50. The whole section, total included,
     * prints only when the list is non-null.
     */
    private fun prepareShiftReportPerPaymentMethod(
        context: Context,
        listOfPaymentMethods: List<ShiftPaymentMethodReport>?,
        startOfRange: Date?,
        endOfRange: Date?
    ) {
        var total = BigDecimal.ZERO

        with(context) {
            val lblPaymentHr = context.getString(R.string.print_payment_label_hr)
            val lblGrossHr = context.getString(R.string.print_lbl_gross_hr)
            val lblTotalHr = context.getString(R.string.print_lbl_total_hr)

            // A non-null but empty list still prints the total title with a zero total.
            listOfPaymentMethods?.run {

                for (report in this) {
                    // The method row appears only when paymentMethod is non-null, so the ?: ""
                    // fallback is never used.
                    report.paymentMethod?.let {
                        printBuilder.addTwoColumnRow(lblPaymentHr, report.paymentMethod ?: "")
                    }
                    // grossInCurrency is shown per row, but the total below sums gross, so the row
                    // amounts and the total can be in different currencies.
                    report.grossInCurrency?.let {
                        printBuilder.addTwoColumnRow(
                            lblGrossHr,
                            formatters.priceFormatter.formatValueToCurrency(
                                value = it,
                                model = ecrModel,
                                currencyCode = report.paymentCurrency,
                                starDate = startOfRange,
                                endDate = endOfRange
                            )
                        )
                    }
                    printBuilder.newline()
                    // Each report's gross goes into the total even when its rows were skipped
                    // because of nulls.
                    total = total.add(report.gross)
                }
                // The total is printed inside run, so a null list produces no total row.
                printBuilder.addRow(lblTotalHr, EscPrintBuilderRow.TextStyle.BOLD)
                printBuilder.addTwoColumnRow(
                    " $lblGrossHr",
                    formatters.priceFormatter.formatValueToCurrency(
                        total,
                        model = ecrModel,
                        starDate = startOfRange,
                        endDate = endOfRange
                    )
                )
            }
        }
    }

    /**
     * Prints the non-returnable products group by group, each as a code and name row and a
     * quantity, rate and sum row, then a bold gross total. Returnable products are left out
     * because prepareFeeReport already lists them.
     */
    private fun prepareShiftReportPerGroupedProducts(
        context: Context,
        listOfGroupedProducts: List<Pair<String, List<ShiftProductReport>>>?,
        startOfRange: Date?,
        endOfRange: Date?
    ) {

        val lblTotalHr = context.getString(R.string.print_lbl_total_hr)
        val lblGrossHr = context.getString(R.string.print_lbl_gross_hr)
        var total = BigDecimal.ZERO

        // With a null list nothing prints, not even the total.
        listOfGroupedProducts?.run {

            forEach { pair ->

                var grouperPrinted = false

                // A group whose products are all returnable prints nothing, not even its title,
                // because the title waits for the first printed product.
                pair.second.forEach { shiftProductReport ->

                    // do not print fees again
                    if (shiftProductReport.productId?.let { ecrModel.productProvider.getProductById(it) }?.isReturnable != true) {

                        // The sum, quantity and rate are each nullable and turn into an empty
                        // column when missing.
                        val grossSum = shiftProductReport.grossProductSum
                        val quantity = shiftProductReport.quantity
                        val grossProductRate = shiftProductReport.grossBaseItemRate

                        // Print the group name once, before its first product row
                        if (grouperPrinted.not()) {
                            // The title is printed before the first non-returnable product rather
                            // than at the start of the group, which keeps fee-only groups off the
                            // paper.
                            pair.first?.let {
                                printBuilder.addRow(it)
                            }
                            grouperPrinted = true
                        }

                        // Only non-null gross sums reach the total. A null sum or a null formatter
                        // result leaves that column empty.
                        val formattedSum = grossSum?.let {
                            total = total.add(it)
                            formatters.priceFormatter.formatValueToCurrency(
                                value = it,
                                model = ecrModel,
                                starDate = startOfRange,
                                endDate = endOfRange
                            ) ?: ""
                        } ?: ""

                        // Quantity is rounded to two decimals half up before formatting. For
                        // example, 1.005 becomes 1.01 and 2 becomes 2.00.
                        val formattedQuantity = quantity?.let { q ->
                            formatters.numberFormatter.formatNumberValue(
                                q.setScale(2, RoundingMode.HALF_UP)
                            ) ?: ""
                        } ?: ""

                        val formattedRate = grossProductRate?.let {
                            formatters.priceFormatter.formatValueToCurrency(
                                value = it,
                                model = ecrModel,
                                starDate = startOfRange,
                                endDate = endOfRange
                            ) ?: ""
                        } ?: ""

                        // Each row gets a fresh row object from createTaxBreakdownRow; the third
                        // column is empty on the code and name row.
                        val codeAndNameRow = createTaxBreakdownRow()
                        printBuilder.addRow(
                            codeAndNameRow.writeToRow(
                                shiftProductReport.productCode ?: "",
                                shiftProductReport.productName ?: "",
                                ""
                            )
                        )

                        // Quantity, unit rate and line sum fill the three columns of the second
                        // row.
                        val quantityRateSumRow = createTaxBreakdownRow()
                        printBuilder.addRow(quantityRateSumRow.writeToRow(formattedQuantity, formattedRate, formattedSum))

                    }
                }
            }

            // The total covers only the printed non-returnable products, so fee amounts are not
            // counted twice against the fee section.
            printBuilder.addRow(lblTotalHr, EscPrintBuilderRow.TextStyle.BOLD)
            printBuilder.addTwoColumnRow(
                " $lblGrossHr",
                formatters.priceFormatter.formatValueToCurrency(
                    total,
                    model = ecrModel,
                    starDate = startOfRange,
                    endDate = endOfRange
                )
            )
        }
    }


    /**
     * Prints the per-user section title, then each user's name and gross amount in the user's
     * payment currency, then a bold total of the users' gross values.
     */
    private fun prepareShiftReportPerUser(
        context: Context,
        listUserShiftReport: List<UserShiftReport>?,
        startOfRange: Date?,
        endOfRange: Date?
    ) {
        val lblSalesPerUserHr = context.getString(R.string.print_lbl_sales_per_user_report_hr)
        // The section title prints even when the list is null; only the rows and total depend on
        // the list.
        printBuilder.addRow(lblSalesPerUserHr)
        var total = BigDecimal.ZERO

        with(context) {
            val lblName = context.getString(R.string.print_lbl_name)
            val lblGrossHr = context.getString(R.string.print_lbl_gross_hr)
            val lblTotalHr = context.getString(R.string.print_lbl_total_hr)

            // Unlike the payment and VAT totals, this total row has no leading-space indent.
            listUserShiftReport?.run {

                for (report in this) {
                    report.username?.let {
                        printBuilder.addTwoColumnRow(lblName, report.username ?: "")
                    }
                    report.grossInCurrency?.let {
                        printBuilder.addTwoColumnRow(
                            lblGrossHr,
                            formatters.priceFormatter.formatValueToCurrency(
                                value = it,
                                model = ecrModel,
                                currencyCode = report.paymentCurrency,
                                starDate = startOfRange,
                                endDate = endOfRange
                            )
                        )
                    }
                    printBuilder.newline()
                    // The total sums gross, not the grossInCurrency shown in the rows, and is
                    // formatted without a currency code.
                    total = total.add(report.gross)
                }
                // With a non-null empty list only the title and a zero total print.
                printBuilder.addRow(lblTotalHr, EscPrintBuilderRow.TextStyle.BOLD)
                printBuilder.addTwoColumnRow(
                    lblGrossHr,
                    formatters.priceFormatter.formatValueToCurrency(
                        total,
                        model = ecrModel,
                        starDate = startOfRange,
                        endDate = endOfRange
                    )
                )
            }
        }
    }


    /**
     * Same layout as the per-user sales section, applied to tip reports: a title, name and gross
     * rows per user in that user's currency, then a total of the gross values.
     */
    private fun prepareTipsReportPerUser(
        context: Context,
        listTipsShiftReport: List<TipShiftReport>?,
        startOfRange: Date?,
        endOfRange: Date?
    ) {
        val lblTipPerUserHr = context.getString(R.string.print_lbl_tip_per_user_report_hr)
        printBuilder.addRow(lblTipPerUserHr)
        var total = BigDecimal.ZERO

        with(context) {
            val lblName = context.getString(R.string.print_lbl_name)
            val lblGrossHr = context.getString(R.string.print_lbl_gross_hr)
            val lblTotalHr = context.getString(R.string.print_lbl_total_hr)

            listTipsShiftReport?.run {

                for (report in this) {
                    report.username?.let {
                        printBuilder.addTwoColumnRow(lblName, report.username ?: "")
                    }
                    report.grossInCurrency?.let {
                        printBuilder.addTwoColumnRow(
                            lblGrossHr,
                            formatters.priceFormatter.formatValueToCurrency(
                                value = it,
                                model = ecrModel,
                                currencyCode = report.paymentCurrency,
                                starDate = startOfRange,
                                endDate = endOfRange
                            )
                        )
                    }
                    printBuilder.newline()
                    // Users whose name or currency amount is null are still counted in the total.
                    total = total.add(report.gross)
                }
                printBuilder.addRow(lblTotalHr, EscPrintBuilderRow.TextStyle.BOLD)
                printBuilder.addTwoColumnRow(
                    lblGrossHr,
                    formatters.priceFormatter.formatValueToCurrency(
                        total,
                        model = ecrModel,
                        starDate = startOfRange,
                        endDate = endOfRange
                    )
                )
            }
        }
    }

    /**
     * Prints the tips grouped by payment method: a title, each method's name and its gross in the
     * payment currency, then a total of the gross values.
     */
    private fun prepareTipsReportPerPayment(
        context: Context,
        listTipsShiftReport: List<TipShiftReport>?,
        startOfRange: Date?,
        endOfRange: Date?
    ) {
        val lblTipPerPaymentHr = context.getString(R.string.print_lbl_tip_per_payment_report_hr)
        printBuilder.addRow(lblTipPerPaymentHr)
        var total = BigDecimal.ZERO

        val lblPaymentHr = context.getString(R.string.print_payment_label_hr)
        val lblGrossHr = context.getString(R.string.print_lbl_gross_hr)
        val lblTotalHr = context.getString(R.string.print_lbl_total_hr)

        listTipsShiftReport?.run {

            for (report in this) {
                // The method row is skipped when paymentMethod is null; the gross row can still
                // print for that report.
                report.paymentMethod?.let {
                    printBuilder.addTwoColumnRow(lblPaymentHr, report.paymentMethod ?: "")
                }
                report.grossInCurrency?.let {
                    printBuilder.addTwoColumnRow(
                        lblGrossHr,
                        formatters.priceFormatter.formatValueToCurrency(
                            value = it,
                            model = ecrModel,
                            currencyCode = report.paymentCurrency,
                            starDate = startOfRange,
                            endDate = endOfRange
                        )
                    )
                }
                printBuilder.newline()
                // The total sums gross values and is formatted with the default currency,
                // independent of each report's paymentCurrency.
                total = total.add(report.gross)
            }
            printBuilder.addRow(lblTotalHr, EscPrintBuilderRow.TextStyle.BOLD)
            printBuilder.addTwoColumnRow(
                lblGrossHr,
                formatters.priceFormatter.formatValueToCurrency(
                    total,
                    model = ecrModel,
                    starDate = startOfRange,
                    endDate = endOfRange
                )
            )
        }
    }

    /**
     * Prints a cash movements title and a name and amount header, one row per user with a
     * username, then a bold total of every report's gross value. The title, header and total print
     * even when the list is null, in which case the total is zero.
     */
    private fun prepareCashBalanceInHandPerUser(
        context: Context,
        listOfCashBalanceUserShiftReport: List<CashMovementsReport>?,
        startOfRange: Date?,
        endOfRange: Date?
    ) {

        val lblCashMovementsHr = context.getString(R.string.print_lbl_cash_movements_hr)
        var total = BigDecimal.ZERO

        with(context) {
            val lblName = context.getString(R.string.print_lbl_name)
            val lblAmountHr = context.getString(R.string.print_lbl_gross_hr)
            val lblTotalHr = context.getString(R.string.print_lbl_total_hr)

            // The header uses the gross label as its amount column heading.
            printBuilder.addRow(lblCashMovementsHr)
            printBuilder.addTwoColumnRow(lblName, lblAmountHr)

            listOfCashBalanceUserShiftReport?.run {

                for (report in this) {
                    // Reports with a null username print no row but still add to the total below.
                    report.username?.let {
                        printBuilder.addTwoColumnRow(
                            it,
                            formatters.priceFormatter.formatValueToCurrency(
                                report.gross,
                                model = ecrModel,
                                starDate = startOfRange,
                                endDate = endOfRange
                            )
                        )
                    }
                    // The total is taken over all reports, so it can exceed the sum of the printed
                    // rows.
                    total = total.add(report.gross)
                }
            }
            // The total stays outside the null check on the list, unlike most other sections.
            printBuilder.addRow(lblTotalHr, EscPrintBuilderRow.TextStyle.BOLD)
            printBuilder.addTwoColumnRow(
                " $lblAmountHr",
                formatters.priceFormatter.formatValueToCurrency(
                    total,
                    model = ecrModel,
                    starDate = startOfRange,
                    endDate = endOfRange
                )
            )
        }
    }

    /**
     * Prints a cash-in-hand title and a currency and gross header, then one row per currency with
     * its amount formatted in that same currency. No total is summed, because each amount stays in
     * its own currency.
     */
    private fun prepareCashInHand(
        context: Context,
        listOfCashInHandReports: List<CashInHandShiftReport>?,
        startOfRange: Date?,
        endOfRange: Date?
    ) {

        with(context) {

            val lblCashInHandHr = context.getString(R.string.print_lbl_cash_in_hand_hr)
            val lblCurrencyHr = context.getString(R.string.print_lbl_currency_hr)
            val lblGrossHr = context.getString(R.string.print_lbl_gross_hr)

            printBuilder.addRow(lblCashInHandHr)
            printBuilder.addTwoColumnRow(lblCurrencyHr, lblGrossHr)

            listOfCashInHandReports?.run {

                for (report in this) {
                    // Reports with a null usedCurrency print nothing, since the currency code is
                    // both the row label and the formatting currency.
                    report.usedCurrency?.let {
                        printBuilder.addTwoColumnRow(
                            it,
                            formatters.priceFormatter.formatValueToCurrency(
                                report.grossInUsedCurrency,
                                model = ecrModel,
                                currencyCode = it,
                                starDate = startOfRange,
                                endDate = endOfRange
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Prints each deposit as its authorizing username, its short date-time and the deposit amount,
     * followed by a blank line. Each row is printed only when its value is non-null. The list is
     * non-nullable, so no null check surrounds the loop.
     */
    private fun prepareDeposits(
        context: Context,
        listOfDepositReports: List<DepositReport>,
        startOfRange: Date?,
        endOfRange: Date?
    ) {

        with(context) {

            val lblAuthUsernameHr = context.getString(R.string.print_lbl_auth_username_hr)
            val lblDateTimeHr = context.getString(R.string.print_lbl_datetime)
            val lblDepositHr = context.getString(R.string.print_lbl_deposit_hr)

            for (report in listOfDepositReports) {
                report.username?.let {
                    printBuilder.addTwoColumnRow(lblAuthUsernameHr, it)
                }
                // formatShortDateTime receives the localized context, so the time follows the
                // report's locale.
                report.time?.let {
                    printBuilder.addTwoColumnRow(
                        lblDateTimeHr,
                        formatters.dateFormatter.formatShortDateTime(context, it)
                    )
                }
                report.deposit?.let {
                    printBuilder.addTwoColumnRow(
                        lblDepositHr,
                        formatters.priceFormatter.formatValueToCurrency(
                            it,
                            model = ecrModel,
                            starDate = startOfRange,
                            endDate = endOfRange
                        )
                    )
                }
                printBuilder.newline()
            }
        }
    }

    /**
     * Prints each discount's localized type and amount, then an indented total of all discount
     * amounts. Example: discounts of 2.00 and 3.50 give a total of 5.50. Nothing prints, total
     * included, when the list is null.
     */
    private fun prepareDiscounts(
        context: Context,
        listOfDiscountReports: List<DiscountShiftReport>?,
        startOfRange: Date?,
        endOfRange: Date?
    ) {

        val lblTotalHr = context.getString(R.string.print_lbl_total_hr)
        val lblDiscountTypeHr = context.getString(R.string.print_lbl_discount_type_hr)
        val lblDiscountHr = context.getString(R.string.print_title_discount_hr)
        var total = BigDecimal.ZERO

        listOfDiscountReports?.run {
            for (report in this) {

                // The type is localized through the discount type's own getLocalisedString, using
                // this context's resources.
                report.discountType?.let {
                    printBuilder.addTwoColumnRow(
                        lblDiscountTypeHr,
                        it.getLocalisedString(context.resources)
                    )
                }
                report.discountAmount?.let {
                    printBuilder.addTwoColumnRow(
                        lblDiscountHr,
                        formatters.priceFormatter.formatValueToCurrency(
                            it,
                            model = ecrModel,
                            starDate = startOfRange,
                            endDate = endOfRange
                        )
                    )
                }
                printBuilder.newline()
                // A null discountAmount adds nothing to the sum, just as the row above skips it.
                total = total.add(report.discountAmount ?: BigDecimal.ZERO)
            }
            // This total has no bold title row, unlike the other sections' totals.
            printBuilder.addTwoColumnRow(
                " $lblTotalHr",
                formatters.priceFormatter.formatValueToCurrency(
                    total,
                    model = ecrModel,
                    starDate = startOfRange,
                    endDate = endOfRange
                )
            )
        }
    }

    /**
     * Prints the turnover row when a value is present, then ends the report with three blank lines
     * whether or not it was present.
     */
    private fun prepareTurnover(
        context: Context,
        turnoverReport: BigDecimal?,
        startOfRange: Date?,
        endOfRange: Date?
    ) {
        val lblTurnover = context.getString(R.string.print_lbl_turnover)
        // A null turnoverReport skips only the row, not the trailing blank lines.
        turnoverReport?.run {
            printBuilder.addTwoColumnRow(
                lblTurnover,
                formatters.priceFormatter.formatValueToCurrency(
                    this,
                    model = ecrModel,
                    starDate = startOfRange,
                    endDate = endOfRange
                )
            )
        }
        // These three newlines are the last rows added before finalizeText runs in the
        // constructor.
        printBuilder.newline()
        printBuilder.newline()
        printBuilder.newline()
    }
}
