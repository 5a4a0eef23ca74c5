package com.torratix.ecrmodel.sync.filequeue

import java.io.IOException

/**
 * Base interface for queue operations providing reliable data storage.
 * 
 * This interface defines the core operations for queues that store items persistently
 * and provide atomic commit/discard functionality for reliable processing.
 */
interface Queue {
    /**
     * Adds an item to the queue with associated identifying information.
     * @param payload The main data content to store
     * @param identifyingInfo Additional information to identify the item 
     */
    @Throws(IOException::class)
    fun put(payload: String, identifyingInfo: String)
    
    /**
     * Retrieves the next item from the queue for processing.
     * The item remains in the queue until explicitly committed or discarded.
     * @return QueueItem containing the item's ID, content, and offset
     */
    @Throws(FileQueueV2.IsBusyException::class, FileQueueV2.QueueEmptyException::class)
    fun get(): QueueItem
    
    /**
     * Permanently removes an item from the queue after successful processing.
     * @param itemId The ID of the item to commit (typically filename)
     */
    fun commit(itemId: String)
    
    /**
     * Discards an item from the queue without processing (releases resources).
     * @param itemId The ID of the item to discard
     */
    fun discard(itemId: String)
}
