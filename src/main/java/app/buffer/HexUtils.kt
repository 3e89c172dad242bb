package app.buffer

import app.buffer.core.SegmentedByteString

internal val HEX_DIGITS = charArrayOf(
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

/**
 * Both letter cases are accepted, so 'B' and 'b' both give 11. Any other char throws.
 */
internal fun Char.hexDigitToInt(): Int {
    return when (this) {
        in '0'..'9' -> this.code - '0'.code
        in 'a'..'f' -> this.code - 'a'.code + 10
        in 'A'..'F' -> this.code - 'A'.code + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $this")
    }
}

/**
 * Returns the index of the segment that holds the byte at [pos], found by a binary search of
 * `directory` for `pos + 1`.
 */
internal fun SegmentedByteString.binarySearchSegment(pos: Int): Int {
    var i = 0
    var j = segments.size - 1

    val directory = directory
    while (i <= j) {
        // ushr keeps the midpoint non-negative even if i + j overflows Int.
        val m = (i + j) ushr 1
        when {
            directory[m] < (pos + 1) -> i = m + 1
            directory[m] > (pos + 1) -> j = m - 1
            else -> return m
        }
    }

    // No exact match: i is the insertion point, the first entry greater than pos + 1.
    return i
}
