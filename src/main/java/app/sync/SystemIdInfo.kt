/*
 * Ties a system id to one generation of a work spec. equals compares all three fields, and
 * hashCode folds them with the 31 multiplier in the same order, so equal instances hash alike.
 * toString prints all three.
 */
package app.sync

class SystemIdInfo(
    @JvmField val workSpecId: String,
    @JvmField val generation: Int,
    @JvmField val systemId: Int,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SystemIdInfo) return false
        if (workSpecId != other.workSpecId) return false
        if (generation != other.generation) return false
        return systemId == other.systemId
    }

    override fun hashCode(): Int {
        var result = workSpecId.hashCode()
        result = 31 * result + Integer.hashCode(generation)
        result = 31 * result + Integer.hashCode(systemId)
        return result
    }

    override fun toString(): String {
        return "SystemIdInfo(workSpecId=$workSpecId, generation=$generation, systemId=$systemId)"
    }
}
