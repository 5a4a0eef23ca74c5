/*
 * Holds shared one-character string constants for the dash and plus signs.
 */
package com.torratix.ecrmodel.utils

class StringConstants {
    companion object {
        const val DASH = "-"
        const val ADD = "+"
    }
}
