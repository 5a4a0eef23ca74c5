/*
 * Turns an extended-JSON update object into a BSON Document and replays it into local storage for
 * one record. updateData hands off to updateMongoDBLocally, which builds the Document with
 * convertJSONObjectToDocument, rebuilds top-level map values as LinkedHashMaps with
 * convertMapToLinkedMap, calls storageService.replayData and then asks messengerService for the
 * same document. The converters share one set of rules: $binary, $date and $numberDecimal wrappers
 * become Binary, BsonDateTime and Decimal128, doubles and floats become Decimal128, and strings
 * that Base64-decode to exactly 16 bytes become Binary. Nothing is kept between calls apart from
 * the model.
 */
package com.torratix.ecrmodel.utils

import android.util.Base64
import android.util.Log
import com.torratix.ecrmodel.Model
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.bson.BsonBinary
import org.bson.BsonDateTime
import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128
import org.json.JSONArray
import org.json.JSONObject

class DataUpdater(
    private val model: Model
) {

   fun updateData(collectionName: String, dataObject: JSONObject, hexId: String) {
       updateMongoDBLocally(dataObject, collectionName, hexId)
    }



    /**
     * Errors while converting keys or values are not caught here, so they reach the caller; only
     * the storage step below is wrapped in try/catch.
     */
    private fun updateMongoDBLocally(dataObject: JSONObject, collection: String, hexId: String) {
        val document = convertJSONObjectToDocument(dataObject)

        for ((key, value) in document) {
            // Nested objects arrive here as Documents, which are Maps, so they are rebuilt as
            // LinkedHashMaps; only values of existing keys are overwritten, so the loop is not
            // disturbed.
            if (value is Map<*, *>) {
                val innerMap = value as? Map<String?, Any?> ?: continue
                val linkedInnerMap = convertMapToLinkedMap(innerMap)
                document[key] = linkedInnerMap // Replace with LinkedHashMap
            }
        }


        // Check if document is empty
        if (document.isEmpty() == false) {
            try {
                // Update MongoDB
                val replayData = if (collection.equals("configitems", ignoreCase = true) == true) {
                    model.storageService.replayData(collection, hexId, document)
                } else {
                    // Each two hex characters become one byte, e.g. "0a1f" gives [0x0a, 0x1f]; an
                    // odd length leaves a one-character last chunk, and a non-hex character throws
                    // NumberFormatException, which the catch below logs.
                    val idBytes = hexId.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

                    model.storageService.replayData(collection, BsonBinary(idBytes), document)
                }


                Log.d("UPDATE RESULT", "Update Result - Success: $replayData")
                // Reached only if replayData returned without throwing.
                model.messengerService.requestDocument(collection,hexId)
            } catch (e: Exception) {
                Log.e("DataUpdater", "Error updating MongoDB: ${e.message}")
            }
        } else {
            Log.d("DataUpdater", "No update required")
        }

    }



    private fun convertJSONObjectToDocument(jsonObject: JSONObject): Document {
        val document = Document()

        jsonObject.keys().forEach { key ->
            var value = jsonObject.get(key)

            // Matches JSONObject.NULL and also a literal "null" string, so both leave the key out
            // of the Document.
            if(value.toString()=="null") return@forEach // skip the null fields

            when (value) {
                is JSONObject -> {
                    if (value.has("\$binary")) {
                        val binaryObject = value.getJSONObject("\$binary")
                        val base64 = binaryObject.getString("base64")
                        // subType is read as hex, e.g. "04" gives 4; when absent it defaults to 0.
                        val subTypeHex = binaryObject.optString("subType", "00")
                        val subType = subTypeHex.toInt(16).toByte()

                        val binaryBytes = Base64.decode(base64, Base64.NO_WRAP)
                        value = Binary(subType, binaryBytes)
                    } else if (value.has("\$date")) {

                        val rawDate = value.get("\$date")

                        // Accepts epoch numbers, ISO strings or {"$numberLong": ...}; anything
                        // else throws.
                        val epochMillis = parseMongoDateToMillisLegacy(rawDate)
                        value = BsonDateTime(epochMillis)

                    } else if (value.has("\$numberDecimal")){
                        val stringValue = value.getString("\$numberDecimal")
                        // Non-numeric text throws NumberFormatException here.
                        val decimal = stringValue.toBigDecimal() // Convert to BigDecimal
                        value = Decimal128(decimal) // Create Decimal128
                    }

                    else {
                        value = convertJSONObjectToDocument(value) // Nested JSONObject
                    }
                }
                is JSONArray -> {
                    value = convertJSONArrayToList(value) // Handle JSONArray
                }
                is String -> {
                    // Any string that decodes to exactly 16 bytes, such as a 24-character padded
                    // Base64 string, is stored as Binary with the default subtype instead of text.
                    if (isBase64Encoded(value)) {
                        value = Binary(Base64.decode(value, Base64.DEFAULT))
                    }
                }
                is Double, is Float -> {
                    // Going through toString keeps the printed digits, so 0.1 becomes Decimal128
                    // 0.1 rather than the longer exact binary value of the double.
                    value = Decimal128(value.toString().toBigDecimal()) // Convert Double and Float to Decimal128
                }

            }

            document[key] = value
        }

        return document
    }


    private fun parseMongoDateToMillisLegacy(rawDate: Any): Long {

        return when (val d = rawDate) {
            is Number -> d.toLong()

            is String -> {
                // Only the exact millisecond form with a literal Z parses; strings without
                // milliseconds or with another offset make parse throw ParseException.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                (sdf.parse(d) ?: throw IllegalArgumentException("Cannot parse ISO \$date string: $d")).time
            }

            is JSONObject -> {
                // {"$numberLong":"..."}
                if (d.has("\$numberLong")) {
                    // The number is carried as a string, so non-digit text throws
                    // NumberFormatException.
                    d.getString("\$numberLong").toLong()
                } else {
                    throw IllegalArgumentException("Unsupported \$date object: $d")
                }
            }
            else -> {
                throw IllegalArgumentException("Unsupported \$date type: ${d.javaClass.name} value=$d")
            }
        }
    }


    // Extension function to convert JSONObject to Map
    fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
        when (val value = get(key)) {
            is JSONArray -> value.let { convertJSONArrayToList(it) }
            is JSONObject -> value.let { it.toMap() }
            JSONObject.NULL -> null
            else -> value
        }
    }

    // Function to convert Map to LinkedHashMap with value conversion
    private fun convertMapToLinkedMap(innerMap: Map<*, *>): LinkedHashMap<String, Any?> {
        val linkedInnerMap = LinkedHashMap<String, Any?>()

        // Keys that are not Strings are dropped from the result.
        for ((innerKey, innerValue) in innerMap) {
            if (innerKey !is String) continue

            var processedInnerValue = innerValue

            // Process Base64 strings for binary data (16 bytes)
            if (innerValue is String && isBase64Encoded(innerValue)) {
                val decodedBytes = Base64.decode(innerValue, Base64.DEFAULT)
                // The 16-byte check repeats the one in isBase64Encoded, so any string that passes
                // becomes Binary with the default subtype.
                if (decodedBytes.size == 16) {
                    processedInnerValue = Binary(decodedBytes)
                }
            }
            // Process MongoDB extended JSON format in JSONObject
            else if (innerValue is JSONObject) {
                if (innerValue.has("\$binary")) {
                    val binaryObject = innerValue.getJSONObject("\$binary")
                    val base64 = binaryObject.getString("base64")
                    val subTypeHex = binaryObject.optString("subType", "00")
                    val subType = subTypeHex.toInt(16).toByte()

                    val binaryBytes = Base64.decode(base64, Base64.NO_WRAP)
                    processedInnerValue = Binary(subType, binaryBytes)
                } else if (innerValue.has("\$date")) {
                    val rawDate = innerValue.get("\$date")
                    val epochMillis = parseMongoDateToMillisLegacy(rawDate)
                    // Convert extended JSON to DateTime using BsonDateTime (as in convertJSONObjectToDocument)
                    processedInnerValue = BsonDateTime(epochMillis)

                }
                else if (innerValue.has("\$numberDecimal")){
                    val stringValue = innerValue.getString("\$numberDecimal")
                    val decimal = stringValue.toBigDecimal()
                    processedInnerValue = Decimal128(decimal)
                }

                else {
                    // If not a binary or date type, convert recursively
                    processedInnerValue = convertJSONObjectToDocument(innerValue)
                }
            } else if (innerValue is JSONArray) {
                // Arrays go through convertJSONArrayToList, so their primitive elements are not
                // converted further.
                processedInnerValue = convertJSONArrayToList(innerValue)
            }  else if (innerValue is Double || innerValue is Float) {
               //  Convert Double and Float to Decimal128
               processedInnerValue = Decimal128(innerValue.toString().toBigDecimal())
           }
            // other numbers are kept as they are
            else if(innerValue is Number){
                // Integers and longs pass through unchanged; only Double and Float are turned into
                // Decimal128 above.
                processedInnerValue = innerValue
            }

            linkedInnerMap[innerKey] = processedInnerValue
        }

        return linkedInnerMap
    }

    // Function to convert JSONArray to a simple list of values
    private fun convertJSONArrayToList(jsonArray: JSONArray): List<Any?> {
        // Primitive elements are kept as they are, so doubles inside arrays stay doubles, strings
        // are not Base64-checked and JSONObject.NULL is not removed.
        return (0 until jsonArray.length()).map { index ->
            when (val value = jsonArray[index]) {
                is JSONObject -> convertJSONObjectToDocument(value) // Convert JSONObject to Document
                is JSONArray -> convertJSONArrayToList(value) // Recursively handle nested JSONArray
                else -> value // Primitive types
            }
        }
    }

    private fun isBase64Encoded(value: String): Boolean {
        // Returns true only when decoding succeeds and yields exactly 16 bytes; malformed input
        // makes decode throw IllegalArgumentException, which is reported as false.
        return try {
            val decodedBytes = Base64.decode(value, Base64.DEFAULT)
            decodedBytes.size == 16
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
