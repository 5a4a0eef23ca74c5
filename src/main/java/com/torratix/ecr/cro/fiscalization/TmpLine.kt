package com.torratix.ecr.cro.fiscalization

import java.math.BigDecimal

/**
 * Working line used while building an MER invoice. Carries the line's VAT data, KPD code,
 * discount and the optional fee VAT category and fee name.
 */
data class TmpLine(
    val name: String,
    val quantity: BigDecimal,
    val unit: String,
    var net: BigDecimal,
    val vatCategoryCode: String,
    val vatRatePercent: BigDecimal,
    val sellerItemId: String?,
    val kpdCode: String,
    val discountAmount: BigDecimal,
    val feeVatCategory: String?,
    val feeNameAsReason: String?,
)
