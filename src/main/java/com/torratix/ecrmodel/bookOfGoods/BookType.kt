/*
 * Declares eight fixed constants that classify entries recorded in the book of goods.
 */
package com.torratix.ecrmodel.bookOfGoods

enum class BookType {
    INCOMING_RECEIPT,
    RETURN_INCOMING_RECEIPT,
    WRITE_OFF_GOODS,
    TRANSFORMATION,
    INVENTORY,
    DAILY_SUM,
    DISCOUNTS,
    PRICE_CHANGE
}
