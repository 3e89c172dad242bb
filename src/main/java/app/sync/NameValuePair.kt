/*
 * Holds a name with an optional value; there is no equals override, so equality is by reference.
 */
package app.sync

class NameValuePair(
    @JvmField
    val name: String,
    @JvmField
    val value: String?,
)
