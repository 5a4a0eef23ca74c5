package com.torratix.ecrmodel.utils

import org.json.JSONObject

class JsonConverter {

    /**
     * Replaces each {"$x": v} wrapper by its bare value v and recurses into other objects;
     * non-object values, arrays included, are copied unchanged.
     */
    fun extractValuesAndCreateNewJson(jsonString: String):JSONObject {
        val jsonObject = JSONObject(jsonString) // The input JSON object
        val newJsonObject = JSONObject() // The new JSON object to store the extracted values

        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.get(key)

            if (value is JSONObject) {
                val extractedValue = extractPrefixedValue(value)
                if (extractedValue != null) {
                    newJsonObject.put(key, extractedValue)
                } else {
                    // no prefixed value was found directly, recursively process this nested object
                    // This creates a nested JSON object in the same structure in the result
                    val nestedResult = extractValuesAndCreateNewJson(value.toString())
                    newJsonObject.put(key, nestedResult)
                }
            } else {
                // If the value is not a JSONObject, just copy it over
                newJsonObject.put(key, value)
            }

        }
        return newJsonObject
    }

    /**
     * Returns the value of the first key starting with "$", or null when there is none; the order
     * of keys is not guaranteed.
     */
    fun extractPrefixedValue(jsonObject: JSONObject): Any? {
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.startsWith("$")) {
                return jsonObject.get(key); }
        }
        return null
    }

}
