/*
 * Builds binary sync request payloads: a 4-byte frame type, then a 4-byte realm, both big-endian
 * by ByteBuffer default; barrier requests also append the barrier string's bytes in the platform
 * default charset.
 */
package com.torratix.ecrmodel.sync

import java.nio.ByteBuffer
import okio.ByteString.Companion.toByteString

object RequestsBuilder {

    const val TYPE_FULL_FRAME = 1
    const val TYPE_BARRIER_FRAME = 2

    fun buildBarrierFrameRequestBytes(realm: Int, barrier: String): ByteArray {

        val barrierBytes = barrier.toByteArray()
        val payloadBuffer = ByteBuffer.allocate(8 + barrierBytes.size)

        payloadBuffer.putInt(TYPE_BARRIER_FRAME)
        payloadBuffer.putInt(realm)
        payloadBuffer.put(barrierBytes)
        payloadBuffer.flip()
        return payloadBuffer.toByteString().toByteArray()
    }

    fun buildFullFrameRequestBytes(realm: Int): ByteArray {

        val payloadBuffer = ByteBuffer.allocate(8)

        payloadBuffer.putInt(TYPE_FULL_FRAME)
        payloadBuffer.putInt(realm)
        // The flip limits the copy to the written bytes, so realm 3 gives exactly 00 00 00 01 00
        // 00 00 03.
        payloadBuffer.flip()
        return payloadBuffer.toByteString().toByteArray()
    }
}
