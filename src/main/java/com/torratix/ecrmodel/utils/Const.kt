/*
 * Pairs each supported currency's code with the symbol shown for it.
 */
package com.torratix.ecrmodel.utils

class Const {

    enum class Currencies(val code: String, val symbol: String) {
        EURO("EUR", "€"),
        HRK("HRK", "kn")
    }
}
