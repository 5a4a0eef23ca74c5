/*
 * Declares a queue contract addressed by numeric offsets, where get may throw either
 * FileOffsetQueue's or ServerOffsetQueue's empty-queue exception.
 */
package com.torratix.ecrmodel.sync.filequeue

import java.io.IOException

interface OffsetQueue {

    @Throws(IOException::class)
    fun put(payload: String, offset: Long)

    @Throws(FileOffsetQueue.QueueEmptyException::class, ServerOffsetQueue.QueueEmptyException::class)
    fun get(offset: Long): QueueItem

    /**
     * Unlike Queue.commit, this takes the payload and offset rather than an item id.
     */
    @Throws(IOException::class)
    fun commit(payload: String, offset: Long)

    fun discard(itemId: String)

    fun poll()

    fun isEmpty(): Boolean

    fun count(): Int

    fun deleteByOffset(offset: Long)
}
