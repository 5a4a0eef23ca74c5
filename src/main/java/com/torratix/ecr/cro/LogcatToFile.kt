/*
 * Reads the device's logcat output on one background thread and appends each kept line to a fixed
 * text file in the shared Download folder. The init block starts the reading loop at once, so
 * building an instance is enough to begin capture. Each line goes through shouldFilterLine and
 * then writeToLogFile, which keeps the file bounded by cutting it to its newer half once it passes
 * the size cap.
 */
package com.torratix.ecr.cro

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.util.concurrent.Executors

class LogcatToFile(
    lineFilters: Array<String>, logMatching: Boolean = false) {

    private val lineFilters = lineFilters.toList()
    private val maxFileSize = 1024 * 1024 * 50 // 50 MiB

    private val logFile = File("/sdcard/Download/logcat.txt")

    private val executor = Executors.newSingleThreadExecutor()

    init {
        // The single-thread executor keeps the blocking read loop off the caller's thread and runs
        // it until the logcat stream ends or throws.
        executor.submit {
            try {
                val process = Runtime.getRuntime().exec("logcat")
                val bufferedReader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))

                bufferedReader.useLines { lines ->
                    lines.forEach { line ->
                        if (!shouldFilterLine(line, logMatching)) {
                            writeToLogFile(line)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun writeToLogFile(line: String) {
        synchronized(logFile) {
            try {
                if (!logFile.exists()) {
                    logFile.createNewFile()
                    logFile.setReadable(true)
                    logFile.setWritable(true)
                }
                // The size check comes before the append, so the file can exceed the cap by one
                // line before the next write truncates it.
                if (logFile.length() > maxFileSize) {
                    truncateLogFile()
                }
                logFile.appendText("$line\n")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun truncateLogFile() {
        val tempFile = File("/sdcard/Download/logcat_temp.txt")
        logFile.copyTo(tempFile, true)

        // Seeking to half the length keeps only the newer half; for example, a 52 MiB file becomes
        // its last 26 MiB, and writeBytes replaces the whole log with that tail.
        RandomAccessFile(tempFile, "rw").use { raf ->
            raf.seek(tempFile.length() / 2)
            val buffer = ByteArray((raf.length() - raf.filePointer).toInt())
            raf.readFully(buffer)
            logFile.writeBytes(buffer)
        }

        tempFile.delete()
    }

    /**
     * A true result drops the line. With logMatching, only lines containing some filter
     * (case-insensitive) are kept, so an empty filter list drops everything; without it, matching
     * lines are dropped and an empty list keeps everything.
     */
    private fun shouldFilterLine(line: String, logMatching: Boolean): Boolean {
        return if (logMatching) {
            !lineFilters.any { line.contains(it, ignoreCase = true) }
        } else {
            lineFilters.any { line.contains(it, ignoreCase = true) }
        }
    }
}
