/*
 * Builds relative API paths by inserting the given id, unescaped, into fixed templates, so a base
 * URL must be prepended.
 */
package com.torratix.ecrmodel.softPos

object SoftPosApiEndpoints {
    /**
     * An empty id yields "/installations//transaction-request".
     */
    fun requestInstallation(softPosTerminalId: String) = "/installations/$softPosTerminalId/transaction-request"
    fun getTransactionId(transactionRequestId: String) = "/transaction-requests/$transactionRequestId/status"
    fun getTransactionStatus(transactionId: String) = "/transactions/$transactionId/status"
    fun getTerminalId(registrationId: String) = "/registration-codes/$registrationId/status"
    fun generateRegistrationCodes() = "/registration-codes/inter-app"
}
