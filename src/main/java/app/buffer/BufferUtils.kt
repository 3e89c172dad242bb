package app.buffer

import app.buffer.core.BufferSegment
import app.buffer.core.BufferSource
import app.buffer.core.SelectOptions

/** The lowercase hex digits, encoded as UTF-8 bytes. */
internal val HEX_DIGIT_BYTES: ByteArray = "0123456789abcdef".toByteArray(Charsets.UTF_8)

/**
 * Reads the line that ends at the newline at index [newline] and consumes the line terminator too.
 * This returns the string without the trailing `\r\n` or `\n`.
 */
internal fun BufferSource.readUtf8Line(newline: Long): String = when {
    // The line ends with "\r\n"; skip both bytes.
    newline > 0L && this[newline - 1L] == '\r'.code.toByte() -> {
        // For "ab\r\n" with newline 3, this reads the 2 bytes "ab" and then skips '\r' and '\n'.
        // The newline > 0 check keeps a line that is only "\n" from reading index -1.
        readString(newline - 1L, Charsets.UTF_8).also { skip(2L) }
    }
    else -> {
        readString(newline, Charsets.UTF_8).also { skip(1L) }
    }
}

/**
 * Walks the trie in [options] over the buffered bytes without consuming them.
 *
 * @return the index of the selected bytes, or -1 if nothing is selected, or -2 if
 *     [mustReturnIndex] is set and the buffer ran out before the walk was complete.
 */
internal fun BufferSource.select(options: SelectOptions, mustReturnIndex: Boolean): Int {
    // An empty buffer can never finish the walk, so it is treated like a buffer that ran out.
    val head = head ?: return when {
        mustReturnIndex -> -2
        else -> -1
    }

    var segment: BufferSegment? = head
    var pos = head.pos
    var limit = head.limit
    var data = head.data

    var triePos = 0
    var selectChoiceMatch = -1

    scanTrie@
    while (true) {
        // Each node opens with two ints: a negative scan length or a positive child count, then an
        // option index or -1. The latest index seen is what a mismatch returns.
        val scanOrSelect = options.trie[triePos++]
        val selectionChoiceMatchCandidate = options.trie[triePos++]
        if (selectionChoiceMatchCandidate != -1) selectChoiceMatch = selectionChoiceMatchCandidate

        val nextStep: Int

        // The buffer ran out before the walk could finish.
        if (segment == null) break@scanTrie

        if (scanOrSelect < 0) {
            // Scan: the next bytes must match a run of trie entries one by one.
            val trieLimit = scanOrSelect * -1 + triePos
            while (true) {
                // Masking to 0..255 lets bytes above 0x7f match the trie's unsigned values.
                val actual = data[pos++].toInt() and 0xff
                if (actual != options.trie[triePos++]) return selectChoiceMatch
                val searchComplete = triePos == trieLimit

                // Move on to the next segment when this one is used up.
                if (pos == limit) {
                    segment = segment!!.next!!
                    pos = segment.pos
                    limit = segment.limit
                    data = segment.data
                    // Segments form a ring, so reaching head again means every buffered byte was
                    // read.
                    if (segment === head) {
                        if (!searchComplete) break@scanTrie
                        segment = null
                    }
                }

                if (searchComplete) {
                    nextStep = options.trie[triePos]
                    break
                }
            }
        } else {
            // Select: the next byte picks one of scanOrSelect children.
            val actual = data[pos++].toInt() and 0xff
            // Child bytes run from triePos up to selectLimit, with their steps scanOrSelect
            // entries later. With 3 children at 10..12, a match at 11 takes the step at 14.
            val selectLimit = triePos + scanOrSelect
            while (true) {
                if (triePos == selectLimit) return selectChoiceMatch
                if (actual == options.trie[triePos]) {
                    nextStep = options.trie[triePos + scanOrSelect]
                    break
                }
                triePos++
            }

            // Move on to the next segment when this one is used up.
            if (pos == limit) {
                segment = segment.next!!
                pos = segment.pos
                limit = segment.limit
                data = segment.data
                if (segment === head) {
                    segment = null
                }
            }
        }

        // A non-negative step is the selected index; a negative one points to the next trie node.
        if (nextStep >= 0) return nextStep
        triePos = -nextStep
    }

    if (mustReturnIndex) {
        return -2
    }

    return selectChoiceMatch
}
