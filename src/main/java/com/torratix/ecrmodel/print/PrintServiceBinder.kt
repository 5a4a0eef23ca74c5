package com.torratix.ecrmodel.print

import android.os.Binder
import android.os.Message
import android.os.Messenger
import com.torratix.ecrmodel.print.jobs.CommandJob
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.torratix.ecrmodel.utils.SynchronizationLock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock

class PrintServiceBinder(private val serviceMessenger: Messenger) : Binder() {

    @Volatile
    private var jobs : JobQueue = JobQueue()

    private var jobThread : ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The reply handler shares this job queue so results can remove or retry jobs in it.
     */
    private var printSuccessMessenger: Messenger = Messenger(PrintJobResultHandler(jobs))
    @Volatile
    private var isRunning: Boolean = false

    fun print(newJob: ESCPosPrintJob) {
        add(newJob)
    }

    fun sendCommand(job: CommandJob) {
        val msg = Message()
        // Message codes PRINT and SEND_CMD tell the service a print job from a command job.
        msg.what = EcrPrintService.SEND_CMD
        msg.data.putSerializable("com.torratix.ecr.EcrPrintService.EXTRA_COMMAND_JOB", job)
        serviceMessenger.send(msg)
    }

    private fun add(job: ESCPosPrintJob) {
        synchronized(jobs) {
            jobs.add(job)
        }

        onAdd()
    }

    private fun onAdd() {
        // The executor is single threaded, so managers run one after another; a later one returns
        // at once while isRunning is still set.
        jobThread.submit(jobManager)
    }

    val jobManager : Runnable = object : Runnable {
        override fun run() {
            if (isRunning)
                return

            while(!jobs.isEmpty()) {

                // From the second pass on, it waits up to 1 s for a success signal before
                // resending the current heads.
                if(isRunning) {
                    lock.withLock {
                        lock.reset()
                        lock.waitForNotification(1, TimeUnit.SECONDS)
                    }
                }
                // flag mark that there is active jobManager
                isRunning = true

                // it must be in synchronized block, so jobs will not be modified in the meantime by push from
                // another thread when we are in process of sending jobs to speed print
                synchronized(jobs) {
                    if (!jobs.isEmpty()) {
                        // Heads stay in the queue until a success reply removes them, so a head
                        // may be sent again on later passes.
                        val topJobs: List<ESCPosPrintJob> = jobs.peek()
                        topJobs.forEach {
                            sendJob(it)
                        }
                    }
                }
            }
            isRunning = false
        }
    }

    fun sendJob(job: ESCPosPrintJob) {
        val msg = Message()
        msg.what = EcrPrintService.PRINT
        msg.data.putSerializable("com.torratix.ecr.EcrPrintService.EXTRA_PRINT_JOB", job)
        msg.replyTo = printSuccessMessenger
        serviceMessenger.send(msg)
    }

    companion object{
        val lock: SynchronizationLock<Boolean> = SynchronizationLock(false)
    }
}
