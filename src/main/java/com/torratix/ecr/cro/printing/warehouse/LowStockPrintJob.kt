/*
 * Builds the text of a warehouse stock printout while the object is constructed. It has a header,
 * one block per product and a centered footer. The header shows a title chosen by the low flag,
 * company details, the establishment and POS marks and the current time. The three sections are
 * added to printBuilder in that order before its text is copied into text. Header data comes from
 * printData, while measuring-unit names are looked up in the config of the application's ecrModel.
 */
package com.torratix.ecr.cro.printing.warehouse

import android.content.Context

import com.torratix.ecr.Application
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.screenWarehouse.products.ProductRowEntity
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.LowStockPrintData

class LowStockPrintJob(context: Context,
                       printData: LowStockPrintData,
                       printerEntity: PrinterEntity,
                       formatters: FormatterRegistry)
    : PosJobCommon(printerEntity, formatters, context) {

    init{
        // All labels come from this wrapper, so they follow the print data's default locale.
        val localizedContext: Context = LocalizedContext(context, printData.defaultLocale)
        prepareHeader(localizedContext, printData.company, printData.establishment, printData.lowStockPrint)
        prepareProducts(localizedContext, printData.lowStockItems)
        prepareFooter(localizedContext)
        text = printBuilder.getText()
    }

    /**
     * The items are typed as List<Any>? but are cast to a list of ProductRowEntity. Each product
     * prints a name and unit row, a quantity row, a code row only when the code is non-empty, and
     * then a blank line.
     */
    private fun prepareProducts(context: Context, lowStockItems: List<Any>?) {
        printBuilder.newline()

        val productsTitle = context.getString(R.string.print_lbl_products_hr)
        val quantity = context.getString(R.string.print_lbl_quantity_hr)
        val code = context.getString(R.string.print_lbl_product_code)

        printBuilder.addRow(productsTitle, align = EscPrintBuilderRow.Align.START)
        addBlockSeparator()
        // The job receives no Model, so the model is reached by casting the application context to
        // Application.
        val ecrModel = (context.applicationContext as Application).ecrModel

        @Suppress("UNCHECKED_CAST")
        for (productRowEntity in lowStockItems as MutableList<ProductRowEntity>) {
            val measuringUnit = productRowEntity.measuringUnitId?.let { ecrModel.configService.config.measuringUnit.getMeasuringUnit(it) }
            val itemName = productRowEntity.name
            val itemUnit = measuringUnit?.name
            val itemQuantity = formatQuantity(productRowEntity.getStockAmount())
            val itemCode = productRowEntity.productCode

            printBuilder.addTwoColumnRow(itemName.toString(), itemUnit.toString(), rightColAlign = EscPrintBuilderRow.Align.END)
            printBuilder.addTwoColumnRow(quantity, itemQuantity, rightColAlign = EscPrintBuilderRow.Align.END)
            if (!itemCode.isNullOrEmpty()) {
                printBuilder.addTwoColumnRow(code, itemCode, rightColAlign = EscPrintBuilderRow.Align.END)
            }
            printBuilder.newline()
        }
    }

    /**
     * The low flag picks between the low-stock title and the general warehouse status title.
     */
    private fun prepareHeader(context: Context, company: CompanyConfigSection, establishment: EstablishmentConfigSection, low: Boolean) {
        val dateTimeLabel = context.getString(R.string.print_lbl_datetime)
        val establishmentMarkLabel = context.getString(R.string.print_lbl_establishment_mark_hr)
        val posMarkLabel = context.getString(R.string.print_lbl_pos_mark_hr)

        val title = if (low) {
            context.getString(R.string.print_lbl_warehouse_low_status)
        } else {
            context.getString(R.string.print_lbl_warehouse_status)
        }

        printBuilder.newline()
        printBuilder.addRow(title, align = EscPrintBuilderRow.Align.START).newline()

        prepareCompanyInfo(null, company, establishment, false, true)

        val establishmentMark = establishment.establishmentMark
        val posMark = establishment.posMark

        // Each mark row is printed only when that mark is set in the establishment section.
        if (establishmentMark != null)
            printBuilder.addTwoColumnRow(establishmentMarkLabel, establishmentMark, establishmentMarkLabel.length.toLong(), rightColAlign = EscPrintBuilderRow.Align.START)
        if (posMark != null)
            printBuilder.addTwoColumnRow(posMarkLabel, posMark, rightColAlign = EscPrintBuilderRow.Align.START)

        // The printed time is when this job is built, not when the stock figures were read.
        val date = getFormattedDate(DateUtils.now(), DateFormats.DATETIME)
        printBuilder.addTwoColumnRow(dateTimeLabel, date, rightColAlign = EscPrintBuilderRow.Align.START)
    }

    private fun prepareFooter(context: Context) {
        val footerText = context.getString(R.string.print_footer_message)
        val footerUrlText = context.getString(R.string.print_footer_url_hr)

        // The footer message and the footer URL line are centered, and three line feeds follow
        // them.
        printBuilder.newline()
                .addRow(footerText, align = EscPrintBuilderRow.Align.CENTER)
                .addRow(footerUrlText, align = EscPrintBuilderRow.Align.CENTER)
        printBuilder.newline(3)
    }

    companion object {
        const val TAG = "LowStockPrintJob"
    }

}
