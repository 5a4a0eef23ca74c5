/*
 * Serves icon and icon-category data read from JSON files under path/icons for paged browsing and
 * search, and lists .svg files from the app's files folder. getIcons builds a single list with
 * root categories as folder rows at the front, appends icons parsed from icons.json when a filter
 * applies, then cuts out one page. Every JSON read goes through readFromFile, which returns empty
 * text for an absent or unreadable file; the parsers then return an empty list or null, and parse
 * exceptions are logged rather than thrown. Downloading is handed to IconsDownload only when the
 * device is online.
 */
package com.torratix.ecrmodel.entity.product

import android.content.Context
import android.util.Log
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.fileDownloadService.FileDownloader
import com.torratix.ecrmodel.fileDownloadService.IconsDownload
import org.json.JSONArray
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale

class IconProvider(
    val path: String,
    val iconChecksumUrl: String,
    val iconDownloadUrl: String
) {

    /**
     * The completion is invoked only on the offline branch with the error text; when online it is
     * not passed on, so the caller gets no callback from this method.
     */
    fun downloadIcons(context: Context, completion: ((String?) -> Unit)? = null) {
        if (FileDownloader.isOnline(context))
            IconsDownload().downloadIcons(context, iconChecksumUrl, iconDownloadUrl)
        else
            completion?.invoke(context.getString(R.string.error_device_offline))
    }

    /**
     * Pages are zero-based: page 2 with pageSize 10 gives indices 20 to 29, so 25 items return
     * items 20 to 24, and exactly 20 items return an empty page through subList(20, 20).
     */
    fun getIcons(page: Int, pageSize: Int, filter: Map<String, String?>): List<IconEntity> {
        val fromIndex = page * pageSize
        val toIndex = fromIndex + pageSize
        val iconList = mutableListOf<IconEntity>() // For icons

        val categories = getCategories()
        // With no readable categories the result is empty even if icons.json holds icons.
        if (categories.isNullOrEmpty()) return emptyList()

        categories.forEach {
            if (it.parentId == null)
                // Inserting at index 0 puts root categories in reverse file order.
                iconList.add(0, IconEntity(folder = it))
        }

        // Only an empty-string name falls through to the category branch; a missing key reads as
        // null, which differs from "" and so starts a name search.
        if (filter["name"] != "") {
            iconList.addAll(convertIcons())
            // A missing locale entry or name map is matched as empty text, so category rows (no
            // icon name here) drop out of a name search; a missing "name" filter key is matched as
            // the text "null".
            val filteredIcons = iconList.filter { it.name?.get(getLocaleCode()).orEmpty().lowercase(Locale.getDefault()).contains(filter["name"].toString().lowercase(Locale.getDefault())) }
            // A size equal to fromIndex passes this check and yields an empty sublist, so subList
            // never gets a start beyond the size.
            if (filteredIcons.size < fromIndex) {
                return emptyList() // returned empty list because the requested page is beyond the available data
            } else {
                return filteredIcons.subList(fromIndex, minOf(filteredIcons.size, toIndex))
            }
        } else {
            // A missing categoryId key is null here and takes this branch; getChildCategories then
            // returns null, so no child folders are added.
            if (filter["categoryId"] != "") {
                iconList.addAll(convertIcons())
                // iconList holds both the root folder rows and the icons; an item is kept when its
                // categoryId equals the filter value.
                val filteredCategories = iconList.filter { filter["categoryId"] == it.categoryId }.toMutableList()
                val childCategories = getChildCategories(filter["categoryId"])
                childCategories?.forEach {
                    // Child folders go to the front in reverse order, ahead of the matching items.
                    filteredCategories.add(0, IconEntity(folder = it))
                }
                if (filteredCategories.size < fromIndex) {
                    return emptyList() // returned empty list because the requested page is beyond the available data
                } else {
                    return filteredCategories.subList(fromIndex, minOf(filteredCategories.size, toIndex))
                }
            } else {
                // With both filters empty, only root folder rows are paged and no icons are
                // loaded.
                if (iconList.size < fromIndex) {
                    return emptyList() // returned empty list because the requested page is beyond the available data
                } else {
                    return iconList.subList(fromIndex, minOf(iconList.size, toIndex))
                }
            }
        }
    }

    /**
     * Scans icons.json linearly and returns the first entry whose id equals iconId. Fields are
     * read with getString, so an entry missing one of them throws; the exception is caught and
     * logged, the scan ends, and null is returned.
     */
    fun getIconEntity(iconId: String?): IconEntity?  {
        val iconIdJow = readFromFile(path + File.separator + ICONS_FILE_NAME + File.separator + ICONS_METADATA_FILE)

        if (iconIdJow.isNotEmpty()) {
            try {
                val iconsArray = JSONArray(iconIdJow)

                for (jsonObject in (0 until iconsArray.length()).map { iconsArray.optJSONObject(it) }) {
                    if (jsonObject.getString(FNId) == iconId) {
                        val name = jsonObject.optJSONObject(FNName)

                        // optString already yields empty text for a missing locale, so the
                        // fallback matters only when the name object itself is absent. The Serbian
                        // entry is stored under "sr" but read from the "sr-Latn" field.
                        val nameMap = mapOf(
                            FNEnLocale to (name?.optString(FNEnLocale) ?: ""),
                            FNCzLocale to (name?.optString(FNCzLocale) ?: ""),
                            FNHrLocale to (name?.optString(FNHrLocale) ?: ""),
                            FNSrLocale to (name?.optString(FNSrLatnLocale) ?: "")
                        )

                        return IconEntity(jsonObject.getString(FNId), nameMap, jsonObject.getString(FNPath),
                            jsonObject.getString(FNOriginalFileName), jsonObject.getString(FNCategoryId))
                    }
                }
            }
            catch (e: Exception) {
                Log.w(TAG, e.toString())
            }
        }
        return null
    }

    /**
     * Reads from the context's files folder rather than from path; with a null context the parent
     * is null and the folder resolves as the relative path "icons". Only direct children whose
     * name ends in lowercase ".svg" are returned.
     */
    fun fetchSvgFiles(context: Context?): List<File> {
        val iconsFolder = File(context?.filesDir, ICONS_FILE_NAME)

        val svgFiles = mutableListOf<File>()

        // Check if the folder exists
        if (iconsFolder.exists() && iconsFolder.isDirectory) {
            // Get the list of files in the folder
            val files = iconsFolder.listFiles()

            // Filter .svg files
            if (files != null) {
                for (file in files) {
                    if (file.isFile && file.name.endsWith(".svg")) {
                        svgFiles.add(file)
                    }
                }
            }
        }

        return svgFiles
    }

    private fun getCategories(): List<IconCategoryEntity> {
        val categoryJson = readFromFile(path + File.separator + ICONS_FILE_NAME + File.separator + CATEGORIES_FILE_JSON)
        if (categoryJson.isNotEmpty()) {
            try {
                val categoriesArray = JSONArray(categoryJson)
                val categoryList = mutableListOf<IconCategoryEntity>()

                for (jsonObject in (0 until categoriesArray.length()).map { categoriesArray.optJSONObject(it) }) {
                    val name = jsonObject.optJSONObject(FNName)

                    val nameMap = mapOf(
                        FNEnLocale to (name?.optString(FNEnLocale) ?: ""),
                        FNCzLocale to (name?.optString(FNCzLocale) ?: ""),
                        FNHrLocale to (name?.optString(FNHrLocale) ?: ""),
                        FNSrLocale to (name?.optString(FNSrLatnLocale) ?: "")
                    )

                    // isNull is true both for a missing key and for a JSON null, and either makes
                    // the category a root one.
                    val parentId = if (!jsonObject.isNull(FNParentId)) jsonObject.optString(FNParentId) else null

                    // Missing id or key become empty text rather than failing the whole parse.
                    val model = IconCategoryEntity(
                        jsonObject.optString(FNId),
                        jsonObject.optString(FNKey),
                        nameMap,
                        parentId
                    )
                    categoryList.add(model)
                }
                return categoryList
            } catch (e: Exception) {
                Log.w(TAG, e.toString())
            }
        }
        return emptyList()
    }

    private fun convertIcons(): List<IconEntity> {
        val iconsJson = readFromFile(path + File.separator + ICONS_FILE_NAME + File.separator + ICONS_METADATA_FILE)
        if (iconsJson.isNotEmpty()) {
            try {
                val iconsArray = JSONArray(iconsJson)
                val iconsList = mutableListOf<IconEntity>()

                for (jsonObject in (0 until iconsArray.length()).map { iconsArray.optJSONObject(it) }) {
                    val name = jsonObject.optJSONObject(FNName)

                    val nameMap = mapOf(
                        FNEnLocale to (name?.optString(FNEnLocale) ?: ""),
                        FNCzLocale to (name?.optString(FNCzLocale) ?: ""),
                        FNHrLocale to (name?.optString(FNHrLocale) ?: ""),
                        FNSrLocale to (name?.optString(FNSrLatnLocale) ?: "")
                    )

                    // Unlike getIconEntity, optString turns missing fields into empty text, so an
                    // incomplete entry is still listed.
                    iconsList.add(IconEntity(jsonObject.optString(FNId), nameMap, jsonObject.optString(FNPath),
                        jsonObject.optString(FNOriginalFileName), jsonObject.optString(FNCategoryId)))
                }
                return iconsList
            } catch (e: Exception) {
                Log.w(TAG, e.toString())
            }
        }
        return emptyList()
    }

    /**
     * Rereads and parses categories.json on every call.
     */
    private fun getChildCategories(parentId: String?): List<IconCategoryEntity>? {
        parentId?.let {
            val categoryList = getCategories()
            return categoryList.filter { it.parentId == parentId }
        }
        return null
    }

    /**
     * Lines are joined without separators, which keeps JSON intact because JSON strings cannot
     * hold raw line breaks.
     */
    private fun readFromFile(path: String): String {
        val file = File(path)

        if (file.exists()) {
            var fin: FileInputStream? = null
            try {
                // Open the file for reading
                fin = FileInputStream(file)

                // Read the file content
                val reader = BufferedReader(InputStreamReader(fin))
                val sb = java.lang.StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                // The finally block still closes the stream after this return.
                return sb.toString()
            } catch (notYetCreated: FileNotFoundException) {
                Log.w(TAG, "File not found: $notYetCreated")
            } catch (e: IOException) {
                Log.e(TAG, "Can not read file: $e")
            } finally {
                try {
                    fin?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return ""
    }

    companion object {
        const val TAG = "IconProvider"
        const val ICONS_SHARED_PREFERENCE = "Icons.SharedPreferences"
        const val ICONS_CHECKSUM = "IconsChecksum"
        const val ICONS_METADATA_FILE = "icons.json"
        const val CATEGORIES_FILE_JSON = "categories.json"
        const val FNName = "name"
        const val FNPath = "path"
        const val FNCategoryId = "categoryId"
        const val FNEnLocale = "en"
        const val FNCzLocale = "cz" //Czech
        const val FNHrLocale = "hr" //Croatian
        const val FNSrLocale = "sr"
        const val FNSrLatnLocale = "sr-Latn" //Serbian
        const val FNSrCyrlLocale = "sr-Cyrl"
        const val FNId = "id"
        const val FNKey = "key"
        const val FNParentId = "parentId"
        const val FNOriginalFileName = "originalFileName"
        const val ICONS_FILE_NAME = "icons"
        private const val CZECH_LOCALE_CODE = "cs"

        /**
         * Maps the device language "cs" to the "cz" key used in the name maps; any other language
         * code is returned unchanged, so one without an entry, such as "de", finds no name and is
         * searched as empty text.
         */
        fun getLocaleCode(): String {
            val language = Locale.getDefault().language
            return if (language == CZECH_LOCALE_CODE) FNCzLocale else language
        }
    }
}
