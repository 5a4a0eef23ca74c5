/*
 * Declares an empty, open generic class with no members of its own.
 */
package com.torratix.ecrmodel.storage

open class EntityAdapter<T> {
}
