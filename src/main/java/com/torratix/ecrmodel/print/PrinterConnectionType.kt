/*
 * Printer connection kinds with fixed integer ids; valueOf(Int) looks an id up in a map filled
 * once from values(), and returns null for an unmatched id such as 5.
 */
package com.torratix.ecrmodel.print

enum class PrinterConnectionType(private val id: Int) {
    UNTYPED(0),
    BLUETOOTH(1),
    USB(2),
    NETWORK(3),
    INTEGRATED(4);

    fun getId(): Int { return id }

    companion object {
        private val map = mutableMapOf<Int, PrinterConnectionType>()

        init {
            values().forEach { map[it.id] = it }
        }

        fun valueOf(type: Int): PrinterConnectionType? {
            return map[type]
        }
    }
}
