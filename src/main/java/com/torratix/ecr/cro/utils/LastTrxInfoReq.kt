/*
 * Carries a single sender app ID string as an immutable value with data-class equality.
 */
package com.torratix.ecr.cro.utils

data class LastTrxInfoReq(val senderAppID: String)
