/*
 * Base for index migrations: subclasses must implement run, while revert does nothing unless
 * overridden.
 */
package com.torratix.ecrmodel.storage.migrationScripts

abstract class IndexMigrationScript {
    abstract fun run()
    open fun revert() {}
}
