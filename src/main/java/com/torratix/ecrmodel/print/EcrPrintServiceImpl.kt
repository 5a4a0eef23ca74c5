/*
 * A concrete print service that runs print jobs and printer commands on one background thread.
 * print claims the printer id with startTask, prints on the executor, then always ends the task
 * and replies with the job. A second print to a printer that is still busy gets
 * RESULT_SERVICE_BUSY. Commands run at once when no task is active; otherwise they queue, and a
 * watcher that resubmits itself drains them after the tasks end.
 */
package com.torratix.ecrmodel.print

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.util.Log

import com.torratix.ecrmodel.print.jobs.CommandJob
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class EcrPrintServiceImpl : EcrPrintService() {
    /**
     * A single thread keeps prints, commands and watcher passes in submission order; the executor
     * is created lazily on first use.
     */
    private val printingExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    private val pendingCommands: ArrayList<CommandJob> = ArrayList()
    /**
     * True while a watcher pass is queued or running, so sendCommand submits a new watcher only
     * when none is flagged.
     */
    private val commandWatcherRunning = AtomicBoolean(false)

    override fun onBind(intent: Intent?): IBinder {
        return PrintServiceBinder(messenger)
    }

    override fun onDestroy() {
        Log.d("EcrPrintService", "PRINT SERVICE ON DESTROY")
        printingExecutor.shutdown()
        super.onDestroy()
    }

    private val commandWatcher = object : Runnable {
        override fun run() {
            // Resubmitting after a 1 s wait, instead of looping, lets print jobs queued behind the
            // watcher on the same thread run before the next check.
            if (hasAnyTaskInProgress()) {
                try {
                    Thread.sleep(1000)
                } catch (_: InterruptedException) { }
                printingExecutor.submit(this)
            } else {
                if (pendingCommands.isNotEmpty()) {
                    // Takes the oldest command first and sends one command per pass, with a 500 ms
                    // pause before the next pass.
                    val cmd = pendingCommands[0]
                    val printer = Printer.get(baseContext, cmd.printerEntity)
                    printingExecutor.submit {
                        // If Printer.get returned null, the command is dropped with no reply.
                        printer?.sendCommand(cmd)
                    }
                    pendingCommands.removeAt(0)
                    try {
                        Thread.sleep(500)
                    } catch (_: InterruptedException) {
                    }
                    printingExecutor.submit(this)
                } else {
                    // Clearing the flag lets a later deferred command start a fresh watcher.
                    commandWatcherRunning.set(false)
                }
            }
        }
    }

    override fun print(data: Bundle, msgr: Messenger?) {
        Log.d(TAG, "Received print task")
        val job = data.getSerializable(EXTRA_JOB) as ESCPosPrintJob
        val printer = Printer.get(baseContext, job.printerEntity)
        // The busy check is per printer: different printers can be marked at once, but their jobs
        // still run one after another on the single thread.
        if (printer != null && !hasTaskInProgress(job.printerEntity._id)) {
            startTask(job.printerEntity._id)
            printingExecutor.submit {
                // Stays RESULT_FAIL (1) if printer.print throws.
                var message = SuccessCodes.RESULT_FAIL.id
                try {
                    message = printer.print(job)
                } catch (e: Exception) {
                    Log.e("print", e.stackTraceToString())
                } finally {
                    endTask(job.printerEntity._id)
                    val params = Bundle().apply {
                        putSerializable(EXTRA_JOB, job)
                    }
                    sendResult(msgr, message, params)
                }
            }
        } else if (printer != null) {
            val params = Bundle().apply {
                putSerializable(EXTRA_JOB, job)
            }
            sendResult(msgr, SuccessCodes.RESULT_SERVICE_BUSY.id, params)
        } else {
            val params = Bundle().apply {
                putSerializable(EXTRA_JOB, job)
            }
            sendResult(msgr, SuccessCodes.ERROR_GET_PRINTER.id, params)
        }
    }

    override fun sendCommand(data: Bundle) {
        val job = data.getSerializable(EXTRA_CMD_JOB) as CommandJob
        val printer = Printer.get(baseContext, job.printerEntity)
        if (printer != null) {
            // A running task on any printer defers the command, not only a task on this command's
            // printer.
            if (hasAnyTaskInProgress()) {
                pendingCommands.add(job)
                if (!commandWatcherRunning.get()) {
                    commandWatcherRunning.set(true)
                    printingExecutor.submit(commandWatcher)
                }
            } else {
                printingExecutor.submit {
                    printer.sendCommand(job)
                }
            }
        } else {
            // No reply is sent when the printer is missing.
            Log.d(TAG, "Primary Printer is missing!")
        }
    }
}
