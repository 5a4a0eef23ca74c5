/*
 * Runs the fiscalizer's certificate-and-password validation on the calling thread and returns its
 * result unchanged.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import com.torratix.ecr.cro.fiscalization.FiscalizerCro
import com.torratix.ecr.cro.fiscalization.ImportCertificateResult

internal fun validateCertificate(
    fiscalizerCro: FiscalizerCro,
    certBytes: ByteArray,
    certPass: String
): ImportCertificateResult = fiscalizerCro.validateImportCertificate(certBytes, certPass)
