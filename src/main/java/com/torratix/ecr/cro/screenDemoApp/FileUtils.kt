/*
 * Seeds the local database with demo data shipped in the app's assets. The bundled zip is copied
 * into the cache directory, extracted there with a password, and the copy is deleted. Every file
 * in the extracted EcrBackup folder is then read as a JSON array of strings. Each string is parsed
 * into a BSON document and inserted into the collection named by the file's prefix.
 */
package com.torratix.ecr.cro.screenDemoApp

import android.content.Context
import android.util.Log

import com.torratix.ecr.screenSettings.backup.BackupPresenterImpl
import com.torratix.ecrmodel.storage.MongoDBManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import ir.mahdi.mzip.zip.ZipArchive

import java.io.File
import java.io.FileOutputStream

import org.bson.Document

class FileUtils {

    companion object {

        const val TAG = "FileUtils"

        fun setupDemoData(context: Context) {
            val inputStream = context.assets.open("demo_backup.zip")
            try {
                val file = File(context.cacheDir, "cacheFileAppeal.srl")
                // The asset stream is copied to a real file in 4 KB chunks because
                // ZipArchive.unzip takes file paths, not streams.
                FileOutputStream(file).use { outputStream ->
                    val buffer = ByteArray(4 * 1024) // or other buffer size
                    var read: Int
                    while (inputStream.read(buffer).also { read = it } != -1) {
                        outputStream.write(buffer, 0, read)
                    }
                    outputStream.flush()
                }
                val unzipAt = context.cacheDir.path
                ZipArchive.unzip(file.path, unzipAt, "Qwertzuio0")
                file.delete()
                context.cacheDir.listFiles()?.toList()?.forEach { subFolder ->
                    Log.e("Application", "${subFolder.name}")
                    if (subFolder.name == "EcrBackup") {
                        subFolder.listFiles()?.forEach { listFile ->
                            Log.e(TAG, "${listFile.name}")
                            // File names look like "<collection>_<option>.<ext>"; option 1 clears the collection first
                            val collection = listFile.name.split("_").first()
                            // For example, "items_1.json" gives collection "items" and option 1. A
                            // name without an underscore or a numeric option throws, which ends
                            // the whole import through the outer catch.
                            val option = listFile.name.split("_")[1].split(".").first().toInt()
                            val ecrCollection = MongoDBManager.getDB().getCollection(collection)
                            val jsonString = listFile.bufferedReader().use { reader ->
                                reader.buffered(BackupPresenterImpl.BUFFER_SIZE).readText()
                            }
                            val listType = object : TypeToken<List<String>>() {}.type
                            val jsonList: List<String> = Gson().fromJson<List<String>>(jsonString, listType)
                            if (option == 1) {
                                ecrCollection.deleteMany(Document())
                            }
                            // An insert failure stops the remaining items of this file only; later
                            // files are still imported.
                            try {
                                jsonList.forEach { itemJson ->
                                    ecrCollection.insertOne(Document.parse(itemJson))
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Copy, unzip, read and parse errors are only logged and never rethrown, so
                // callers cannot tell that seeding failed.
                Log.d(TAG, "$e")
            } finally {
                // Closed here because this stream is opened outside any use block.
                inputStream.close()
            }
        }
    }
}
