/*
 * Adds a property giving the float's negation, e.g. 2.5f becomes -2.5f.
 */
package com.torratix.ecr.extensions

val Float.negated get() = this * -1
