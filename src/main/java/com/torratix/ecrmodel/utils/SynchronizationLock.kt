/*
 * Lets one thread block until another posts a response and signals it, through a single condition
 * on this lock. Callers must hold the lock around signalize and waitForNotification, as Condition
 * requires.
 */
package com.torratix.ecrmodel.utils

import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class SynchronizationLock <T> (private val defaultResponse: T) : ReentrantLock() {
    private var responseVariable: T? = null
    private var isSignalized = false
    private val condition = this.newCondition()
    private var msgList: ArrayList<String> = arrayListOf()
    private var errorCodeList: ArrayList<Int> = arrayListOf()
    @Synchronized
    fun setResponse(value: T) {
        responseVariable = value
    }
    fun getResponse(): T {
        // Falls back to the constructor default until a value is set, and again after reset.
        return  responseVariable?:defaultResponse
    }
    fun reset() {
        isSignalized = false
        msgList.clear()
        errorCodeList.clear()
        responseVariable = null
    }
    fun signalize() {
        isSignalized = true
        condition.signal()
    }
    @Suppress("SameParameterValue")
    fun waitForNotification(time: Long? = null, timeUnit : TimeUnit = TimeUnit.MILLISECONDS) {
        try {
            // A signal already posted makes the wait return at once; a null time waits without
            // limit.
            if(!isSignalized && time!=null) {
                condition.await(time, timeUnit)
            }else if(!isSignalized) {
                condition.await()
            }
        } catch (e: InterruptedException) {
            this.reset()
        }
    }
}
