/*
 * Holds a login result's type and token, both possibly null.
 */
package com.torratix.ecr.cro.api

data class ResultLoginAuth(val type: String?, val token: String?)
