/*
 * Subclass of ECRError for sync failures that passes an optional message through.
 */
package com.torratix.ecrmodel.sync

import com.torratix.ecrmodel.ECRError

@ExperimentalUnsignedTypes
class SyncServiceError(message: String? = null): ECRError(message) {
}
