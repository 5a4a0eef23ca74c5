/*
 * Pairs an integer error code with optional payment response data, which can be null.
 */
package com.torratix.ecr.cro.utils

import com.torratix.ecrmodel.cashRegister.PaymentResponseData

data class LastTransactionInfoEnvelope(val errorCode: Int, val transactionInfo: PaymentResponseData?)
