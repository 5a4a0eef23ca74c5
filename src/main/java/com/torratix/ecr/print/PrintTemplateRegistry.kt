package com.torratix.ecr.print

/**
 * Supplies one template per printable document type; implementations decide which concrete
 * template backs each.
 */
abstract class PrintTemplateRegistry {
    /**
     * Returns default plain template
     */
    abstract val receiptPrintTemplate: PrintTemplate

    /**
     * Returns plain template for the PreReceipt print job
     */
    abstract val preReceiptPrintTemplate: PrintTemplate

    /**
     * Returns plain template for the pro forma print job
     */
    abstract val proformaPrintTemplate: PrintTemplate

    /**
     * Returns plain template for the Order print job
     */
    abstract val orderPrintTemplate: PrintTemplate

    /**
     * Returns plain template for the Shift print job
     */
    abstract val shiftPrintTemplate: PrintTemplate

    /**
     * Returns plain template for the T7PayFailed print job
     */
    abstract val t7PayFailedPrintTemplate: PrintTemplate

    /**
     * Returns plain template for the Email print job
     */
    abstract val emailPrintTemplate: PrintTemplate

    /**
     * Template for the VAT report print job.
     */
    abstract val vatPrintReportTemplate: PrintTemplate

    abstract val financialTurnoverSummaryPrintTemplate: PrintTemplate

    abstract val allReceiptsSummaryTemplate: PrintTemplate

    /**
     * Template for the book of goods print job.
     */
    abstract val bookOfGoodsPrintTemplate: PrintTemplate

    abstract val cashRegisterBalancePrintTemplate: PrintTemplate

    /**
     * Template for warehouse documents; the two below cover low stock and price change printouts.
     */
    abstract val warehouseDocumentPrintTemplate: PrintTemplate

    abstract val lowStockPrintTemplate :PrintTemplate

    abstract val priceChangePrintTemplate :PrintTemplate
}
