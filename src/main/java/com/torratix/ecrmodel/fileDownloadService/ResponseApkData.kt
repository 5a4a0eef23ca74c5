/*
 * Serializable holder of message, code and ApkData payload, each defaulting to null.
 */
package com.torratix.ecrmodel.fileDownloadService

import java.io.Serializable

class ResponseApkData(
    val message: String? = null,
    val code: String? = null,
    val data: ApkData? = null
) : Serializable
