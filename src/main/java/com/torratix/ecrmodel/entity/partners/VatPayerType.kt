/*
 * Two-valued flag for whether a partner is a VAT payer.
 */
package com.torratix.ecrmodel.entity.partners

enum class VatPayerType {
    IS_VAT_PAYER, IS_NOT_VAT_PAYER
}
