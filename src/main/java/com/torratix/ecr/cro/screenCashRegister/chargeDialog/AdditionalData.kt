/*
 * Holds one guid string as an immutable value with value-based equality.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

data class AdditionalData(
    val guid: String
)
