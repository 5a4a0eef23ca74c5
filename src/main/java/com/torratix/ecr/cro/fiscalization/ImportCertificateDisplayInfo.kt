package com.torratix.ecr.cro.fiscalization

/**
 * Display data of an imported certificate. [validToMillis] is the end of validity in
 * milliseconds. [alias] is the keystore alias of the entry.
 */
data class ImportCertificateDisplayInfo(
    val subjectCN: String?,
    val subjectO: String?,
    val subjectOU: String?,
    val issuerCN: String?,
    val issuerO: String?,
    val validToMillis: Long,
    val alias: String,
)
