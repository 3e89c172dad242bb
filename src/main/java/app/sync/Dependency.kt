/*
 * Links a work spec id to the id it depends on; equality is by reference.
 */
package app.sync

class Dependency(
    @JvmField val workSpecId: String?,
    @JvmField val prerequisiteId: String,
)
