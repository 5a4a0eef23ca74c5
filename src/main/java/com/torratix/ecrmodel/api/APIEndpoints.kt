/*
 * Holds fixed server path strings. Each function returns a constant, with no base URL or
 * parameters added.
 */
package com.torratix.ecrmodel.api

object APIEndpoints {

        fun sync(): String { return "/sync" }

        fun identity(): String { return "/identity" }

        /**
         * WizardActivity posts the collected onboarding JSON here and treats any status other than
         * 200 as failure.
         */
        fun onboardingPut(): String { return "/onboarding/put" }

        /**
         * WizardActivity polls this after a successful put, repeating every syncDelayMillis until
         * it answers 200.
         */
        fun onboardingGet(): String { return "/onboarding/get" }

        fun config(): String { return "/config" }

        /**
         * Data kinds under /realm come as put and queue pairs, e.g. /realm/catalog/put and
         * /realm/catalog/queue.
         */
        fun configPut(): String { return "/realm/config/put" }

        fun configSyncQueue(): String { return "/realm/config/queue" }

        fun catalogPut(): String { return "/realm/catalog/put" }

        fun catalogSyncQueue(): String { return "/realm/catalog/queue" }

        fun ledgerPut(): String { return "/realm/ledger/put" }

        fun ledgerSyncQueue(): String { return "/realm/ledger/queue" }

        fun auditLogPut(): String { return "/realm/auditlog/put" }

        fun syncWS(): String { return "/ws"}

        fun warehousePut(): String {return "/realm/warehouse/put"}

        fun warehouseSyncQueue(): String {return "/realm/warehouse/queue"}

        fun partnerSyncQueue(): String {return "/realm/partner/queue"}

        fun partnerPut(): String {return "/realm/partner/put"}

        fun backupPost(): String { return "/messages/zip"}

        fun restorePost(): String { return "/messages/restore/zip"}

        fun updateNewIdentity(): String {return "/validator/logs/identity"}

        fun messagesSyncQueue(): String {return "/realm/message/queue"}

        fun messagesPut(): String {return "/realm/message/put"}

        /**
         * confirmationAck and lastOffset live under /realm but outside the put and queue pairs.
         */
        fun confirmationAck(): String { return "/realm/offset-ack"}

        fun lastOffset(): String { return "/realm/last-offset"}

        fun getMissingOffset(): String { return "realm/missing"}

        fun sendMissingOffset(): String {return "/realm/request"}

        fun requestDocument(): String {return "/post/data"}

        fun fetchFirebaseToken(): String {return "/firebase/token"}

        fun sendHashValue(): String {return "/sevenpay_in/api/hash"}

        fun invoiceTypeCodes(): String {return "/config/invoice-type-codes"}

}
