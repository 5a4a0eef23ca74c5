/*
 * Error handler that does nothing with any error, including null.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import com.torratix.ecrmodel.ECRError

internal val PrepareReceiptErrorHandler: (ECRError?) -> Unit = { }
