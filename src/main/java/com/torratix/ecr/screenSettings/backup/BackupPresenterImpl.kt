/*
 * Backs up the MongoDB database to a password-protected zip archive and restores it from one,
 * driving a backup screen through a nullable view. Creating a backup walks every collection except
 * auditlog and printers. It writes each collection's documents in parts of up to 450 as JSON
 * arrays of strings into a staging folder, zips that folder with the password and deletes the
 * staged files. One variant stages under the environment's temp folder; the Gp variant stages in
 * app-internal storage and publishes the archive to Downloads. Restoring takes two calls in order:
 * createRestoreFile stores the picked archive bytes, then restoreBackup unzips on a background
 * thread, replaces each collection from its numbered parts and reports back on the main thread.
 * The nested dialog presenters only check the password pattern and equality.
 */
package com.torratix.ecr.screenSettings.backup

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import com.torratix.ecr.R
import com.torratix.ecr.utils.Environment
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.storage.MongoDBManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.mongodb.client.MongoCollection
import ir.mahdi.mzip.zip.ZipArchive
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import org.bson.Document

open class BackupPresenterImpl (@Transient private var view: BackupView.BaseFragment?): BackupPresenter.BaseFragment {


    override fun setView(view: BackupView.BaseFragment?) {
        this.view = view
    }


    /**
     * Must be assigned before any backup or restore method that reads it runs; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    @Transient
    lateinit var environment: Environment


    /**
     * The version name and receipt count go straight to the view, while the product count is
     * passed from inside the getAll callback, so it reaches the view whenever productProvider
     * invokes that callback.
     */
    override fun reloadDatabaseStatusInfo( versionName: String, ecrModel: Model) {
        view?.setVersionName(versionName)

        ecrModel.productProvider.getAll { products ->
            view?.setProductCountInfo(products.size)
        }

        val receiptsCount = ecrModel.receiptProvider.getReceiptsCount()
        view?.setReceiptCountInfo(receiptsCount)

    }

    override fun initiateBackupCreate() {
        view?.showCreateBackupDialog()
    }

    override fun restoreFileSelected() {
        view?.showRestoreBackupDialog()
    }

    override fun initiateBackupRestore() {
        view?.showRestoreBackupFilePicker()
    }

    /**
     * The flag tells the view which flow follows the permission check: false here for creating a
     * backup, true in btnRestoreBackupClicked for restoring.
     */
    override fun btnCreateBackupClicked() {
        view?.checkAndroidPermissions(false)
    }

    override fun btnRestoreBackupClicked() {
        view?.checkAndroidPermissions(true)
    }


    /*************************************** Backup creation ********************************/
    override fun createBackup(directory: String, password: String) {
        // Runs entirely on the calling thread, so the progress dialog is hidden only after all
        // collections are exported and zipped. The directory argument is where the final zip goes,
        // while the JSON parts are staged under the temp folder location.
        view?.showProgressDialog(false)
            val tmpDir = environment.getTempFolderLocation()
            val backupDir = initializeBackupDirectory(tmpDir)
            // Loop throu collections

            for (collectionName in MongoDBManager.DB.listCollectionNames()) {
                // These two collections are left out of the archive, so a restore from a backup
                // made here never replaces them; after a restore auditlog is emptied separately in
                // processRestoredFiles.
                if (collectionName == "auditlog" || collectionName == "printers") {
                    continue
                }
                // Each collection becomes one or more numbered part files inside backupDir; see
                // extractDataFromCollection for how the parts are split.
                extractDataFromCollection(backupDir, collectionName)
            }
            // pakujem backup u zip
            createZipArchive(backupDir.path, directory,password)
            // brisem temporary folder
            deleteDirectory(File(tmpDir))
            view?.hideProgressDialog()
            view?.showCreateBackupResultDialog(directory)

    }

    companion object {
        const val TAG = "BackupPresenterImpl"
        /**
         * Write buffer of 128 KiB (131072 = 128 × 1024) for each part file.
         */
        val BUFFER_SIZE = 131072
        /**
         * Part size for export: a collection with 1000 matching documents is written as _0001 and
         * _0002 with 450 each and _0003 with 100.
         */
        val MAX_NUM_OF_ITEMS_PER_FILE = 450
        /**
         * For example abcd1234 matches, while abcdefgh (no digit) and abc123 (under eight
         * characters) fail.
         */
        val passwordREGEX =
            Pattern.compile("^(?=.*[0-9])(?=.*[a-zA-Z]).{8,}$") //simple password validator at least 8 chars, at least 1 alphabetic and one numeric character

        /**
         * Suffix of each exported part file; hasJson checks the same extension, ignoring case, to
         * recognise an extracted backup folder.
         */
        val backupFileExstension = ".json"
        /**
         * Suffix of the archive written by createZipArchive and of the restore copy written by
         * createRestoreFile.
         */
        val restoreFileExstension = ".zip"

        /**
         * Looks only at the direct children of folder, not inside subfolders; returns false when
         * the folder is missing or unreadable, since listFiles then gives null.
         */
        private fun hasJson(folder: File): Boolean {
            folder.listFiles()?.forEach { f ->
                if (f.isFile && f.name.endsWith(".json", ignoreCase = true)) return true
            }
            return false
        }
    }


    /**
     * Deletes depth-first so each folder is already empty when its own delete runs. Only the
     * result for the top entry is returned, and results for nested entries are ignored. For a
     * plain file listFiles returns null, so the file is deleted directly.
     */
    private fun deleteDirectory(directoryToBeDeleted: File): Boolean {
        val allContents = directoryToBeDeleted.listFiles()
        if (allContents != null) {
            for (file in allContents) {
                deleteDirectory(file)
            }
        }
        return directoryToBeDeleted.delete()
    }

    /**
     * Creates the target folder if needed and zips everything under backupDirectoryPath into
     * <target>/<backup folder name>_<yyyy-MM-dd_HH_mm_ss>.zip with the given password. It then
     * removes the staging folder's files and the folder itself.
     */
    private fun createZipArchive(backupDirectoryPath: String, backupFileDirectoryPath: String, password: String) {
        // napravi backipFileDirectorPath ukoliko ne postoji
        val backupFileDirectory = File(backupFileDirectoryPath)
        if (!backupFileDirectory.exists()) {
            backupFileDirectory.mkdirs()
        }
        // dodaj timestamp u ime backup file-a
        val sdf = SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault())
        // Underscores in the time part keep colons out of the file name; because the resolution is
        // one second, two backups made within the same second get the same name.
        val timestamp = sdf.format(Date())
        // dodaj .zip eksenziju
        // create full path to backup file
        val backupFilePath = addToFolderPath(backupFileDirectory.path,environment.getBackupFolderName() + "_" + timestamp +
                restoreFileExstension)
        // now zip -pakuj sve iz temporary u u zip arhivu
        ZipArchive.zip(backupDirectoryPath, backupFilePath, password)

        // now delete temporary dir
        val tmpDirectory = File(backupDirectoryPath)
        // Only direct files are deleted here, and the folder delete succeeds only if nothing else
        // is left; the export writes only flat part files into it.
        tmpDirectory.listFiles()?.forEach { file -> file.delete() }
        tmpDirectory.delete()
    }


    /**
     * Joins with exactly one slash: a/ with b and a with b both give a/b.
     */
    private fun addToFolderPath(path: String, folderName: String): String {
        return if (path.endsWith("/")) path + folderName
        else "$path/$folderName"
    }

    /**
     * Returns <path>/<backup folder name>/, creating it if absent. Existing plain files in it are
     * removed so the append-mode writer in saveToFile starts from empty files; a non-empty
     * subfolder would remain, because File.delete does not remove it.
     */
    private fun initializeBackupDirectory(path: String): File {
        val tmpDirectoryPath = if (path.endsWith("/")) path + environment.getBackupFolderName() + "/"
                                else "$path/" +  environment.getBackupFolderName() + "/"
        val tmpDirectory = File(tmpDirectoryPath)
        if (!tmpDirectory.exists()) tmpDirectory.mkdirs()
        // obrisati sve iz foldera ukoliko postoji
        tmpDirectory.listFiles()?.forEach { file -> file.delete() }
        return tmpDirectory

    }

    /********************************** Below is a complete set of methods for Google Play (Sandbox/internal storage version) ****************************/
    private fun extractDataFromCollectionGp(backupDirectory: File, collectionName: String) {
        // Matches documents whose level field is anything but 100, including documents with no
        // level field, following MongoDB $ne semantics.
        val filter = Document("level", Document("\$ne", 100))

        // Differs from extractDataFromCollection only in building each part as a File under
        // backupDirectory and writing it through saveToFileGp.
        val cursor = MongoDBManager.getCollection(collectionName).find(filter).iterator()
        val items = mutableListOf<String>()
        var fileNamePrefix = 1
        //file names are in form colletnionName_NNNN.json
        while (cursor.hasNext()) {
            val item = cursor.next().toJson()
            items.add(item)

            // A part is written as soon as it holds exactly MAX_NUM_OF_ITEMS_PER_FILE documents,
            // so every part except the last is full.
            if (items.size == MAX_NUM_OF_ITEMS_PER_FILE) {
                // Four-digit zero padding keeps the names sorting in numeric order up to 9999
                // parts, which processRestoredFiles relies on when it sorts by name.
                val file = File(backupDirectory, "${collectionName}_${fileNamePrefix.toString().padStart(4, '0')}${backupFileExstension}")
                saveToFileGp(file, items)
                items.clear()
                fileNamePrefix++
            }
        }
        // Writes the remainder. A collection with no matching documents produces no file, so a
        // restore leaves that collection untouched.
        if (items.isNotEmpty()) {
            val file = File(backupDirectory, "${collectionName}_${fileNamePrefix.toString().padStart(4, '0')}${backupFileExstension}")
            saveToFileGp(file, items)
            items.clear()
        }
        cursor.close()
    }

    /**
     * Same chunking and filter as extractDataFromCollectionGp, with each part path built as a
     * string under backupDirectory.path.
     */
    private fun extractDataFromCollection(backupDirectory: File, collectionName: String) {
        val filter = Document("level", Document("\$ne", 100))

        val cursor = MongoDBManager.getCollection(collectionName).find(filter).iterator()
        val items = mutableListOf<String>()
        var fileNamePrefix = 1
        //file names are in form colletnionName_NNNN.json
        while (cursor.hasNext()) {
            val item = cursor.next().toJson()
            items.add(item)

            if (items.size == MAX_NUM_OF_ITEMS_PER_FILE) {
                saveToFile(backupDirectory.path + "/" + collectionName + "_" + fileNamePrefix.toString().padStart(4, '0') + backupFileExstension, items)
                items.clear()
                fileNamePrefix++
            }
        }
        if (items.isNotEmpty()) {
            saveToFile(backupDirectory.path + "/" + collectionName + "_" + fileNamePrefix.toString().padStart(4, '0') + backupFileExstension, items)
            items.clear()
        }
        cursor.close()
    }

    /**
     * Serialises items as a JSON array of strings, each string holding one document's JSON with
     * its quotes escaped. parseLargeJsonFile reads this form back element by element.
     */
    private fun saveToFile(filePathWithName: String, items: List<String>) {
        val file = File(filePathWithName)
        file.createNewFile()

        // Append mode requires the file to be empty or absent beforehand;
        // initializeBackupDirectory clears the folder before export for this path.
        val fWriter = FileWriter(file, true)
        val writeFile = PrintWriter(BufferedWriter(fWriter, BUFFER_SIZE))

        val jsonBuilder = Gson()
        val typeOfObjectsList = object : TypeToken<List<String>>() {}.type

        jsonBuilder.toJson(items, typeOfObjectsList, writeFile)

        // Closing the PrintWriter also closes the wrapped BufferedWriter and FileWriter; the flush
        // before it writes out the buffered tail.
        writeFile.flush()
        writeFile.close()
    }

    /**
     * Stages parts in <filesDir>/EcrBackup, zips them as EcrBackup_<timestamp>.zip into the shared
     * Downloads folder and then deletes the staging folder.
     */
    override fun createBackupGp(directory: String, password: String) {
        view?.showProgressDialog(false)

        // A context is needed to locate filesDir; without one the method throws
        // IllegalStateException.
        val context = view?.customContext ?: throw IllegalStateException("no context")

        val tmpDir = File(context.filesDir, "EcrBackup") // Creates EcrBackup folder inside app files
        if (!tmpDir.exists()) tmpDir.mkdirs()

        // Same exclusions and chunking as createBackup, written through the Gp helpers.
        for (collectionName in MongoDBManager.DB.listCollectionNames()) {
            if (collectionName in listOf("auditlog", "printers")) continue
            extractDataFromCollectionGp(tmpDir, collectionName)
        }

        val timeStamp = SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault()).format(Date())
        val zipFileName = "EcrBackup_$timeStamp.zip"

        // From API 30 (R) on, the archive goes through MediaStore; older versions write straight
        // into the public Downloads directory.
        val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            saveBackupToDownloadsUsingMediaStore(context,zipFileName, tmpDir, password) // Saves in Downloads
        } else {
            saveBackupToDownloads(tmpDir, zipFileName, password)
        }

        // Runs whether or not saving succeeded, removing the staged part files.
        tmpDir.deleteRecursively() // Cleanup internal storage

        view?.hideProgressDialog()
        // On failure the progress dialog is still hidden, but no result dialog appears; the save
        // helpers only log the failure.
        if (saved) view?.showCreateBackupResultDialog(zipFileName)
    }

    /**
     * Returns true when zipping into the public Downloads folder completes without an exception,
     * and false otherwise.
     */
    private fun saveBackupToDownloads(sourceDir: File, zipFileName: String, password: String): Boolean {
        try {
            val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS) //Downloads folder outside of app
            if (!downloadsDir.exists()) downloadsDir.mkdirs()

            val outputZipFile = File(downloadsDir, zipFileName)

            ZipArchive.zip(sourceDir.absolutePath, outputZipFile.path, password)

            Log.i("Backup", "Backup saved to Downloads: ${outputZipFile.path}")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("Backup", "Failed to save backup to Downloads")
            return false
        }
    }

    /**
     * Zips into a temporary file under filesDir, inserts a Downloads entry named zipFileName with
     * MIME type application/zip, and copies the temporary zip into that entry's output stream.
     * Returns false when the entry or its stream cannot be obtained or when anything throws. The
     * finally block removes the temporary zip in every case.
     */
    private fun saveBackupToDownloadsUsingMediaStore(context: Context, zipFileName: String, sourceDir: File, password: String): Boolean {
        val resolver = context.contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, zipFileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/zip")
            put(MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS) //Downloads folder outside of app
        }

        val tempZipFile = File(context.filesDir, zipFileName) //Temporary zip in the internal storage that will later be moved to Downloads

        try {
            ZipArchive.zip(sourceDir.absolutePath, tempZipFile.absolutePath, password)

            // Repeats the caller's version check; on lower versions the thrown exception is caught
            // below and the method returns false.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
            } else {
                throw Exception("Android version is not supported")
            }

            uri?.let {
                resolver.openOutputStream(it)?.use { outputStream ->
                    tempZipFile.inputStream().use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                    Log.i("Backup", "Backup saved to Downloads")
                } ?: run {
                    Log.e("Backup", "Failed to save to Downloads")
                    return false
                }
            }
            return uri != null
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("Backup", "Failed to save backup")
            return false
        } finally {
            // Ensure cleanup of temp file
            if (tempZipFile.exists()) {
                tempZipFile.delete()
            }
        }
    }



    /**
     * Writes the same JSON array of strings as saveToFile, and also creates missing parent
     * folders. The file is opened in append mode; createBackupGp deletes its staging folder after
     * each run, so parts from an earlier run are not there.
     */
    private fun saveToFileGp(file: File, items: List<String>) {
        // Ensure the parent directory exists
        file.parentFile?.mkdirs()

        // Ensure the file exists
        if (!file.exists()) {
            file.createNewFile()
        }

        // Now, safely open the FileWriter
        val fWriter = FileWriter(file, true)
        val writeFile = PrintWriter(BufferedWriter(fWriter, BUFFER_SIZE))

        val jsonBuilder = Gson()
        val typeOfObjectsList = object : TypeToken<List<String>>() {}.type

        jsonBuilder.toJson(items, typeOfObjectsList, writeFile)

        writeFile.flush()
        writeFile.close()
    }

    /**
     * Presenter for the create-backup password dialog: it applies passwordREGEX to the first
     * entry, compares both entries and reports each result to the view.
     */
    class BackupDialog(private var view: BackupView.CreateBackup?) : BackupPresenter.BackupDialog {
        override fun setView(view: BackupView.CreateBackup?) {
            this.view = view
        }
            override fun validateArchivePassword(firstPasswordEntry: String) {
                val regEx = passwordREGEX.matcher(firstPasswordEntry)
                if (regEx.matches()) {
                    view?.onPasswordValidateOk()
                } else {
                    view?.onPasswordValidateFail()
                }
            }

            override fun checkPasswordEquality(firstPasswordEntry: String, secondPasswordEntry: String) {
                // The comparison is exact and case-sensitive; password strength is checked
                // separately by validateArchivePassword.
                if (firstPasswordEntry == secondPasswordEntry) {
                    view?.onPasswordsEqualityOk()
                } else {
                    view?.onPasswordsEqualityFail()
                }
            }

            override fun backupCanceled() {
                view?.onBackupCancelled()
            }
    }

    /**
     * Presenter for the restore password dialog; it checks only the password pattern, because
     * restore takes a single entry.
     */
    class RestoreDialog(private var view: BackupView.RestoreBackup?) : BackupPresenter.RestoreDialog {
        override fun setView(view: BackupView.RestoreBackup?) {
            this.view = view
        }

        override fun validateArchivePassword(firstPasswordEntry: String) {
            val regEx = passwordREGEX.matcher(firstPasswordEntry)
            if (regEx.matches()) {
                view?.onPasswordValidateOk()
            } else {
                view?.onPasswordValidateFail()
            }
        }

        override fun restoreCanceled() {
            view?.onRestoreCancelled()
        }

        private fun deleteDirectory(directoryToBeDeleted: File): Boolean {
            val allContents = directoryToBeDeleted.listFiles()
            allContents?.forEach { file ->
                deleteDirectory(file)
            }
            return directoryToBeDeleted.delete()
        }
    }

    /**********************RESTORE BACKUP TASK ***************************/

    override fun createRestoreFile(fileBytes: ByteArray) {
        // Stores the picked archive bytes where restoreBackup will read them, clearing the restore
        // folder first, then tells the view the file is ready; restoreBackup must be called only
        // after this.
        view?.showProgressDialog(true)
        val restoreFolderLocation = environment.getRestoreFolderLocation()
        val restoreFolder = File(restoreFolderLocation)
        // Removes any earlier extraction and restore copy; the folder is recreated right after.
        deleteDirectory(restoreFolder)

        if (!restoreFolder.exists()) {
            restoreFolder.mkdirs()
        }

        //Below is a piece of code that works with resticted file acess in Android versions newer than 11
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // From API 31 on (strictly greater than R), a copy is also published in Downloads/ECR/
            // through MediaStore. Without an application context the method returns here, before
            // any copy is written and without calling onRestoreFilePrepared.
            val context = view?.model?.applicationContext ?: return
            val collection = context.contentResolver
            // Any earlier EcrRestore.zip on the primary external volume is removed by display
            // name, so the new entry can take that name.
            val filePath = MediaStore.Files.getContentUri("external_primary")

            //In case a restore file already exists need to delete it first
            collection.delete(filePath,MediaStore.Images.ImageColumns.DISPLAY_NAME +  "=?", arrayOf("EcrRestore.zip"))

            val downloadCollection = MediaStore.Downloads.getContentUri("external_primary")

            val restoreFileDetails = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "EcrRestore.zip")
                put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
                put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/ECR/" )
                // IS_PENDING 1 hides the entry from other apps while the bytes are written; it is
                // set back to 0 afterwards to publish it.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            val uri = collection.insert(downloadCollection, restoreFileDetails) // uri  for the file


            if (uri != null) {
                collection.openOutputStream(uri,"w").use {
                    it?.write(fileBytes) //write the selected file's bytes into the newly created empty file
                }
                // If publishing throws IllegalStateException, entries with the same display name
                // are removed and the update is tried once more; a second failure propagates to
                // the caller.
                try {
                    restoreFileDetails.clear()
                    restoreFileDetails.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    collection.update(uri, restoreFileDetails, null, null)
                } catch (ex : java.lang.IllegalStateException) {
                    collection.delete(filePath,MediaStore.Images.ImageColumns.DISPLAY_NAME +  "=?", arrayOf("EcrRestore.zip"))
                    restoreFileDetails.clear()
                    restoreFileDetails.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    collection.update(uri, restoreFileDetails, null, null)
                }

                // The content URI is saved under backupFileUri so that unzipForAndroidAboveR can
                // find the archive later, including from a later process.
                val sharedPreferences = context.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                val backupFileUri = uri.toString()
                editor.putString("backupFileUri", backupFileUri)
                editor.apply()
            }

        }
        // every version also keeps it in the restore folder (app-specific from Android 11 on), where the server restore
        // (BackupPresenterImplCro, BackupCustomManager) reads it
        val backupFileFullPath =  restoreFolderLocation + Environment.tempRestoreFolderName + restoreFileExstension
        // The restore folder location, the temporary restore name and .zip are joined with no
        // separator, so getRestoreFolderLocation has to end with one; unzipForAndroidBelowOrEqualR
        // builds the same path.
        val destinationFile = File(backupFileFullPath)
        destinationFile.writeBytes(fileBytes)

        view?.onRestoreFilePrepared()
    }

    /**
     * Unzips and imports on a new thread. taskComplete is posted to the main thread through
     * MainThreadExecutor from the finally block, so the progress dialog is hidden whether the
     * import succeeded or threw.
     */
    override fun restoreBackup(password: String) {


        view?.showProgressDialog(true)

        // Set only by the background thread before taskComplete is posted, and read by
        // taskComplete on the main thread.
        var failed = false
        val taskComplete = Runnable {
            view?.hideProgressDialog()
            // The failure dialog needs the application context for its strings; without it nothing
            // further is shown.
            if (!failed) view?.showRestoreBackupResultDialog()
            else view?.model?.applicationContext?.let {
                view?.showRestoreBackupMessageDialog(it.getString(R.string.backup_title_restore_failed), Error(it.getString(R.string.error_restore_failed)), true)
            }
        }
        Thread {
            try {
                // Process code that needs to be run in the background
                val backupFolderPath = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
                    // The version split matches createRestoreFile: above R the archive is read
                    // through the stored MediaStore URI, otherwise from the copy in the restore
                    // folder.
                    unzipForAndroidAboveR(password)
                else
                    unzipForAndroidBelowOrEqualR(password)

                // Any exception from unzipping (for example with a wrong password) or from
                // importing marks the restore as failed.
                processRestoredFiles(backupFolderPath)

            } catch ( e: Exception) {
                e.printStackTrace()
                failed = true
            } finally {
                // Always executed, even if an exception occurs
                MainThreadExecutor().execute(taskComplete)
            }

        }.start()

    }
    /**
     * Copies the archive from the stored URI into a temporary zip in filesDir, then extracts it
     * into <externalFilesDir>/<temp restore folder name>, which is recreated empty on each call.
     * Returns the folder that holds the JSON parts.
     */
    private fun unzipForAndroidAboveR(password: String) : String {
        val context = view?.model?.applicationContext ?: throw IllegalStateException("No application context")
        val sharedPreferences = context.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)

        // Create a new folder that will hold all ECR backup and restore files
        val destinationFolder = File(context.getExternalFilesDir(null), Environment.tempRestoreFolderName)
        if (destinationFolder.exists()) {
            destinationFolder.deleteRecursively()
        }
        destinationFolder.mkdirs()
        val backupFileDirectoryPath = destinationFolder.absolutePath


        // Get stored URI
        val backupFileUriString = sharedPreferences.getString("backupFileUri", null)
            ?: throw IllegalStateException("backupFileUri is missing")

        val backupFileUri = Uri.parse(backupFileUriString)
        val tempZipFile = File(context.filesDir, Environment.tempRestoreFolderName + ".zip")

        context.contentResolver.openInputStream(backupFileUri)?.use { inputStream ->
            FileOutputStream(tempZipFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        } ?: throw IllegalStateException("Unable to open backup URI")

        // Extract ZIP to the backup directory using password
        ZipArchive.unzip(tempZipFile.path, backupFileDirectoryPath, password)

        // Clean up temp zip file
        tempZipFile.delete()

        // Backup may exist in: <destinationFolder>/<backupFolderName>/*.json
        // or directly in: <destinationFolder>/*.json
        val expectedChild = File(destinationFolder, environment.getBackupFolderName())
        if (expectedChild.exists() && expectedChild.isDirectory && hasJson(expectedChild)) {
            return expectedChild.absolutePath
        }

        if (hasJson(destinationFolder)) {
            return backupFileDirectoryPath
        }

        val subdirs = destinationFolder.listFiles()?.filter { it.isDirectory } ?: emptyList()
        if (subdirs.size == 1 && hasJson(subdirs[0])) {
            return subdirs[0].absolutePath
        }

        // With several subfolders, the first one containing JSON in listFiles order is used. If
        // none has JSON, the named subfolder path is returned even when it does not exist, and
        // prepareRestoreFiles then finds no files.
        subdirs.firstOrNull { hasJson(it) }?.let { return it.absolutePath }

        // Fallback default
        return expectedChild.absolutePath
    }

    /**
     * Unzips the copy written by createRestoreFile into the restore folder, deletes the archive,
     * and returns the backup folder name appended to the restore folder location with no separator
     * added.
     */
    private fun unzipForAndroidBelowOrEqualR(password: String): String {
        val restoreFolderLocation = environment.getRestoreFolderLocation()
        val backupFileFullPath = restoreFolderLocation + Environment.tempRestoreFolderName + restoreFileExstension
        val backupFile = File(backupFileFullPath)
        ZipArchive.unzip(backupFile.path, restoreFolderLocation, password)
        backupFile.delete()
        return restoreFolderLocation + environment.getBackupFolderName()
    }


    /**
     * Imports every file in the folder as one part of a collection. Sorting by name puts
     * products_0001.json before products_0002.json, so the collection is emptied once at part 1
     * and later parts add to it.
     */
    private fun processRestoredFiles(backupFolderPath: String) {
        // parsing all names of files in folder selected for restoring, sorted so the first part of each collection comes first
        val files = prepareRestoreFiles(backupFolderPath).sortedBy { it.name }

        for (file in files) {
            // The collection name is the text before the last underscore. A name with no
            // number part falls back to iteration 1.
            val nameAndIteration = listOf(file.name.substringBeforeLast("_"), file.name.substringAfterLast("_", ""))
            // products_0002.json gives collection products and iteration 2; order_items_0001.json
            // keeps everything before the last underscore, order_items, as the collection name.
            val collectionName = nameAndIteration.first()
            val iteration: Int = nameAndIteration.getOrNull(1)?.split(".")?.first()?.toIntOrNull() ?: 1
            val collection: MongoCollection<Document> = MongoDBManager.DB.getCollection(collectionName)
            val jsonItems: List<String> = parseLargeJsonFile(file.path)

            // Only part 1 clears the collection, so the parts of one collection must reach this
            // loop with part 1 first.
            if(iteration == 1) {
                //need to delete old records in database only for the first iteration of collection restore file
                collection.deleteMany(Document())
            }
            // The try wraps the whole loop, so the first document that fails to parse or insert
            // ends the import of this file, while the following files are still processed.
            try {
                jsonItems.forEach {
                    val document = Document.parse(it)
                    collection.insertOne(document)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // After all parts are imported, the audit log is emptied and then the restore folder
        // location is deleted.
        val collection = MongoDBManager.DB.getCollection("auditlog")
        collection.deleteMany(Document())
        deleteDirectory(File(environment.getRestoreFolderLocation()))
    }
    /**
     * Streams the top-level array with JsonReader and reads each element as a String, matching the
     * array-of-strings form written by saveToFile; the caller parses each string into a Document.
     */
    private fun parseLargeJsonFile(filePath: String): List<String> {
        val gson = Gson()
        val reader = JsonReader(FileReader(filePath))

        val objectsList = mutableListOf<String>()
        reader.use {
            it.beginArray()
            while (it.hasNext()) {
                val jsonObject = gson.fromJson<String>(it, String::class.java)
                objectsList.add(jsonObject)
            }
            it.endArray()
        }
        return objectsList
    }

    /**
     * Returns the direct entries of the folder, unfiltered and unsorted. A missing path or a plain
     * file gives an empty list, and the restore then only clears auditlog.
     */
    fun prepareRestoreFiles(zipFilePath: String): List<File> {
        val extractedFolder = File(zipFilePath)
        return if (extractedFolder.exists() && extractedFolder.isDirectory) {
            extractedFolder.listFiles()?.toList() ?: emptyList()
        } else {
            emptyList() // Return empty list if the folder doesn't exist
        }
    }
}
