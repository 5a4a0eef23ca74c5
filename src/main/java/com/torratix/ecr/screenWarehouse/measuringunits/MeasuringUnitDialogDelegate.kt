/*
 * Callback through which a measuring-unit dialog reports an optional error and a snack message.
 */
package com.torratix.ecr.screenWarehouse.measuringunits

interface MeasuringUnitDialogDelegate {
    fun onUnitDialogComplete(error: Error?, snackMessage: String)
}
