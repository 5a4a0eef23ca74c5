package com.torratix.ecr.cro.fiscalization

/**
 * Thrown when the receipt lines needed for the tax groups cannot be read.
 */
class ReceiptLinesReadError(message: String? = null) : Exception(message)
