// Stand-in for the media utility layer (byte and bit readers, checks, colours); hands on to androidx.media3 where it does the work.
package mediautil

import android.media.MediaCodec
import android.util.Log
import java.nio.charset.Charset

fun interface Consumer {
    fun accept(value: Any?)
}

object Assert {
    @JvmStatic
    fun checkArgumentWithMessage(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }

    @JvmStatic
    fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
    }
}

object ColorParser {
    /** CSS colours take their alpha as a float, TTML colours as a byte. */
    @JvmStatic
    fun parseCssColor(value: String, alphaIsFloat: Boolean): Int =
        if (alphaIsFloat) androidx.media3.common.util.ColorParser.parseCssColor(value)
        else androidx.media3.common.util.ColorParser.parseTtmlColor(value)
}

object CryptoPatterns {
    @JvmStatic
    fun newPattern() = MediaCodec.CryptoInfo.Pattern(0, 0)
}

/** Big-endian reader over [data] from [position] up to [limit]. */
class ParsableByteArray {
    var data: ByteArray = ByteArray(0)
        private set
    var limit = 0
        private set
    private var offset = 0
    val position: Int get() = offset

    fun resetWith(limit: Int, data: ByteArray) {
        this.data = data
        this.limit = limit
        offset = 0
    }

    fun resetToSize(size: Int) {
        resetWith(size, if (data.size < size) ByteArray(size) else data)
    }

    fun bytesLeft() = limit - offset

    fun setPosition(position: Int) {
        require(position in 0..limit)
        offset = position
    }

    fun skipBytes(count: Int) = setPosition(offset + count)

    fun readUnsignedByte() = data[offset++].toInt() and 0xFF

    fun readUnsignedShort() = (readUnsignedByte() shl 8) or readUnsignedByte()

    fun readInt() = (readUnsignedShort() shl 16) or readUnsignedShort()

    fun readBytes(target: ByteArray, targetOffset: Int, length: Int) {
        System.arraycopy(data, offset, target, targetOffset, length)
        offset += length
    }

    fun readString(length: Int, charset: Charset): String {
        val value = String(data, offset, length, charset)
        offset += length
        return value
    }

    /** Reads up to a "\n", "\r" or "\r\n" terminator, which is consumed; null at the limit. */
    fun readLine(charset: Charset): String? {
        if (bytesLeft() == 0) return null
        var end = offset
        while (end < limit && data[end] != '\n'.code.toByte() && data[end] != '\r'.code.toByte()) end++
        val line = readString(end - offset, charset)
        if (offset < limit && data[offset] == '\r'.code.toByte()) offset++
        if (offset < limit && data[offset] == '\n'.code.toByte()) offset++
        return line
    }
}

/** Reads bit fields, most significant bit first, from the first [limit] bytes of [data]. */
class ParsableBitArray(private val limit: Int, val data: ByteArray) {
    private var bitOffset = 0

    fun setPosition(bitPosition: Int) {
        require(bitPosition in 0..limit * 8)
        bitOffset = bitPosition
    }

    fun skipBits(count: Int) = setPosition(bitOffset + count)

    fun readBits(count: Int): Int {
        var value = 0
        repeat(count) {
            val bit = (data[bitOffset / 8].toInt() shr (7 - bitOffset % 8)) and 1
            value = (value shl 1) or bit
            bitOffset++
        }
        return value
    }
}
