package com.torratix.ecrmodel.sync.filequeue

/**
 * Represents an item retrieved from the queue.
 * 
 * This data class encapsulates a queue item with its payload data,
 * unique identifier, and processing sequence offset.
 *
 * @property id The unique identifier of the queue item
 * @property payload The item's data content as a byte array
 * @property offset The sequence offset of this item
 */
data class QueueItem(val id: String, val payload: ByteArray, val offset: Long)
