/*
 * Handles the print service's reply to each dispatched job against the shared JobQueue.
 * RESULT_SUCCESS removes the job and signals PrintServiceBinder.lock to wake the dispatcher; any
 * other code counts a failed attempt for the job's printer.
 */
package com.torratix.ecrmodel.print

import android.os.Handler
import android.os.Message
import android.util.Log
import com.torratix.ecrmodel.print.EcrPrintService.SuccessCodes
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import kotlin.concurrent.withLock

class PrintJobResultHandler(private val jobs: JobQueue) : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val bundle = msg.data
        val finishedJob = bundle?.getSerializable("com.torratix.ecr.EcrPrintService.EXTRA_PRINT_JOB") as ESCPosPrintJob?

        if (msg.what == SuccessCodes.RESULT_SUCCESS.id) {
            finishedJob?.let { completedJob ->
                jobs.remove(completedJob)

                PrintServiceBinder.lock.withLock { PrintServiceBinder.lock.signalize() }
            }
        } else {
            // Busy replies also count as attempts, so with the queue's limit of one they drop the
            // printer's pending jobs.
            finishedJob?.let {  failedJob ->
                jobs.increaseSendingAttempt(failedJob)
            }
            if (msg.what != SuccessCodes.RESULT_SERVICE_BUSY.id) // if success or service busy don't print log
                Log.e("EcrPrintService", "!!!!! " + "RESULT FAILURE: " + msg.what + " !!!!!")
        }
    }
}
