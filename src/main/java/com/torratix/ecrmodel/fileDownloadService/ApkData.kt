package com.torratix.ecrmodel.fileDownloadService

import java.io.Serializable

/**
 * One APK release as reported by the update server: its id (used in the download path), the file
 * name to store it under and the MD5 checksum of the file.
 */
class ApkData(
    val appId: String? = null,
    val fileName: String? = null,
    val apkMD5: String? = null
) : Serializable
