/*
 * Runs one background download as a WorkManager coroutine worker. doWork reads a ResultReceiver
 * and a parcelled DownloadRequest from its input data, fetches the server URL through an OkHttp
 * client configured for client-certificate TLS, and streams the body to the local path. As it
 * goes, it sends started, progress, corrupted, completed or failed events to the receiver as
 * Bundles keyed by the companion constants, which FileDownloader decodes. After the file is
 * written, an optional checksum is verified, then the file may be extracted with a
 * directory-escape check and the archive deleted.
 */
package com.torratix.ecrmodel.fileDownloadService

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.ResultReceiver
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.torratix.ecrmodel.ecrPki.EcrPkiHelper
import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.Request

class FileDownloadService(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    /**
     * Keys and result codes shared with FileDownloader. Every event except failure is sent with
     * STATUS_OK, and each event Bundle holds exactly one of the DOWNLOAD_* keys.
     */
    companion object {
        const val TAG = "FileDownloadService"

        const val STATUS_OK = 200
        const val STATUS_FAILED = 400
        const val DOWNLOAD_STARTED = "download_started"
        const val DOWNLOAD_PROGRESS = "download_progress"
        const val DOWNLOADER_RECEIVER = "downloader_receiver"
        const val DOWNLOAD_DETAILS = "download_details"
        const val DOWNLOAD_COMPLETED = "download_completed"
        const val DOWNLOAD_FAILED = "download_failed"
        const val DOWNLOAD_CORRUPTED = "download_corrupted"
        const val CHECKSUM = "checksum"
    }

    /**
     * Parcelable description of one download, passed to the worker through its input data. The
     * constructor parameters are copied into the properties declared below, and unzipAtFilePath is
     * the only one that is read-only.
     */
    class DownloadRequest(serverFilePath: String, localFilePath: String, isRequiresUnzip: Boolean, unzipAtFilePath: String? = null, isDeleteZipAfterExtract: Boolean = true, type: String? = null) : Parcelable {

        companion object {
            const val TAG = "DownloadRequest"
            @JvmField val CREATOR: Parcelable.Creator<DownloadRequest> =
                object : Parcelable.Creator<DownloadRequest> {
                    // Reads the fields in exactly the order writeToParcel writes them, and any
                    // non-zero int counts as true. The first two strings are asserted non-null,
                    // which matches their non-null properties.
                    override fun createFromParcel(source: Parcel): DownloadRequest {
                        return DownloadRequest(
                            source.readString()!!,
                            source.readString()!!,
                            if (source.readInt() != 0) true else false,
                            source.readString(),
                            if (source.readInt() != 0) true else false,
                            source.readString()
                        )
                    }

                    override fun newArray(size: Int): Array<DownloadRequest?> {
                        return arrayOfNulls(size)
                    }
                }

            /**
             * These are the values for type. doWork compares only against TYPE_MD5, so any other
             * value, including null, is validated as SHA-256.
             */
            const val TYPE_MD5 = "md5Type"
            const val TYPE_SHA256 = "sha256Type"
        }
        override fun describeContents(): Int { return 0 }
        /**
         * The order of fields written here is the parcel format, so any change must be mirrored in
         * createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(serverFilePath)
            dest.writeString(localFilePath)
            dest.writeInt(if(isRequiresUnzip) 1 else 0)
            dest.writeString(unzipAtFilePath)
            dest.writeInt(if(isDeleteZipAfterExtract) 1 else 0)
            dest.writeString(type)
        }

        var serverFilePath: String = serverFilePath
        var localFilePath: String = localFilePath
        var isRequiresUnzip: Boolean = isRequiresUnzip
        val unzipAtFilePath: String? = unzipAtFilePath
        var isDeleteZipAfterExtract: Boolean = isDeleteZipAfterExtract
        var type: String? = type
    }

    /**
     * When either the receiver or the request is missing from the input data, this returns failure
     * without reporting anything. Otherwise, any exception inside the try sends downloadFailed
     * with STATUS_FAILED and returns failure.
     */
    override suspend fun doWork(): Result {
        var downloadResultReceiver: ResultReceiver? = inputData.getParcelablesResultReceiver(
            DOWNLOADER_RECEIVER)

        downloadResultReceiver?.let { receiver ->
            inputData.getParcelable<DownloadRequest>(DOWNLOAD_DETAILS)?.let { downloadRequest ->
                try {
                    // A new client, with its own TLS setup, is built for every run.
                    val client : OkHttpClient = getClientBuilderFreshApp().build()

                    val url = URL(downloadRequest.serverFilePath)

                    val request: Request = Request.Builder()
                        .url(url)
                        .build()
                    // use closes the response even after the early throw. A non-2xx status becomes
                    // an IOException and so takes the failed path below.
                    FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
                        if (!response.isSuccessful) throw IOException("Unexpected code $response")

                        /*This will be in bytes*/
                        val lengthOfFile = response.body?.contentLength() ?: -1L
                        Log.d(TAG, "Length of file: $lengthOfFile")

                        downloadStarted(receiver)

                        response.body?.let { body ->
                            body.byteStream()?.use {

                                input ->
                                val fileOutputStream = FileOutputStream(downloadRequest.localFilePath)

                                // Copies in chunks of up to 1024 bytes. A read may return fewer
                                // bytes, so only count bytes are written and added to total.
                                val data = ByteArray(1024)
                                var total: Long = 0

                                var count = input.read(data)
                                while (count != -1) {
                                    // Progress is the running percentage of the declared length,
                                    // and one event is sent per chunk. For a 2048-byte body, the
                                    // first full chunk gives 1024*100/2048 = 50 and the second
                                    // gives 100.
                                    total += count
                                    /*Send updates*/
                                    sendProgress(
                                        (total * 100 / lengthOfFile).toInt(), receiver
                                    )
                                    /*Write to output*/
                                    fileOutputStream.write(data, 0, count)
                                    count = input.read(data)
                                }

                                // The output is flushed and closed before validation, so the
                                // checksum is computed over the complete file on disk.
                                fileOutputStream.flush()

                                fileOutputStream.close()
                                input.close()

                                // The checksum comes from the worker's input data, not from
                                // DownloadRequest. With no checksum, the file is accepted without
                                // validation.
                                val checksum = inputData.getString(CHECKSUM)
                                if (checksum != null) {
                                    val validationResult = if (downloadRequest.type == DownloadRequest.TYPE_MD5) {
                                        FileDownloadChecksumValidation().checkMD5(
                                            checksum, File(downloadRequest.localFilePath)
                                        )
                                    } else {
                                        FileDownloadChecksumValidation().checkSHA256(
                                            checksum, File(downloadRequest.localFilePath)
                                        )
                                    }

                                    // A mismatch sends corrupted and returns failure at once. This
                                    // leaves the downloaded file in place and skips both unzip and
                                    // the completion event.
                                    if (!validationResult) {
                                        downloadCorrupted(receiver)
                                        return Result.failure()
                                    }
                                }

                                // Extraction needs both the flag and a target path, and otherwise
                                // the archive is kept as downloaded. An unzip error propagates to
                                // the catch below, so the completion event is not sent.
                                if (downloadRequest.isRequiresUnzip && downloadRequest.unzipAtFilePath != null) {
                                    unzip(downloadRequest.localFilePath, downloadRequest.unzipAtFilePath)
                                }

                                downloadCompleted(receiver)

                                // Deletion happens only when an unzip ran and this flag is set.
                                if (downloadRequest.isRequiresUnzip && downloadRequest.unzipAtFilePath != null && downloadRequest.isDeleteZipAfterExtract) {
                                    File(downloadRequest.localFilePath).delete()
                                }
                            }
                        }
                    }

                    // This is also reached when the response has no body, in which case only the
                    // started event has been sent.
                    return Result.success()
                } catch (e: Exception) {
                    e.printStackTrace()

                    downloadFailed(receiver)
                    return Result.failure()
                }

            }?: kotlin.run {
                return Result.failure()
            }
        }?: kotlin.run {
            return Result.failure()
        }
    }

    /**
     * Builds a client whose TLS socket factory comes from createSSLContext, given EcrPkiHelper's
     * key store, key manager and trust-manager array. The first element of that array is cast to
     * X509TrustManager for OkHttp. If the cast throws, doWork reports a failed download.
     */
    private fun getClientBuilderFreshApp(): OkHttpClient.Builder {
        val trustManagerFactory = EcrPkiHelper().getTrustManager()

        return OkHttpClient.Builder()
            .sslSocketFactory(
                EcrPkiHelper().createSSLContext(
                    EcrPkiHelper().createKeyManager(EcrPkiHelper().getKeyStore()), trustManagerFactory
                ), trustManagerFactory[0] as X509TrustManager
            )
    }

    /**
     * Each helper sends a fresh Bundle holding a single key. Only downloadFailed uses
     * STATUS_FAILED, which FileDownloader handles without reading the Bundle.
     */
    private fun sendProgress(progress: Int, receiver: ResultReceiver) {
        val progressData = Bundle()
        progressData.putInt(DOWNLOAD_PROGRESS, progress)
        receiver.send(STATUS_OK, progressData)
    }

    private fun downloadStarted(resultReceiver: ResultReceiver) {
        val progressData = Bundle()
        progressData.putBoolean(DOWNLOAD_STARTED, true)
        resultReceiver.send(STATUS_OK, progressData)
    }

    private fun downloadCorrupted(resultReceiver: ResultReceiver) {
        val progressData = Bundle()
        progressData.putBoolean(DOWNLOAD_CORRUPTED, true)
        resultReceiver.send(STATUS_OK, progressData)
    }

    private fun downloadCompleted(resultReceiver: ResultReceiver) {
        val progressData = Bundle()
        progressData.putBoolean(DOWNLOAD_COMPLETED, true)
        resultReceiver.send(STATUS_OK, progressData)
    }

    private fun downloadFailed(resultReceiver: ResultReceiver) {
        val progressData = Bundle()
        progressData.putBoolean(DOWNLOAD_FAILED, true)
        resultReceiver.send(STATUS_FAILED, progressData)
    }

    /**
     * Extraction errors are logged and rethrown, so doWork reports a failure, and the first failing
     * entry stops the remaining entries.
     */
    private fun unzip(zipFilePath: String, unzipAtLocation: String) {
        val fileZip = File(zipFilePath)
        try {
            val zipFile = ZipFile(fileZip)

            // Entries are extracted in archive order. A file may come before its directory entry,
            // which is why unzipEntry also creates missing parent directories.
            var entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                unzipEntry(zipFile, entry, unzipAtLocation)
            }
        } catch (e: Exception) {
            Log.e("Unzip zip", "Unzip exception", e)
            throw e
        }
    }

    @Throws(IOException::class)
    private fun unzipEntry(zipfile: ZipFile, entry: ZipEntry, outputDir: String) {
        // Reject entries that would end up outside the target directory
        val basePath = File(outputDir).canonicalPath
        // For outputDir /data/out, an entry named ../x canonicalises to /data/x and is rejected.
        // The added separator also stops a sibling such as /data/outside from passing as a prefix
        // of /data/out.
        val entryPath = File(outputDir, entry.name).canonicalPath
        if (entryPath != basePath && !entryPath.startsWith(basePath + File.separator)) {
            throw IOException("Entry is outside of the target dir: ${entry.name}")
        }

        // A directory entry only creates the directory, and createDir returns quietly if it
        // already exists.
        if (entry.isDirectory) {
            createDir(File(outputDir, entry.name))
            return
        }

        val outputFile = File(outputDir, entry.name)
        val parentFile = outputFile.parentFile
        if (parentFile != null && !parentFile.exists()) {
            createDir(parentFile)
        }

        Log.v("ZIP ENTRY", "Extracting: $entry")

        // Copies one byte at a time through buffered streams, and both use blocks close their
        // streams. FileOutputStream overwrites any existing file at outputFile.
        val inputStream = zipfile.getInputStream(entry)
        BufferedInputStream(inputStream).use { input ->
            BufferedOutputStream(FileOutputStream(outputFile)).use { bos ->
                var nextByte = input.read()
                while (nextByte != -1) {
                    bos.write(nextByte)
                    nextByte = input.read()
                }
            }
        }
    }

    /**
     * Otherwise, mkdirs creates all missing ancestors, and a false result becomes a
     * RuntimeException that unzip logs and rethrows.
     */
    private fun createDir(dir: File) {
        if (dir.exists()) {
            return
        }
        Log.v("ZIP E", "Creating dir " + dir.name)
        if (!dir.mkdirs()) {
            throw RuntimeException("Can not create dir $dir")
        }
    }
}
