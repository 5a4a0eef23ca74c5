/*
 * Turns an X.500 principal into a map from upper-cased attribute type to unescaped value. It reads
 * the RFC 2253 name one character at a time. While doing so it tracks whether a key or a value is
 * being built, whether the previous character was a backslash, and whether it is inside quotes. An
 * unquoted comma or plus ends an attribute, and the local trimAndStoreAttribute saves it and
 * resets the buffers. Empty keys or values are dropped.
 */
package com.torratix.ecr.cro.fiscalization

import java.util.LinkedHashMap
import java.util.Locale

import javax.security.auth.x500.X500Principal

object X500PrincipalAttributeParser {
    // X500Principal.getName() returns escaped sequences in the RFC2253 format
    fun parseX500PrincipalToAttributeMap(principal: X500Principal): Map<String, String> {
        val name = principal.getName(X500Principal.RFC2253)
        // LinkedHashMap keeps the attributes in the order they appear in the name.
        val result: MutableMap<String, String> = LinkedHashMap()

        var currentKey = StringBuilder()
        var currentValue = StringBuilder()
        var isParsingKey = true
        var escaped = false
        var inQuotes = false

        fun trimAndStoreAttribute() {
            val key = currentKey.toString().trim().uppercase(Locale.ROOT)
            val value = unescapeRfc2253(currentValue.toString().trim())
            // Only the first value per key is kept, e.g. for CN=a,CN=b the map holds CN to a.
            if (key.isNotEmpty() && value.isNotEmpty() && !result.containsKey(key))
                result[key] = value

            currentKey = StringBuilder()
            currentValue = StringBuilder()
            isParsingKey = true
        }

        for (i in name.indices) {
            val c = name[i]

            // An escaped character is appended literally and the backslash is dropped, so CN=a\,b
            // yields the value a,b instead of splitting.
            if (escaped) {
                if (isParsingKey)
                    currentKey.append(c)
                else
                    currentValue.append(c)
                escaped = false
            } else {
                when (c) {
                    '\\' -> escaped = true
                    '"' -> {
                        // Toggle quote state so we don't split on commas inside quotes
                        inQuotes = !inQuotes
                        if (isParsingKey) currentKey.append(c)
                        else currentValue.append(c)
                    }
                    '=' -> if (!inQuotes && isParsingKey) {
                        isParsingKey = false
                    } else {
                        if (isParsingKey) currentKey.append(c)
                        else currentValue.append(c)
                    }
                    ',', '+' -> if (!inQuotes) {
                        trimAndStoreAttribute()
                    } else {
                        if (isParsingKey) currentKey.append(c)
                        else currentValue.append(c)
                    }
                    else -> if (isParsingKey) currentKey.append(c)
                    else currentValue.append(c)
                }
            }
        }

        // Stores the last attribute, which has no trailing separator.
        trimAndStoreAttribute()
        return result
    }

    // Unescape RFC2253 escaped characters
    private fun unescapeRfc2253(escapedValue: String): String {
        val result = StringBuilder()
        var i = 0

        while (i < escapedValue.length) {
            val c = escapedValue[i]
            when (c) {
                '"' -> {} // Skip quotes
                '\\' -> if (i + 1 < escapedValue.length) {
                    result.append(escapedValue[i + 1])
                    i++
                } else {
                    result.append(c)
                }
                else -> result.append(c)
            }
            i++
        }

        return result.toString().trim()
    }
}
