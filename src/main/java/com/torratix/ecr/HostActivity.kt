/*
 * Gives fragments their MainActivity through three entry points (a Kotlin extension, a
 * Java-callable function and a property), all doing the same cast.
 */
package com.torratix.ecr

import androidx.fragment.app.Fragment

/**
 * Throws if the fragment is not attached, or if its host is not a MainActivity.
 */
fun Fragment.hostActivity(): MainActivity = requireActivity() as MainActivity

// Its own JVM name, as the extension function above compiles to the same static signature.
@JvmName("hostActivityOf")
fun hostActivity(fragment: Fragment): MainActivity = fragment.hostActivity()

val Fragment.hostActivity: MainActivity get() = hostActivity()
