/*
 * Strips diacritics from text and never returns null.
 */
package com.torratix.ecr.cro.printing

import java.text.Normalizer
import java.util.HashMap

object PrintoutUtils {
    fun stripAccents(input: String?): String {
        return if (input == null) {
            ""
        } else {
            // Split characters to letters and diacritical symbols
            val regex = "\\p{InCombiningDiacriticalMarks}+".toRegex()
            // NFD splits a letter such as 'č' into 'c' plus a combining caron, which the regex
            // then deletes.
            var str = Normalizer.normalize(input, Normalizer.Form.NFD)
            // Remove found diacritical symbols
            str = regex.replace(str, "")
            // Map exceptions
            val exceptions = HashMap<Char, Char>()
            // 'đ' and 'Đ' have no decomposition, so they are mapped by hand.
            exceptions['đ'] = 'd'
            exceptions['Đ'] = 'D'

            var result = ""
            for (char in str.toCharArray()) {
                result += exceptions.get(char) ?: char
            }
            result
        }
    }
}
