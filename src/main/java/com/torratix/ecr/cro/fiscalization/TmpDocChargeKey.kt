package com.torratix.ecr.cro.fiscalization

/**
 * Key for document-level fee lines, made of the fee VAT category and the fee name.
 */
data class TmpDocChargeKey(val feeVatCategoryKey: String?, val feeNameKey: String?)
