package com.torratix.ecr.cro

class Const {
    /**
     * List of supported currencies with details
     */
    enum class Currencies(val code: String, val symbol: String) {
        /**
         * The code is the ISO currency code. The symbol is what the receipt shows.
         */
        EURO("EUR", "€"),
        HRK("HRK", "kn")
    }
}
