/*
 * A sealed hierarchy, so a `when` over the result must handle both Success with display data and
 * Failure with its error.
 */
package com.torratix.ecr.cro.fiscalization

import com.torratix.ecrmodel.fiscalization.FiscalizationError

/**
 * Result of importing a certificate.
 */
sealed class ImportCertificateResult {
    data class Success(val info: ImportCertificateDisplayInfo) : ImportCertificateResult()
    data class Failure(val error: FiscalizationError) : ImportCertificateResult()
}
