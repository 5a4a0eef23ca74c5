/*
 * Holds shared text constants: a plus sign, an en dash and the empty string.
 */
package com.torratix.ecr

class StringConstants {
    companion object {
        const val ADD = "+"
        const val DASH = "\u2013"
        const val EMPTY = ""
    }
}
