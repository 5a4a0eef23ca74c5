/*
 * Backs up the local MongoDB collections and the app's private queue folders as zip archives,
 * uploads each archive to a server, and restores a downloaded backup zip into the database.
 * Storage access is checked first, and the work starts on an IO coroutine tied to the activity's
 * lifecycle. Backup reads each collection in chunks into JSON files, zips the folder, posts the
 * zip, and then deletes the working files. Restore unzips into the restore location, finds the
 * identity id stored in the backup, then reads the files in name order. For each collection it
 * clears the old non-fiscal documents on the first chunk before inserting the records. Both
 * restore methods assign `environment` before using it.
 */
package com.torratix.ecr.screenSettings.backup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.torratix.ecr.MainActivity
import com.torratix.ecr.utils.Environment
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.storage.MongoDBManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mongodb.MongoException
import com.mongodb.client.model.BulkWriteOptions
import com.mongodb.client.model.InsertOneModel

import ir.mahdi.mzip.zip.ZipArchive

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.bson.Document
import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

/**
 * Keeps no state between calls except `environment`. Every public method runs synchronously on the
 * calling thread, apart from the coroutines launched by the two start methods.
 */
class BackupCustomManager(private val activity : MainActivity,
                          private val model: Model,
                          val callback: BackupCustomManagerCallback) {

    @Transient
    lateinit var environment: Environment

    companion object {
        const val TAG = "BackupManager"
        const val tempBackupFolderName = "TempEcrToServerBackup"
        const val backupFileName = "backup_file"
        const val backupFolderName = "EcrToServerBackup"
        const val zipFileExtension = ".zip"
        const val backupFileExtension = ".json"
        /**
         * 128 * 1024 = 131072 characters of write buffer for each backup file.
         */
        const val BUFFER_SIZE = 128 * 1024
        /**
         * Gives the number of records in each chunk file. For example, 1000 documents produce
         * three files of 450, 450 and 100 records.
         */
        const val MAX_NUM_OF_ITEMS_PER_FILE = 450
        /**
         * Passed to `requestPermissions` below Android R. Backup and queue collection use
         * different codes, so the two permission results can be told apart.
         */
        const val STORAGE_PERMISSION_CREATE_REQUEST_CODE = 104
        const val STORAGE_PERMISSION_QUEUE_REQUEST_CODE = 105

        /**
         * Computed once, when the companion object is first loaded, from the shared external
         * storage root. It always ends with a slash.
         */
        val tempBackupFolderPath =
            android.os.Environment.getExternalStorageDirectory().toString() +
                    "/$tempBackupFolderName/"

        val backupFolderPath =
            android.os.Environment.getExternalStorageDirectory().toString() +
                    "/$backupFolderName/"
    }

    /**
     * Works only on Android R and above, where it asks the user to pick a folder. On older
     * versions it does nothing.
     */
    private fun checkAndroidPermissions(backupAction: BackupAction) {
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                openDocumentTree(backupAction)
            }
        }
    }

    private fun openDocumentTree(backupAction: BackupAction) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Each action gets its own request code, so the activity's result for the picked folder
        // identifies which operation asked for it.
        val rc = when(backupAction) {
            BackupAction.BACKUP -> 200
            BackupAction.RESTORE -> 201
            BackupAction.QUEUE -> 202
        }
        activity.startActivityForResult(intent, rc)
    }

    /**
     * The backup only starts when storage access is already granted. Otherwise the method just
     * asks for access and returns, and nothing in this method retries after the grant.
     */
    fun startAutoBackup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and above, only all-files access is checked, not the legacy write permission.
            if (android.os.Environment.isExternalStorageManager()) {
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    createBackup(backupFolderPath, "")
                }
            } else {
                checkAndroidPermissions(BackupAction.BACKUP)
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    createBackup(backupFolderPath, "")
                }
            } else {
                ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    STORAGE_PERMISSION_CREATE_REQUEST_CODE)
            }
        }
    }

    /**
     * `directory` is forwarded as the zip destination. On R and above, `createZipArchive` ignores
     * it.
     */
    private fun createBackup(directory: String, password: String) {
        // Resolves to `<external storage>/TempEcrToServerBackup/EcrToServerBackup/` and is emptied
        // of earlier files first.
        val backupDirectory = initializeBackupDirectory(tempBackupFolderPath)
        try {
            // Audit log and printer collections are never written to the backup.
            MongoDBManager.DB.listCollectionNames().forEach {
                if (it != "auditlog" && it != "printers") {
                    extractDataFromCollection(backupDirectory, it)
                }
            }
        } catch (e: Exception) {
            // If any collection fails, the whole temporary tree is removed and no zip is made or
            // sent. A partial backup is never uploaded.
            Log.e(TAG, "Backup not created: ${e.message}")
            deleteDirectory(File(tempBackupFolderPath))
            return
        }
        // The zip is only built after every collection has been written, because it packs the
        // whole folder at once.
        createZipArchive(backupDirectory.path, directory, password)
        deleteDirectory(File(tempBackupFolderPath))

    }

    /**
     * Unlike `createBackup`, this method catches nothing. Database, file and zip errors reach the
     * caller, and the `EcrBackup` folder in internal storage is then left behind.
     */
    fun createBackupGp(directory: String, password: String) {
        val applicationContext = model.applicationContext
            ?: throw IllegalStateException("no context")
        val backupDirectory= File(applicationContext.filesDir, "EcrBackup")
        if (!backupDirectory.exists()) {
            backupDirectory.mkdirs()
        }
        // Only documents whose level is not 100 are exported here. See
        // `extractDataFromCollectionGp`.
        MongoDBManager.DB.listCollectionNames().forEach {
            if (!listOf("auditlog", "printers").contains(it)) {
                extractDataFromCollectionGp(backupDirectory, it)
            }
        }
        // The shared temporary folder is also cleared, even though this path never writes to it.
        createZipArchive(backupDirectory.path, directory, password)
        deleteDirectory(File(tempBackupFolderPath))
        backupDirectory.deleteRecursively()
    }

    private fun extractDataFromCollectionGp(backupDirectory: File, collectionName: String) {
        // `$ne` also matches documents that have no `level` field, so only documents with level
        // exactly 100 are left out.
        val openTimestampFilter = Document("level", Document("\$ne", 100))
        val iterator = MongoDBManager.getCollection(collectionName)
            .find(openTimestampFilter)
            .iterator()

        val itemsToSync = mutableListOf<String>()
        var chunk = 1
        while (iterator.hasNext()) {
            val item = iterator.next()
            itemsToSync.add(item.toJson())
            // The chunk limit and file extension come from `BackupPresenterImpl`, not from this
            // class's companion.
            if (itemsToSync.size == BackupPresenterImpl.MAX_NUM_OF_ITEMS_PER_FILE) {
                val fileName = "${collectionName}_${chunk.toString().padStart(4, '0')}${BackupPresenterImpl.backupFileExstension}"
                val backupFile = File(backupDirectory, fileName)
                saveToFileGp(backupFile, itemsToSync)
                itemsToSync.clear()
                chunk++
            }
        }

        // Writes the last partial chunk. A collection with no matching documents produces no file
        // at all.
        if (itemsToSync.isNotEmpty()) {
            val fileName = "${collectionName}_${chunk.toString().padStart(4, '0')}${BackupPresenterImpl.backupFileExstension}"
            val backupFile = File(backupDirectory, fileName)
            saveToFileGp(backupFile, itemsToSync)
            itemsToSync.clear()
        }
        iterator.close()
    }

    /**
     * Appends to the file. Repeated calls with the same name would add a second JSON array to the
     * file instead of replacing it.
     */
    private fun saveToFileGp(file: File, data: List<String>) {
        if (file.parentFile != null) {
            file.parentFile?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        val printWriter = PrintWriter(BufferedWriter(FileWriter(file,true), BackupPresenterImpl.BUFFER_SIZE))
        val typeToken = object : TypeToken<List<String?>?>() {}.type
        // Writes the list as one JSON array of strings, so each record stays an escaped JSON
        // string, for example `["{\"a\":1}"]`. The restore code reads it back with the same type
        // token.
        Gson().toJson(data, typeToken, printWriter)
        printWriter.run {
            flush()
            close()
        }
    }

    /**
     * Follows the same permission flow as `startAutoBackup`, but with the queue action and request
     * code 105.
     */
    fun startCollectingQueueFiles() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (android.os.Environment.isExternalStorageManager()) {
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    createQueueArchive(backupFolderPath)
                }
            } else {
                checkAndroidPermissions(BackupAction.QUEUE)
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    createQueueArchive(backupFolderPath)
                }
            } else {
                ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    STORAGE_PERMISSION_QUEUE_REQUEST_CODE)
            }
        }
    }

    /**
     * Copies four private queue folders into `files/backup_queue`, zips them without a password,
     * uploads the zip, then deletes the copy.
     */
    fun createQueueArchive(directory: String) {
        val applicationContext = model.applicationContext
            ?: throw IllegalStateException("no context")

        // The subfolder names carry the `app_` prefix that `getDir` uses on disk, so the archive
        // mirrors the real folder names.
        val backupDirectory = File(applicationContext.filesDir, "backup_queue")
        val syncqueue = File(backupDirectory, "app_.sync_queue_v2")
        val offqueue = File(backupDirectory, "app_.offset_queue")
        val serverOffQueue = File(backupDirectory, "app_.server_offset_queue")
        val syncbackupqueue = File(backupDirectory, "app_.sync_backup_queue")
        if (!syncqueue.exists()) {
            syncqueue.mkdirs()
        }
        if (!offqueue.exists()) {
            offqueue.mkdirs()
        }
        if (!serverOffQueue.exists()) {
            serverOffQueue.mkdirs()
        }
        if (!syncbackupqueue.exists()) {
            syncbackupqueue.mkdirs()
        }
        // `getDir` creates the folder when it is missing, so an empty queue still appears in the
        // zip as an empty folder.
        val sourceQueue = activity.getDir(".sync_queue_v2", Context.MODE_PRIVATE)
        if (sourceQueue.exists() && sourceQueue.isDirectory) {
            copyDirectory(sourceQueue, syncqueue)
        }
        val offsetSourceQueue = activity.getDir(".offset_queue", Context.MODE_PRIVATE)
        if (offsetSourceQueue.exists() && offsetSourceQueue.isDirectory) {
            copyDirectory(offsetSourceQueue, offqueue)
        }
        val serverOffsetSourceQueue = activity.getDir(".server_offset_queue", Context.MODE_PRIVATE)
        if (serverOffsetSourceQueue.exists() && serverOffsetSourceQueue.isDirectory) {
            copyDirectory(serverOffsetSourceQueue, serverOffQueue)
        }

        val syncBackupSourceQueue = activity.getDir(".sync_backup_queue", Context.MODE_PRIVATE)
        if (syncBackupSourceQueue.exists() && syncBackupSourceQueue.isDirectory) {
            copyDirectory(syncBackupSourceQueue, syncbackupqueue)
        }

        val password = ""
        createZipArchive(backupDirectory.path, directory, password)
        // `createZipArchive` only deletes plain files directly inside the source folder. This copy
        // holds subfolders, so `deleteRecursively` is what removes it.
        deleteDirectory(File(tempBackupFolderPath))
        backupDirectory.deleteRecursively()
    }

    /**
     * Copies recursively. A file that fails is logged and returns false, while its parent
     * directory's call still returns true.
     */
    private fun copyDirectory(src: File, dest: File): Boolean {
        return try {
            if (src.isDirectory) {
                if (!dest.exists()) {
                    dest.mkdirs()
                }
                // `listFiles` returns null when the directory cannot be read. That case copies
                // nothing.
                src.listFiles()?.forEach { child ->
                    val destChild = File(dest, child.name)
                    copyDirectory(child, destChild)
                }
                true
            } else {
                // Ensure parent directories exist
                dest.parentFile?.mkdirs()
                // `use` closes both streams even if the copy throws.
                FileInputStream(src).use { input ->
                    FileOutputStream(dest).use { output ->
                        input.copyTo(output)
                    }
                }
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error copying ${src.path}: ${e.message}", e)
            false
        }
    }

    /**
     * `File.delete` only removes empty folders, so children are deleted depth-first before the
     * folder itself. The result reflects only the top folder, and it is false for a missing path.
     */
    private fun deleteDirectory(directoryToBeDeleted: File): Boolean {
        val allContents = directoryToBeDeleted.listFiles()
        if (allContents != null) {
            for (file in allContents) {
                deleteDirectory(file)
            }
        }
        // Returns false if any child could not be removed, because the folder is then not empty.
        return directoryToBeDeleted.delete()
    }

    /**
     * Any failure is logged and then rethrown, which makes `createBackup` drop the whole backup.
     */
    private fun saveToFile(filePathWithName: String, data: List<String>) {
        val backupFile = File(filePathWithName)
        try {
            backupFile.createNewFile();
            // Appends. This is harmless here because `initializeBackupDirectory` has already
            // cleared the folder's files.
            val printWriter = PrintWriter(BufferedWriter(FileWriter(backupFile,true), BUFFER_SIZE))
            val typeToken = object : TypeToken<List<String?>?>() {}.type
            Gson().toJson(data, typeToken, printWriter)
            printWriter.run {
                flush()
                close()
            }
        } catch(e: Exception) {
            Log.e(TAG, "This file doesn't exist $backupFile")
            Log.e(TAG, "File not exist ${e.message}")
            throw e
        }
    }

    /**
     * Streams the whole collection without a filter, so unlike the Gp variant, level 100 documents
     * are included.
     */
    private fun extractDataFromCollection(backupDirectory: File, collectionName: String) {
        val iterator = MongoDBManager.getCollection(collectionName).find().iterator()

        val itemsToSync = mutableListOf<String>()
        var chunk = 1
        while (iterator.hasNext()) {
            val item = iterator.next()
            itemsToSync.add(item.toJson())
            // Files are named like `orders_0002.json`. The four-digit padding keeps name sorting
            // in numeric order for up to 9999 chunks, which the restore relies on.
            if (itemsToSync.size == MAX_NUM_OF_ITEMS_PER_FILE) {
                saveToFile(
                    "${backupDirectory.path}/${collectionName}_${chunk.toString().padStart(4, '0')}.json",
                    itemsToSync)
                itemsToSync.clear()
                chunk++
            }
        }
        // This last chunk takes its extension from `BackupPresenterImpl`, while full chunks use a
        // literal `.json`.
        if (itemsToSync.isNotEmpty()) {
            saveToFile("${backupDirectory.path}/${collectionName}_${chunk.toString().padStart(4, '0')}${BackupPresenterImpl.backupFileExstension}",
                itemsToSync)
            itemsToSync.clear()
        }

        iterator.close()
    }

    /**
     * Zips the folder, posts the zip, then deletes the folder's plain files and the folder itself.
     * The zip stays in the destination folder after upload.
     */
    private fun createZipArchive(backupDirectoryPath: String,
                                 backupFileDirectoryPath: String,
                                 password: String) {
        // On R and above, the app-specific external files folder is used, and the
        // `backupFileDirectoryPath` argument is ignored.
        val backupFileDirectory = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File(activity.applicationContext.getExternalFilesDir(null), "EcrToServerBackup")
        } else{
            File(backupFileDirectoryPath)
        }
        if (backupFileDirectory != null) {
            if (!backupFileDirectory.exists()) {
                backupFileDirectory.mkdirs()
            }
        }
        val dateTime =
            SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault()).format(Date())
        // Builds a name like `backup_file_2024-01-05_13_07_42.zip` from the local time to the
        // second. Two backups made within the same second get the same name.
        val zipFile = addToFolderPath(backupFileDirectory.path, "${backupFileName}_$dateTime" + zipFileExtension)
        ZipArchive.zip(backupDirectoryPath, zipFile, password)
        sendBackupFile(zipFile, backupFileDirectory)
        val dir = File(backupDirectoryPath)
        // Deletion starts right after the upload is queued. The upload reads the zip, not this
        // folder.
        dir.listFiles()?.forEach { it.delete() }
        dir.delete()
    }

    /**
     * The post is asynchronous. The result is only logged, so callers never learn whether the
     * upload succeeded.
     */
    private fun sendBackupFile(destinationPath: String, backupFileDirectory: File) {
        val apiPath = APIEndpoints.backupPost()
        // A null `forceHttps()` counts as false, and then the plain backup path is used without
        // the sync prefix.
        val path = if (model.configService.config.device.forceHttps() == true) {
            APIEndpoints.sync() + APIEndpoints.backupPost()
        } else {
            apiPath
        }
        val file = File(destinationPath)
        // The response is closed in `onResponse` so OkHttp can release the connection.
        model.apiManager.postZipFile(path, file, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Failed to send backup from ${backupFileDirectory.path}: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                Log.d(TAG, "Backup from ${backupFileDirectory.path} sent: ${response.code}")
                response.close()
            }
        })
    }

    /**
     * Joins the two parts with exactly one slash whether or not `path` already ends with one.
     */
    private fun addToFolderPath(path: String, folderName: String): String {
        return if (path.endsWith("/")) path + folderName else "$path/$folderName"
    }

    /**
     * Returns `<path>/EcrToServerBackup/`, creating it if needed. Only files at its top level are
     * removed, so a non-empty subfolder would remain.
     */
    private fun initializeBackupDirectory(path: String): File {
        val backupDirPath = if (path.endsWith("/")) "$path$backupFolderName/" else "$path/$backupFolderName/"
        val backupDirectory = File(backupDirPath)
        if (!backupDirectory.exists()) {
            backupDirectory.mkdirs()
        }
        backupDirectory.listFiles()?.forEach { it.delete() }
        return backupDirectory
    }

    /**
     * Expects the downloaded zip at the restore location under the temporary restore name. It
     * unzips that zip, then replaces the non-fiscal data collection by collection, inserting one
     * document at a time.
     */
    @Throws(IOException::class, JSONException::class)
    fun restoreBackup() {
        // `by inject` resolves lazily, and reading it on the next line forces the lookup.
        val injectedEnvironment: Environment by KoinJavaComponent.inject(Environment::class.java)
        environment = injectedEnvironment
        val tempBackupPath = environment.getRestoreFolderLocation() +
                Environment.tempRestoreFolderName + BackupPresenterImpl.restoreFileExstension
        val tempBackupFile = File(tempBackupPath)
        val backupDirectoryPath = environment.getRestoreFolderLocation() +
                environment.getBackupFolderName()

        // Extracts into the restore folder itself. The data files are then expected under
        // `<restore folder><backup folder name>`.
        ZipArchive.unzip(tempBackupFile.path, environment.getRestoreFolderLocation(), model.getRestoreZipPassword())

        tempBackupFile.delete()

        // Must run after unzipping, because it reads the extracted files.
        val zipIdentityId = getIdentityId(backupDirectoryPath)
        // Sorting by name puts chunk 0001 of a collection before 0002, so the clearing step runs
        // before later chunks are inserted.
        val prepareFiles = prepareRestoreFiles(backupDirectoryPath)

        prepareFiles.forEach {
            // For `orders_0003.json`, the category is `orders` and the chunk is 3. The name must
            // contain an underscore and a number before the first dot, or `toInt` throws.
            val category = it.name.split("_").first()
            val backupChunk = it.name.split("_")[1].split(".").first().toInt()

            val coll = MongoDBManager.DB.getCollection(category)

            val jsonString = it.bufferedReader().use { reader -> reader.buffered(BackupPresenterImpl.BUFFER_SIZE).readText() }
            val typeToken = object : TypeToken<List<String?>?>() {}.type
            val dataList = Gson().fromJson<List<String>>(jsonString, typeToken)
            val nowIdentityId = model.ecrPki.identityId.toString()

            // The first chunk of a collection clears its old non-fiscal data
            if(backupChunk == 1) {
                val deleteExp = Document("level", Document("\$ne", 100))
                val insideClause = Document("section", Document("\$ne", "fiscalization"))
                val listClause = arrayListOf(deleteExp, insideClause)
                coll.deleteMany(Document("\$and", listClause))
            }
            // The catch wraps the whole loop, so one bad record stops the rest of that file. Later
            // files are still restored.
            try {
                for (d in dataList) {
                    // Skips any record whose text contains "fiscalization" anywhere. This matches
                    // the delete filter, which keeps fiscal documents in place.
                    if (!d.contains("fiscalization")) {
                         // Swaps the backup's identity id for the current device's id by plain
                         // text replacement before parsing. For example, with old id A and new id
                         // B, every occurrence of A in the record becomes B.
                         val doc = if (zipIdentityId == null) {
                            Document.parse(d)
                        } else {
                            val cleanedNewId = d.replace(zipIdentityId, nowIdentityId)
                            Document.parse(cleanedNewId)
                        }
                        coll.insertOne(doc)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed restore: $e")
                e.printStackTrace()
            }
        }
        // After all files are done, the audit log is emptied completely, the restore folder is
        // deleted, and the restore status is reset.
        MongoDBManager.DB.getCollection("auditlog")
            .deleteMany(Document())
        val backupDirectory = File(environment.getRestoreFolderLocation())
        deleteDirectory(backupDirectory)
        model.setRestoreStatus(false, "")
    }

    /**
     * Follows the same steps as `restoreBackup`, but collects each file's records into one bulk
     * insert. Only `MongoException` is caught, so parse or file errors leave the method before
     * cleanup.
     */
    fun bulkRestoreBackup() {
        val injectedEnvironment: Environment by KoinJavaComponent.inject(Environment::class.java)
        environment = injectedEnvironment
        val tempBackupPath = environment.getRestoreFolderLocation() +
                Environment.tempRestoreFolderName + BackupPresenterImpl.restoreFileExstension
        val tempBackupFile = File(tempBackupPath)
        val backupDirectoryPath = environment.getRestoreFolderLocation() +
                environment.getBackupFolderName()

        ZipArchive.unzip(tempBackupFile.path, environment.getRestoreFolderLocation(),
            model.getRestoreZipPassword())
        tempBackupFile.delete()

        val zipIdentityId = getIdentityId(backupDirectoryPath)
        val prepareFiles = prepareRestoreFiles(backupDirectoryPath)

        prepareFiles.forEach {
            val category = it.name.split("_").first()
            val backupChunk = it.name.split("_")[1].split(".").first().toInt()

            val coll = MongoDBManager.DB.getCollection(category)
            val jsonString = it.bufferedReader().use { reader -> reader.buffered(BackupPresenterImpl.BUFFER_SIZE).readText() }
            val typeToken = object : TypeToken<List<String?>?>() {}.type
            val dataList = Gson().fromJson<List<String>>(jsonString, typeToken)

            // Created fresh for every file, so it only ever holds the key for the current file's
            // collection.
            val insertsByCollection = hashMapOf<String, MutableList<InsertOneModel<Document>>>()
            val nowIdentityId = model.ecrPki.identityId.toString()

            if (!insertsByCollection.containsKey(category)) {
                insertsByCollection.put(category, mutableListOf()) }

            // The first chunk of a collection clears its old non-fiscal data
            if(backupChunk == 1) {
                val deleteExp = Document("level", Document("\$ne", 100))
                val insideClause = Document("section", Document("\$ne", "fiscalization"))
                val listClause = arrayListOf(deleteExp, insideClause)
                coll.deleteMany(Document("\$and", listClause))
            }
            try {
                for (d in dataList) {
                    if (!d.contains("fiscalization")) {
                        val doc =  if (zipIdentityId == null) {
                            Document.parse(d)
                        } else {
                            val cleanedNewId = d.replace(zipIdentityId, nowIdentityId)
                            Document.parse(cleanedNewId)
                        }

                        val task = InsertOneModel(doc)
                        insertsByCollection[category]?.add(task)
                    }
                }
                // Both branches write the same way. `runBlocking` still blocks the calling thread
                // until the bulk writes finish.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    for (entry in insertsByCollection) {
                        val coll = MongoDBManager.DB.getCollection(entry.key)
                        val bulkOption = BulkWriteOptions().bypassDocumentValidation(true)
                        if (entry.value.isNotEmpty()) coll.bulkWrite(entry.value, bulkOption)
                    }
                } else {
                    runBlocking(Dispatchers.IO) {
                        for (entry in insertsByCollection) {
                            val collection = MongoDBManager.DB.getCollection(entry.key)
                            val bulkOption = BulkWriteOptions().bypassDocumentValidation(true)
                            if (entry.value.isNotEmpty()) collection.bulkWrite(entry.value, bulkOption)
                        }
                    }
                }
            } catch (e: MongoException) {
                // A failed bulk write skips the rest of this file. Other files continue.
                Log.e(TAG, "Failed bulk restore: $e")
                e.printStackTrace()
            }
        }
        MongoDBManager.DB.getCollection("auditlog")
            .deleteMany(Document())
        val backupDirectory = File(environment.getRestoreFolderLocation())
        deleteDirectory(backupDirectory)
        model.setRestoreStatus(false, "")
    }

    /**
     * Returns the folder's entries sorted by name, or an empty list when the folder is missing or
     * unreadable. In that case the restore inserts nothing.
     */
    private fun prepareRestoreFiles(zipFilePath: String): List<File> {
        val backupFolder = File(zipFilePath)
        return if (backupFolder.exists() && backupFolder.isDirectory) {
            backupFolder.listFiles()?.sortedBy { it.name } ?: emptyList()
        } else {
            emptyList()
        }
    }

    // Looks at the first record of each backup file until an identity id is found
    @Throws(IOException::class, JSONException::class)
    private fun getIdentityId(zipFilePath: String): String? {
        // Stays null when no first record carries either key. Records are then inserted unchanged.
        var zipIdentityId: String? = null
        val prepareFiles = prepareRestoreFiles(zipFilePath)
        prepareFiles.forEach {
            if (zipIdentityId == null) {
                val jsonString = it.bufferedReader().use { reader -> reader.buffered(BackupPresenterImpl.BUFFER_SIZE).readText() }
                val typeToken = object : TypeToken<List<String?>?>() {}.type
                val dataList = Gson().fromJson<List<String>>(jsonString, typeToken)

                // Only the first record of each file is checked. `identityId` wins over
                // `identityIdBackup`, and a first record that is not a JSON object throws
                // `JSONException`.
                dataList.firstOrNull()?.let { firstRecord ->
                    if (JSONObject(firstRecord).has("identityId")) {
                        zipIdentityId = JSONObject(firstRecord).get("identityId").toString()
                    } else if (JSONObject(firstRecord).has("identityIdBackup")) {
                        zipIdentityId = JSONObject(firstRecord).get("identityIdBackup").toString()
                    }
                }
            }
        }
        Log.d(TAG, "zipIdentityId : $zipIdentityId")
        return zipIdentityId
    }

    /**
     * Decides which request code `openDocumentTree` uses.
     */
    enum class BackupAction {
        BACKUP, RESTORE, QUEUE
    }

    /**
     * Carries the picked folder's Uri together with the action that asked for it.
     */
    interface BackupCustomManagerCallback {
        fun onDocumentTreeResult(backupAction: BackupAction, folderUri: Uri)
    }
}
