/*
 * Pairs a work spec id with its progress value; equality is by reference.
 */
package app.sync

class WorkProgress(
    @JvmField
    val workSpecId: String,
    @JvmField
    val progress: t0.g,
)
