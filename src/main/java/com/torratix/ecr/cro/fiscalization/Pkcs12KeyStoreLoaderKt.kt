@file:JvmName("Pkcs12KeyStoreLoaderKt")

package com.torratix.ecr.cro.fiscalization

/**
 * Logcat tag for PKCS#12 / fiscal cert load timings.
 * Filter with: `adb logcat -s FiscalCertPerf`
 */
const val FISCAL_CERT_PERF_LOG_TAG: String = "FiscalCertPerf"
