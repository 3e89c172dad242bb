/*
 * Identifies one generation of a work spec. equals and hashCode use both fields, so the same id
 * with another generation is a different key, and toString labels it WorkGenerationalId.
 */
package app.sync

class ConnectRequest2(
    @JvmField
    val workSpecId: String,
    @JvmField
    val generation: Int,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectRequest2) return false
        if (workSpecId != other.workSpecId) return false
        return generation == other.generation
    }

    override fun hashCode(): Int {
        var result = workSpecId.hashCode()
        result = 31 * result + Integer.hashCode(generation)
        return result
    }

    override fun toString(): String {
        return "WorkGenerationalId(workSpecId=$workSpecId, generation=$generation)"
    }
}
