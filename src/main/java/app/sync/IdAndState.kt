/*
 * Holds an id with a numeric state that toString names, from 1 ENQUEUED through 6 CANCELLED,
 * printing null for any other number.
 */
package app.sync

class IdAndState {
    @JvmField
    var id: String? = null

    @JvmField
    var state: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IdAndState) return false
        if (id != other.id) return false
        return state == other.state
    }

    override fun hashCode(): Int {
        // id must be set before hashing, since the non-null assertion throws otherwise.
        var result = id!!.hashCode()
        result = 31 * result + Integer.hashCode(state)
        return result
    }

    override fun toString(): String {
        return "IdAndState(id=$id, state=${when (state) {
            1 -> "ENQUEUED"
            2 -> "RUNNING"
            3 -> "SUCCEEDED"
            4 -> "FAILED"
            5 -> "BLOCKED"
            6 -> "CANCELLED"
            else -> "null"
        }})"
    }
}
