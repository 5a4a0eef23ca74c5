/*
 * Decodes a binary sync frame into its type, realm and UTF-8 text content.
 */
package com.torratix.ecrmodel.sync

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

data class Frame(val type: Int, val realm: Int, val content: String) {
    companion object {
        // Layout: type (4 bytes), realm (4 bytes), offset (4 bytes), then UTF-8 content
        fun parse(frame: ByteArray): Frame {
            val frameAsList = frame.asList()

            // The input must hold at least 12 bytes, or subList throws. Exactly 12 bytes gives
            // empty content.
            val typeBytes = frameAsList.subList(0, 4).toByteArray()
            val realmBytes = frameAsList.subList(4, 8).toByteArray()
            val offsetBytes = frameAsList.subList(8, 12).toByteArray()
            val contentBytes = frameAsList.subList(12, frameAsList.size).toByteArray()

            // ByteBuffer reads big-endian by default, so the bytes 00 00 00 05 give type 5.
            val type = ByteBuffer.wrap(typeBytes).getInt(0)
            val realm = ByteBuffer.wrap(realmBytes).getInt(0)
            val content = String(contentBytes, StandardCharsets.UTF_8)

            return Frame(type, realm, content)
        }
    }
}
