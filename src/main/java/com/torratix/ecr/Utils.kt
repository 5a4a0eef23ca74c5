/*
 * Provides two helpers: converting density-independent pixels to pixels with the context's display
 * metrics, and building a search regex that ignores diacritics.
 */
package com.torratix.ecr

import android.content.Context
import android.util.TypedValue
import java.util.regex.Pattern

fun convertDipToPx(context: Context, dip: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dip,
        context.resources.displayMetrics
    )
}

// Builds a regex that matches the string with or without diacritics
fun String.searchWithDiacritics(): String {
    // Each c, z, d or s becomes a class of its letter variants, and any other character is quoted
    // so regex metacharacters match literally.
    return buildString(length * 2) {
        for (element in this@searchWithDiacritics) {
            when (element) {
                'c', 'C', 'č', 'Č', 'ć', 'Ć' -> append("[Cc\u010C\u010D\u0106\u0107]")
                'z', 'Z', 'ž', 'Ž' -> append("[Zz\u017D\u017E]")
                'd', 'D', 'đ', 'Đ' -> append("[Dd\u0110\u0111]")
                's', 'S', 'š', 'Š' -> append("[Ss\u0160\u0161]")
                else -> append(Pattern.quote(element.toString()))
            }
        }
    }
}
