/*
 * Error that cash run completions receive when the payment dialog is cancelled.
 */
package com.torratix.ecr.payment.cash

class PaymentCancelledException : Error()
