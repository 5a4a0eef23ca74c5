/*
 * Callback run when a dialog closes, saying whether anything changed.
 */
package com.torratix.ecr.screenParkedReceipts

interface TableLocationsManagementDialogFragmentDelegate {
    fun dialogDidDismiss(hasChanges: Boolean)
}
