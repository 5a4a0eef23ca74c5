package com.torratix.ecr.listeners

import com.torratix.ecr.screenCashRegister.model.Line

/**
 * Provides the interface to add a volatile line from a scan.
 */
interface ProductPickerListener {
    /**
     * Called with the line built from a scan.
     */
    fun onAddVolatileLineOnScan(line: Line)
}
