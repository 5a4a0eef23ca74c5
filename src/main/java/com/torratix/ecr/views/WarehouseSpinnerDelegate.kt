/*
 * Callback through which the warehouse spinner asks for a new warehouse to be created.
 */
package com.torratix.ecr.views

interface WarehouseSpinnerDelegate {
    fun didPressCreateWarehouse()
}
