package com.torratix.ecrmodel.entity.journalentry

enum class JournalEntryType(val value: Int) {
    /** commodity sold in the context of a sales transaction processed by the POS device */
    ITEM(1),

    /** discount or surcharge (negative or a positive percentage adjustment) */
    DISCOUNT(2),

    /** one of the standard VAT rates (positive or negative value)  */
    VAT(3),

    /** payment type (e.g. cash, card, etc) */
    PAYMENT(4),

    /** rounding we do in the context of processing Payment e.g. Math.round(1.11) */
    ROUNDING(5),

    /** payment rounding */
    PAYMENT_ROUNDING(6),

    /** Tips */
    TIP(7);

    companion object {
        private val map = JournalEntryType.values().associateBy(JournalEntryType::value)
        /**
         * Returns null for an unknown code instead of throwing like the generated valueOf(String).
         */
        fun valueOf(type: Int) = map[type]
    }
}
