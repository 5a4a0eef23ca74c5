/*
 * Immutable value holding a frame type, a realm number and string content, with data-class
 * equality and copy.
 */
package com.torratix.ecrmodel.config

data class SyncFrame(
    val frameType: Int,
    val realm: Int,
    val content: String
)
