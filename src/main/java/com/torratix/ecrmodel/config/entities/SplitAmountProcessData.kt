/*
 * Mutable holder of amounts, a PaymentMethod and three flags, all null until set; it does not
 * implement Serializable.
 */
package com.torratix.ecrmodel.config.entities

import java.math.BigDecimal

class SplitAmountProcessData {
    var price : BigDecimal? = null
    var paymentMethod: PaymentMethod? = null
    var rounded: BigDecimal? = null
    var moneyReceived: BigDecimal? = null
    var change: BigDecimal? = null
    var finalizingAdvance : Boolean? = null
    var externalCardPayment : Boolean? = null
    var ipsPayment : Boolean? = null
}
