/*
 * Contract for tables whose size code advances one step at a time.
 */
package com.torratix.ecr.screenParkedReceipts.tables

interface ResizableTable {
    var size: Int
    fun resizeOneStep()
}
