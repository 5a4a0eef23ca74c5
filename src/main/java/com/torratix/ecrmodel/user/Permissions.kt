/*
 * Defines permission keys as string constants whose values equal their own names. Roles store
 * these strings and check them by exact string match. Each key pairs an action, such as view,
 * read, write or discover, with an area such as receipts, printers, VATs or currencies.
 */
package com.torratix.ecrmodel.user

/**
 * Each const is inlined where it is used, so changing a value changes what a stored role list must
 * contain to match. RoleManager refers to the keys through these constants, so both sides change
 * together.
 */
object Permissions {
    const val VIEW_CASH_REGISTER: String = "VIEW_CASH_REGISTER"
    const val VIEW_STATISTICS: String = "VIEW_STATISTICS"
    const val VIEW_SETTINGS: String = "VIEW_SETTINGS"
    const val VIEW_WAREHOUSE: String = "VIEW_WAREHOUSE"
    const val WRITE_WAREHOUSE: String = "WRITE_WAREHOUSE"

    const val READ_USER: String = "READ_USER"
    const val WRITE_USER: String = "WRITE_USER"

    const val WRITE_RECEIPT: String = "WRITE_RECEIPT"
    const val READ_RECEIPT: String = "READ_RECEIPT"

    const val READ_PAYMENT_METHOD: String = "READ_PAYMENT_METHOD"
    const val WRITE_PAYMENT_METHOD: String = "WRITE_PAYMENT_METHOD"

    const val READ_ESTABLISHMENT: String = "READ_ESTABLISHMENT"
    const val WRITE_ESTABLISHMENT: String = "WRITE_ESTABLISHMENT"

    const val WRITE_PRINTERS: String = "WRITE_PRINTERS"
    const val DISCOVER_PRINTERS: String = "DISCOVER_PRINTERS"
    const val READ_PRINTERS: String = "READ_PRINTERS"

    const val READ_FISCALIZATION: String = "READ_FISCALIZATION"
    const val WRITE_FISCALIZATION: String = "WRITE_FISCALIZATION"

    const val READ_REPORTS: String = "READ_REPORTS"

    const val READ_VATS: String = "READ_VATS"
    const val WRITE_VATS: String = "WRITE_VATS"

    const val WRITE_RECEIPT_RETURN_GOODS: String = "WRITE_RECEIPT_RETURN_GOODS"

    const val CHANGE_RECEIPT_NUMBER_PERIOD: String = "CHANGE_RECEIPT_NUMBER_PERIOD"

    const val READ_PARTNERS: String = "READ_PARTNERS"
    const val WRITE_PARTNERS: String = "WRITE_PARTNERS"

    const val READ_CURRENCIES: String = "READ_CURRENCIES"
    const val WRITE_CURRENCIES: String = "WRITE_CURRENCIES"

    const val WRITE_TABLES: String = "WRITE_TABLES"
}
