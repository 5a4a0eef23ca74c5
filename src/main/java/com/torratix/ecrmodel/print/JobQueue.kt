/*
 * Holds pending ESC/POS jobs in one FIFO queue per printer id, plus a running total in size. add,
 * remove and removeQueue keep that total in step under the instance lock. Jobs whose printer has
 * no id are ignored.
 */
package com.torratix.ecrmodel.print

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import java.util.concurrent.ConcurrentLinkedQueue

class JobQueue {
    @Volatile
    private var jobs : HashMap<EntityId, ConcurrentLinkedQueue<ESCPosPrintJob>> = HashMap()

    /**
     * With a limit of 1, the first failure reported for a printer's head job discards that
     * printer's whole queue.
     */
    private val maxSendingAttempts: Int = 1

    var size : Int = 0
        private set

    @Synchronized
    fun add(job: ESCPosPrintJob) {
        job.printerEntity._id?.let { id ->
            if (jobs[id]?.isEmpty()!= false)
                createNewQueue(id)
            jobs[id]?.add(job)?.let {
                if ( it )
                    size++
            }
        }
    }

    /**
     * Returns at most one job per printer, the head of each queue, and leaves every queue
     * unchanged; it takes no lock.
     */
    fun peek(): List<ESCPosPrintJob> {
        val topJobs : MutableList<ESCPosPrintJob>  = mutableListOf()
        for (queue in jobs)
            queue.value.peek()?.let {
                topJobs.add(it)
            }

        return topJobs
    }

    @Synchronized
    fun remove(job: ESCPosPrintJob) {
        job.printerEntity._id?.let { id ->
            jobs[id]?.remove(job)?.let {
                if ( it )
                    size--
            }
        }
    }

    @Synchronized
    fun increaseSendingAttempt(job: ESCPosPrintJob) {
        // The attempt is counted on the head of the printer's queue, not on the passed job. For
        // example, a queue of 3 jobs with size 3 reaching the limit drops all 3 and leaves size at
        // 0.
        job.printerEntity._id?.let { id ->
            jobs[id]?.peek()?.let{ firstJob ->
                firstJob.sendingAttempts++
                if (firstJob.sendingAttempts == maxSendingAttempts)
                    removeQueue(firstJob)
            }
        }
    }

    @Synchronized
    private fun removeQueue(job: ESCPosPrintJob) {
        job.printerEntity._id?.let { id ->
            size -= jobs[id]?.size ?: 0
            jobs.remove(id)
        }
    }

    private fun createNewQueue(id: EntityId) {
        jobs[id] = ConcurrentLinkedQueue()
    }

    fun isEmpty(): Boolean {
        return size == 0
    }
}
