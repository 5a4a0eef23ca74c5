/*
 * Supplies one concrete template for each print template slot that PrintTemplateRegistry declares,
 * so a lookup for any report or receipt kind resolves to its matching template class. Every
 * property is initialised once, in declaration order, when the registry is constructed. The same
 * instance is then returned on each access, so any state a template keeps is shared by every
 * caller of that slot.
 */
package com.torratix.ecr.cro.printing

import com.torratix.ecr.cro.printing.FinancialTurnoverSummary.FinancialTurnoverSummaryPrintTemplate
import com.torratix.ecr.cro.printing.allReceiptsSummary.AllReceiptsSummaryPrintTemplate
import com.torratix.ecr.cro.printing.bookOfGoods.BookOfGoodsPrintTemplate
import com.torratix.ecr.cro.printing.cashRegisterBalance.CashRegisterBalancePrintTemplate
import com.torratix.ecr.cro.printing.order.OrderPrintTemplate
import com.torratix.ecr.cro.printing.prereceipt.PreReceiptPrintTemplate
import com.torratix.ecr.cro.printing.priceChange.PriceChangePrintTemplate
import com.torratix.ecr.cro.printing.proforma.ProformaPrintTemplate
import com.torratix.ecr.cro.printing.receipt.EmailPrintTemplate
import com.torratix.ecr.cro.printing.receipt.Failed7PayPrintTemplate
import com.torratix.ecr.cro.printing.receipt.ReceiptPrintTemplate
import com.torratix.ecr.cro.printing.shiftReport.ShiftPrintTemplate
import com.torratix.ecr.cro.printing.shiftReport.VatPrintReportTemplate
import com.torratix.ecr.cro.printing.warehouse.LowStockPrintTemplate
import com.torratix.ecr.cro.printing.warehousedocument.WarehouseDocumentPrintTemplate
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecr.print.PrintTemplateRegistry

class MockPrintTemplateRegistry : PrintTemplateRegistry() {

    /**
     * The shift and VAT report slots keep their concrete types rather than PrintTemplate, so
     * callers get those classes without casting.
     */
    override val shiftPrintTemplate: ShiftPrintTemplate = ShiftPrintTemplate()

    override val vatPrintReportTemplate: VatPrintReportTemplate = VatPrintReportTemplate()

    override val receiptPrintTemplate: PrintTemplate = ReceiptPrintTemplate()

    override val lowStockPrintTemplate: PrintTemplate = LowStockPrintTemplate()

    override val warehouseDocumentPrintTemplate: PrintTemplate = WarehouseDocumentPrintTemplate()

    override val orderPrintTemplate: PrintTemplate = OrderPrintTemplate()

    override val preReceiptPrintTemplate: PrintTemplate = PreReceiptPrintTemplate()

    override val proformaPrintTemplate: PrintTemplate = ProformaPrintTemplate()

    override val priceChangePrintTemplate: PrintTemplate = PriceChangePrintTemplate()

    override val allReceiptsSummaryTemplate: PrintTemplate = AllReceiptsSummaryPrintTemplate()

    /**
     * Resolves to the template that reads its report data from intent extras and sends a job to
     * the print service.
     */
    override val financialTurnoverSummaryPrintTemplate: PrintTemplate = FinancialTurnoverSummaryPrintTemplate()

    /**
     * Email receipts have their own slot and template, separate from receiptPrintTemplate.
     */
    override val emailPrintTemplate: PrintTemplate = EmailPrintTemplate()

    override val bookOfGoodsPrintTemplate: PrintTemplate = BookOfGoodsPrintTemplate()

    override val t7PayFailedPrintTemplate: PrintTemplate = Failed7PayPrintTemplate()

    override val cashRegisterBalancePrintTemplate: PrintTemplate = CashRegisterBalancePrintTemplate()
}
