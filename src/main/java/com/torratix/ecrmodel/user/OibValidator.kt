/*
 * Checks the format first, then compares the last digit with the one the loop computes from the
 * first ten digits.
 */
package com.torratix.ecrmodel.user

/**
 * Checks a Croatian personal identification number (OIB): eleven digits whose last digit is the
 * ISO 7064 MOD 11,10 check digit of the first ten.
 */
object OibValidator {
    private const val OIB_LENGTH = 11

    fun checkOIB(oib: String?): Boolean {
        if (oib == null || oib.length != OIB_LENGTH || !oib.all { it in '0'..'9' }) {
            return false
        }

        var a = 10
        for (i in 0 until OIB_LENGTH - 1) {
            a += oib[i] - '0'
            a %= 10
            if (a == 0) a = 10
            a = (a * 2) % 11
        }
        // a always stays within 1..10, so control is within 1..10, and a control of 10 maps to
        // digit 0.
        var control = 11 - a
        if (control == 10) control = 0

        return control == oib[OIB_LENGTH - 1] - '0'
    }
}
