package app.util2

import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Selection
import android.util.Log
import android.view.View
import androidx.emoji2.text.t_2
import androidx.fragment.app.C_2
import androidx.fragment.app.E_2
import androidx.lifecycle.S_2
import androidx.lifecycle.V_2
import app.anim.Interpolation
import app.bounds.OffsetChecks
import app.buffer.Buffer
import app.buffer.ByteString
import app.carousel.CarouselSpec
import app.util.LogUtil
import app.device3.ArrayBounds
import app.device3.BatteryUtil
import app.events.EventCallback
import app.factory.ContainerFactory
import app.buffer.HexUtils
import app.http.Protocol
import app.logging.TreeRegistry
import app.menu.ButtonClickListener
import app.menu.MenuModel
import app.permission.share.SyncCallback
import app.styleables.StyleableAttrs
import app.tabs.TabItemView
import app.text.Utf8Charset
import app.ui.ViewUtils
import com.google.android.material.tabs.TabLayout
import emoji.widget.EmojiInputConnection
import info.mqtt.android.service.MqttTraceHandler
import java.io.Serializable
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

/**
 * Shared callback implementation; [kind] selects which behaviour the callbacks use.
 */
open class ObjectPool(
    @JvmField val kind: Int,
) : IMqttActionListener, MqttTraceHandler, SyncCallback, V_2, EventCallback, ButtonClickListener, ContainerFactory {

    constructor(values: IntArray, animator: ValueAnimator) : this(17)

    constructor(host: C_2) : this(20)

    constructor(first: CarouselSpec, second: CarouselSpec) : this(9) {
        if (!(0.0f <= 0.0f)) {
            throw IllegalArgumentException()
        }
    }

    override fun onSuccess(token: IMqttToken?) {
    }

    override fun onFailure(token: IMqttToken?, e: Throwable?) {
        // Kinds 1, 2 and 4 each log their own subscription failure. Every other kind falls through
        // to the last message.
        when (kind) {
            1 -> {
                Log.e("MqttClient", "订阅门锁删除通知Topic失败", e)
            }

            2 -> {
                Log.e("MqttClient", "订阅权限变更通知Topic失败", e)
            }

            4 -> {
                Log.e("MqttClient", "订阅结果Topic失败", e)
            }

            else -> {
                Log.e("MqttClient", "订阅全局状态Topic失败", e)
            }
        }
    }

    override fun traceException(message: String?, exception: Exception?) {
        Log.e("MQTT_TRACE", message, exception)
    }

    override fun traceError(message: String?) {
        Log.e("MQTT_TRACE", message)
    }

    private fun onTokenSent(token: IMqttToken) {
    }

    override fun traceDebug(message: String?) {
    }

    private fun onTokenCompleted(token: IMqttToken) {
    }

    private fun onTokenFailed(token: IMqttToken) {
    }

    override fun onCommand(command: String?) {
        when (kind) {
            // Only kind 10 logs a command. All other kinds ignore it.
            10 -> LogUtil.log("【网关状态同步】从服务器获取网关状态失败: ", command, "GatewayStatusSync")
        }
    }

    override fun onStateChanged(state: MenuModel?, isClickable: Boolean) {
    }

    override fun onEventData(
        eventType: Int,
        data: Serializable?
    ) {
    }

    override fun shouldHandle(type: MenuModel?): Boolean {
        return false
    }

    override fun h(modelClass: Class<*>): S_2 {
        return E_2(true)
    }

    override fun onStatus(i: Int) {
    }

    private fun handleStatus(status: String) {
    }

    private fun handleToken(token: IMqttToken) {
    }

    override fun createContainer(): Any {
        // Kind 28 returns a set, so duplicate entries collapse. Every other kind returns a list
        // that keeps duplicates and order.
        return when (kind) {
            28 -> mutableSetOf<Any?>()
            else -> mutableListOf<Any?>()
        }
    }

    companion object {
        @JvmField
        var sharedInstance: ObjectPool? = null

        // Forwards the arguments once for every registered instance.
        @JvmStatic
        fun dispatchDebug(vararg args: Any?) {
            for (tree in TreeRegistry.trees) {
                dispatchDebug(*args)
            }
        }

        @JvmStatic
        fun dispatchError(vararg args: Any?) {
            for (tree in TreeRegistry.trees) {
                dispatchError(*args)
            }
        }

        @JvmStatic
        fun dispatchInfo(vararg args: Any?) {
            for (tree in TreeRegistry.trees) {
                dispatchInfo(*args)
            }
        }

        @JvmStatic
        fun dispatchVerbose(vararg args: Any?) {
            for (tree in TreeRegistry.trees) {
                dispatchVerbose(*args)
            }
        }

        @JvmStatic
        fun dispatchWarn(vararg args: Any?) {
            for (tree in TreeRegistry.trees) {
                dispatchWarn(*args)
            }
        }

        /**
         * @param input Base64 encoded input. This may be padded or use the URL-safe alphabet.
         * Whitespace is skipped; any other character outside of the base64 alphabet yields null.
         */
        @JvmStatic
        fun decodeBase64(input: String): ByteString? {
            // Ignore trailing '=' padding and whitespace.
            var limit = input.length
            // Only trailing padding and whitespace are trimmed here, so an '=' anywhere before the
            // end is rejected by the character loop below.
            while (limit > 0) {
                val c = input[limit - 1]
                if (c != '=' && c != '\n' && c != '\r' && c != ' ' && c != '\t') {
                    break
                }
                limit--
            }

            // This sizes the output from the trimmed length, which still counts any interior
            // whitespace. For example, a limit of 8 gives 6 bytes and a limit of 3 gives 2 bytes.
            val out = ByteArray((limit * 6L / 8L).toInt())
            var outCount = 0
            var inCount = 0

            var word = 0
            for (pos in 0 until limit) {
                val c = input[pos]

                val bits: Int
                if (c in 'A'..'Z') {
                    // char ASCII value
                    //  A    65    0
                    //  Z    90    25 (26)
                    bits = c.code - 'A'.code
                } else if (c in 'a'..'z') {
                    // char ASCII value
                    //  a    97    0 (26)
                    //  z    122   25
                    bits = c.code - 'a'.code + 26
                } else if (c in '0'..'9') {
                    // char ASCII value
                    //  0    48    0 (52)
                    //  9    57    9
                    bits = c.code - '0'.code + 52
                } else if (c == '+' || c == '-') {
                    // Both '+' and '-' map to 62, so the standard and URL-safe alphabets decode
                    // the same way.
                    bits = 62
                } else if (c == '/' || c == '_') {
                    bits = 63
                } else if (c == '\n' || c == '\r' || c == ' ' || c == '\t') {
                    // Whitespace inside the text adds nothing to word or inCount, so it never
                    // shifts quantum boundaries.
                    continue
                } else {
                    // An '=' in the middle also ends up here, because only trailing padding was
                    // trimmed.
                    return null
                }

                // Append this char's 6 bits to the word.
                word = word shl 6 or bits

                // For every 4 chars of input, we accumulate 24 bits of output. Emit 3 bytes.
                inCount++
                if (inCount % 4 == 0) {
                    // The word keeps growing past 24 bits, but only its low 24 bits are read.
                    // toByte keeps the low 8 bits of each shift.
                    out[outCount++] = (word shr 16).toByte()
                    out[outCount++] = (word shr 8).toByte()
                    out[outCount++] = word.toByte()
                }
            }

            when (inCount % 4) {
                // One leftover character carries only 6 bits, which is not enough to form a byte.
                1 ->                     // We read 1 char for the last quantum of input, which is invalid. There must be
                    // at least 2 bytes.
                    return null

                2 -> {
                    // We read 2 chars for the last quantum, which leaves 12 bits. Throw the extra bits
                    // away.
                    word = word shl 12
                    // Shifting by 12 places the 12 leftover bits at the top of a 24-bit quantum.
                    // Only the first 8 of them become a byte.
                    out[outCount++] = (word shr 16).toByte()
                }

                3 -> {
                    // We read 3 chars for the last quantum, which leaves 18 bits. Throw the extra bits
                    // away.
                    word = word shl 6
                    out[outCount++] = (word shr 16).toByte()
                    out[outCount++] = (word shr 8).toByte()
                }

                else -> {}
            }

            // This is equal unless interior whitespace or a partial final quantum made the
            // estimate too big.
            if (outCount == out.size) return ByteString(out)

            // We shorted the output; truncate it. (Should always be 1 or 2 bytes too long.)
            val prefix = out.copyOf(outCount)
            return ByteString(prefix)
        }

        /** Decodes the contents of `input` into a byte string.  */
        @JvmStatic
        fun decodeHex(input: String): ByteString {
            // An odd length is rejected because every byte needs two digits. An empty string gives
            // an empty ByteString.
            require(input.length % 2 == 0) { "Unexpected hex string: $input" }

            val result = ByteArray(input.length / 2)
            for (i in result.indices) {
                // The first digit is the high nibble. For example, "a5" gives 10 shl 4 plus 5,
                // which is 165, stored as the byte -91.
                val d1 = (HexUtils.decodeHexDigit(input[i * 2]) shl 4)
                val d2 = HexUtils.decodeHexDigit(input[i * 2 + 1])
                result[i] = (d1 + d2).toByte()
            }
            return ByteString(result)
        }

        @JvmStatic
        fun encodeProtocols(protocols: List<Protocol>): ByteArray {
            val e = Buffer()
            // This writes ALPN wire format: each name is preceded by a one-byte length, and names
            // keep list order. HTTP_1_0 is removed by fromAlpnNames.
            for (protocol in fromAlpnNames(protocols)) {
                e.writeByte(protocol.length)
                e.writeUtf8(protocol)
            }
            return e.readByteArray(e.size)
        }

        @JvmStatic
        fun fromByteArray(data: ByteArray): ByteString {
            val byteCount = data.size
            OffsetChecks.checkOffsetAndCount(data.size, 0, byteCount)
            ArrayBounds.checkRange(byteCount, data.size)
            // The bytes are copied, so later writes to data do not change the returned ByteString.
            return ByteString(data.copyOfRange(0, byteCount))
        }

        @JvmStatic
        fun fromStyleResource(context: Context, styleResId: Int): ObjectPool {
            // A styleResId of 0 is rejected before any attributes are read.
            android.support.v4.media.session.a_2.h(
                "Cannot create a CalendarItemStyle with a styleResId of 0",
                styleResId != 0
            )

            // The TypedArray is recycled further down, so every read from it must happen before
            // that point.
            val a: TypedArray =
                context.obtainStyledAttributes(
                    styleResId,
                    StyleableAttrs.calendarItem
                )

            val dayTextColor: Int =
                a.getDimensionPixelOffset(
                        0,
                        0
                    )

            val from: Int =
                a.getDimensionPixelOffset(
                        2,
                        0
                    )

            val to: Int =
                a.getDimensionPixelOffset(
                        1,
                        0
                    )

            val year: Int =
                a.getDimensionPixelOffset(
                        3,
                        0
                    )

            // The rect takes attribute indices 0, 2, 1 and 3 as left, top, right and bottom. A
            // missing attribute reads as 0.
            val invalidated =
                Rect(
                    dayTextColor,
                    from,
                    to,
                    year
                )

            val selectedDayBackgroundKey: ColorStateList? =
                BatteryUtil.getColorStateList(
                    context, a,
                        4
                )

            val selectedYearBackgroundKey: ColorStateList? =
                BatteryUtil.getColorStateList(
                    context, a,
                        9
                )

            val stateExecuting: ColorStateList? =
                BatteryUtil.getColorStateList(
                    context, a,
                        7
                )

            val todayNumberStrokeColor: Int =
                a.getDimensionPixelSize(
                        8,
                        0
                    )

            val shapeAppearance =
                ShapeModel.builder(
                    context,
                    a.getResourceId(
                            5,
                            0
                        ),
                    a.getResourceId(
                            6,
                            0
                        ),
                    FixedCornerSize(0)
                )

            shapeAppearance.build()

            a.recycle()

            val PATTERN =
                ObjectPool(
                    24
                )

            android.support.v4.media.session.a_2.i(invalidated.left)
            android.support.v4.media.session.a_2.i(invalidated.top)
            android.support.v4.media.session.a_2.i(invalidated.right)
            android.support.v4.media.session.a_2.i(invalidated.bottom)

            return PATTERN
        }

        @JvmStatic
        fun buildLinePath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        @JvmStatic
        fun deleteEmojiSpans(
                c: EmojiInputConnection,
                text: Editable?,
                keyCode: Int,
                event: Int,
                deleteRight: Boolean
        ): Boolean {
            if (text == null || keyCode < 0 || event < 0) { return false }

            val selStart = Selection.getSelectionStart(text)
            val selEnd = Selection.getSelectionEnd(text)
            // This only proceeds for a collapsed cursor. A range selection, or text with no
            // selection, returns false.
            if (selStart == -1 || selEnd == -1 || selStart != selEnd) { return false }

            val start: Int
            val end: Int

            // When deleteRight is true, keyCode and event are counted in code points around the
            // cursor. Otherwise they are counted in UTF-16 chars and clamped to the text bounds.
            if (deleteRight) {
                start =
                    findIndexBackward(text, selStart, Math.max(keyCode, 0))
                end = findIndexForward(text, selEnd, Math.max(event, 0))
            } else {
                start =
                    Math.max(selStart - keyCode, 0)
                end = Math.min(selEnd + event, text.length)
            }
            // -1 comes from a helper that met an unpaired surrogate or an out-of-range start.
            if (start == -1 || end == -1) { return false }

            // Text is deleted only when an t_2 span touches the range. Otherwise the text is left
            // unchanged.
            val spans = text.getSpans(start, end, t_2::class.java)
            if (spans != null && spans.isNotEmpty()) {
                var newStart = start
                var newEnd = end
                // The range is widened so each touching span is removed whole. For example, range
                // 5..6 with a span at 3..7 deletes 3..7.
                for (span in spans) {
                    val spanStart = text.getSpanStart(span)
                    val spanEnd = text.getSpanEnd(span)
                    newStart = Math.min(spanStart, newStart)
                    newEnd = Math.max(spanEnd, newEnd)
                }
                val finalStart =
                    Math.max(newStart, 0)
                val finalEnd = Math.min(newEnd, text.length)
                // Wrapping the delete in a batch edit makes it reach the connection as a single
                // change.
                c.beginBatchEdit()
                text.delete(finalStart, finalEnd)
                c.endBatchEdit()
                return true
            }
            return false
        }

        // Moves back by the given number of code points; -1 on an unpaired surrogate.
        private fun findIndexBackward(text: CharSequence, start: Int, numCodePoints: Int): Int {
            val length = text.length
            if (start < 0 || length < start || numCodePoints < 0) {
                return -1
            }
            var index = start
            var remaining = numCodePoints
            var waitingHighSurrogate = false
            // When walking left, a low surrogate must be immediately preceded by a high surrogate.
            // The pair counts as one code point. For example, with "a" followed by a surrogate
            // pair, start 3 and a count of 1 return 1.
            while (remaining > 0) {
                index--
                if (index < 0) {
                    // Running off the front clamps to 0, unless a low surrogate is still waiting
                    // for its high half.
                    return if (waitingHighSurrogate) -1 else 0
                }
                val ch = text[index]
                if (waitingHighSurrogate) {
                    if (!Character.isHighSurrogate(ch)) {
                        return -1
                    }
                    remaining--
                    waitingHighSurrogate = false
                    continue
                }
                if (!Character.isSurrogate(ch)) {
                    remaining--
                    continue
                }
                if (Character.isHighSurrogate(ch)) {
                    // A high surrogate reached before its low half is unpaired.
                    return -1
                }
                waitingHighSurrogate = true
            }
            return index
        }

        // Moves forward by the given number of code points; -1 on an unpaired surrogate.
        private fun findIndexForward(text: CharSequence, start: Int, numCodePoints: Int): Int {
            val length = text.length
            if (start < 0 || length < start || numCodePoints < 0) {
                return -1
            }
            var index = start
            var remaining = numCodePoints
            var waitingLowSurrogate = false
            while (remaining > 0) {
                if (index >= length) {
                    // Running off the end clamps to length, unless a high surrogate is still
                    // waiting for its low half.
                    return if (waitingLowSurrogate) -1 else length
                }
                val ch = text[index]
                if (waitingLowSurrogate) {
                    if (!Character.isLowSurrogate(ch)) {
                        return -1
                    }
                    remaining--
                    index++
                    waitingLowSurrogate = false
                    continue
                }
                if (!Character.isSurrogate(ch)) {
                    remaining--
                    index++
                    continue
                }
                // A low surrogate with no preceding high surrogate is unpaired.
                if (Character.isLowSurrogate(ch)) {
                    return -1
                }
                index++
                waitingLowSurrogate = true
            }
            return index
        }

        @JvmStatic
        fun isDalvik(): Boolean {
            // Android runtimes, including ART, report "Dalvik" as java.vm.name.
            return "Dalvik" == System.getProperty("java.vm.name")
        }

        @JvmStatic
        fun fromAlpnNames(protocols: List<Protocol>): ArrayList<String> {
            // HTTP_1_0 is dropped, and the remaining protocols keep their order.
            val result = protocols.filter { it != Protocol.HTTP_1_0 }
            val names = ArrayList<String>(result.size)
            for (item in result) {
                names.add(item.protocol)
            }
            return names
        }

        @JvmStatic
        fun toByteString(charset: String): ByteString {
            val byteString = ByteString(charset.toByteArray(Utf8Charset.UTF_8))
            // The source string is stored with the bytes, so the text does not have to be rebuilt
            // from them.
            byteString.utf8 = charset
            return byteString
        }

        @JvmStatic
        fun getViewBoundsRect(tabLayout: TabLayout, view: View?): RectF {
            // A null view yields an empty rect at the origin.
            if (view == null) {
                return RectF()
            }

            // A TabItemView uses its content size centred in the view, but only while tabLayout.D
            // is false. Other views use their full bounds.
            if (!tabLayout.D && view is TabItemView) {
                val itemView = view
                var contentWidth = itemView.contentWidth
                val height = itemView.contentHeight

                // The width is at least 24dp. At a density of 2, content 10px wide widens to 48px.
                val minWidth: Int = ViewUtils
                        .dpToPx(view.context, 24)
                        .toInt()
                if (contentWidth < minWidth) {
                    contentWidth = minWidth
                }

                // The centre comes from the view's edges, in the parent's coordinates.
                val centerX: Int = (itemView.left + itemView.right) / 2
                val centerY: Int = (itemView.top + itemView.bottom) / 2

                return RectF(
                    (centerX - contentWidth / 2).toFloat(),
                    (centerY - height / 2).toFloat(),
                    (centerX + contentWidth / 2).toFloat(),
                    (centerX / 2 + centerY).toFloat()
                )
            } else {
                return RectF(
                    view.left.toFloat(),
                    view.top.toFloat(),
                    view.right.toFloat(),
                    view.bottom.toFloat(),
                )
            }
        }
    }

    /**
     * This throws NameNotFoundException when packageName is not installed.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    open fun getSigningSignatures(packageManager: PackageManager, packageName: String): Array<Signature>? {
        val signature = packageManager
            .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        return signature
    }

    /**
     * Updates the indicator to fit the bounds of the given views linearly interpolated by the given
     * fraction.
     */
    open fun updateIndicatorBounds(
            tabLayout: TabLayout,
            startTitle: View?,
            endTitle: View?,
            fraction: Float,
            indicator: Drawable
    ) {
        val startBounds: RectF = getViewBoundsRect(tabLayout, startTitle)
        val endBounds: RectF = getViewBoundsRect(tabLayout, endTitle)

        // Only left and right move with fraction. Top and bottom keep the indicator's current
        // values.
        indicator.setBounds(
            Interpolation.lerp(
                    startBounds.left.toInt(), endBounds.left.toInt(), fraction
            ),
            indicator.bounds.top,
            Interpolation.lerp(
                    startBounds.right.toInt(), endBounds.right.toInt(), fraction
            ),
            indicator.bounds.bottom,
        )
    }
}
