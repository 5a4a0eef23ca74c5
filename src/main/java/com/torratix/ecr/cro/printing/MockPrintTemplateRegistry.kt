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

/**
 * Each template is built once when the registry is constructed, and every getter returns that same
 * instance, so callers share one template object per kind for the registry's lifetime.
 */
class MockPrintTemplateRegistry : PrintTemplateRegistry() {

    /**
     * The shift and VAT getters are typed to their concrete classes rather than PrintTemplate, so
     * callers can use members specific to those templates without casting.
     */
    private val shiftPrintTemplate = ShiftPrintTemplate()
    override fun getShiftPrintTemplate(): ShiftPrintTemplate = shiftPrintTemplate

    private val vatPrintReportTemplate = VatPrintReportTemplate()
    override fun getVatPrintReportTemplate(): VatPrintReportTemplate = vatPrintReportTemplate

    /**
     * The remaining templates are held only as PrintTemplate, so a caller gets just the print and
     * email-print contract and cannot reach the concrete type through these getters.
     */
    private val receiptPrintTemplate: PrintTemplate = ReceiptPrintTemplate()
    override fun getReceiptPrintTemplate(): PrintTemplate = receiptPrintTemplate

    private val lowStockPrintTemplate: PrintTemplate = LowStockPrintTemplate()
    override fun getLowStockPrintTemplate(): PrintTemplate = lowStockPrintTemplate

    private val warehouseDocumentPrintTemplate: PrintTemplate = WarehouseDocumentPrintTemplate()
    override fun getWarehouseDocumentPrintTemplate(): PrintTemplate = warehouseDocumentPrintTemplate

    private val orderPrintTemplate: PrintTemplate = OrderPrintTemplate()
    override fun getOrderPrintTemplate(): PrintTemplate = orderPrintTemplate

    private val preReceiptPrintTemplate: PrintTemplate = PreReceiptPrintTemplate()
    override fun getPreReceiptPrintTemplate(): PrintTemplate = preReceiptPrintTemplate

    private val proformaPrintTemplate: PrintTemplate = ProformaPrintTemplate()
    override fun getProformaPrintTemplate(): PrintTemplate = proformaPrintTemplate

    private val priceChangePrintTemplate: PrintTemplate = PriceChangePrintTemplate()
    override fun getPriceChangePrintTemplate(): PrintTemplate = priceChangePrintTemplate

    private val allReceiptsSummaryTemplate: PrintTemplate = AllReceiptsSummaryPrintTemplate()
    override fun getAllReceiptsSummaryTemplate(): PrintTemplate = allReceiptsSummaryTemplate

    private val financialTurnoverSummaryPrintTemplate: PrintTemplate = FinancialTurnoverSummaryPrintTemplate()
    override fun getFinancialTurnoverSummaryPrintTemplate(): PrintTemplate = financialTurnoverSummaryPrintTemplate

    private val emailPrintTemplate: PrintTemplate = EmailPrintTemplate()
    override fun getEmailPrintTemplate(): PrintTemplate = emailPrintTemplate

    private val bookOfGoodsPrintTemplate: PrintTemplate = BookOfGoodsPrintTemplate()
    override fun getBookOfGoodsPrintTemplate(): PrintTemplate = bookOfGoodsPrintTemplate

    /**
     * The getter name keeps the t7Pay prefix while the class is Failed7PayPrintTemplate; both
     * refer to the same template.
     */
    private val t7PayFailedPrintTemplate: PrintTemplate = Failed7PayPrintTemplate()
    override fun getT7PayFailedPrintTemplate(): PrintTemplate = t7PayFailedPrintTemplate

    private val cashRegisterBalancePrintTemplate: PrintTemplate = CashRegisterBalancePrintTemplate()
    override fun getCashRegisterBalancePrintTemplate(): PrintTemplate = cashRegisterBalancePrintTemplate
}
