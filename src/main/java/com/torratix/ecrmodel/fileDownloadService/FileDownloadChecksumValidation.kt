package com.torratix.ecrmodel.fileDownloadService

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Checks a downloaded file against the hex checksum that came with it; letter case is ignored.
 */
class FileDownloadChecksumValidation {

    companion object {
        const val TAG = "FileDownloadChecksum"
    }

    fun checkMD5(checksum: String, file: File): Boolean = check("MD5", checksum, file)

    fun checkSHA256(checksum: String, file: File): Boolean = check("SHA-256", checksum, file)

    /**
     * Hex MD5 of the file; null when there is no file or it can't be read.
     */
    fun calculateMD5(file: File?): String? {
        if (file == null) return null
        return try {
            calculateDigest("MD5", file)
        } catch (e: IOException) {
            Log.e(TAG, "Couldn't read ${file.name} to calculate its MD5: $e")
            null
        }
    }

    /**
     * False when the file can't be read, so a missing file never passes.
     */
    private fun check(algorithm: String, checksum: String, file: File): Boolean {
        val digest = try {
            calculateDigest(algorithm, file)
        } catch (e: IOException) {
            Log.e(TAG, "Couldn't read ${file.name} to check its $algorithm: $e")
            return false
        }
        return digest.equals(checksum.trim(), ignoreCase = true)
    }

    @Throws(IOException::class)
    private fun calculateDigest(algorithm: String, file: File): String {
        val messageDigest = MessageDigest.getInstance(algorithm)
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
                messageDigest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return messageDigest.digest().joinToString("") { "%02x".format(it) }
    }
}
