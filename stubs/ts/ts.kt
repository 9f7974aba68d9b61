// Stand-in for the MPEG transport/program stream layer: section readers, the extractor's PID table, SCR and int peeks.
package ts

import android.util.SparseArray
import androidx.media3.common.C
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.TimestampAdjuster
import extractor.ExtractorOutput

interface SectionPayloadReader {
    fun init(adjuster: TimestampAdjuster?, output: ExtractorOutput?, idGenerator: TrackIdGenerator?)
    fun consume(data: ParsableByteArray)
    fun reset()
}

/** Reassembles PSI sections for [payloadReader]. */
class SectionReader(val payloadReader: Any?)

/** The extractor's PID table; [mode] 2 keeps the PAT reader for every section. */
class TsExtractor(val mode: Int) {
    val sectionReaders = SparseArray<Any?>()
    var remainingPmtCount = 0
}

/** Track ids from [firstTrackId] on, [trackIdIncrement] apart. */
class TrackIdGenerator(private val firstTrackId: Int, private val trackIdIncrement: Int) {
    /**
     * Reading trackId or formatId before generateNewId gives unset values here, while media3's
     * getters throw.
     */
    var trackId = Int.MIN_VALUE
        private set
    var formatId: String? = null
        private set

    fun generateNewId() {
        trackId = if (trackId == Int.MIN_VALUE) firstTrackId else trackId + trackIdIncrement
        formatId = trackId.toString()
    }

    fun maybeThrowUninitialized() {
        check(trackId != Int.MIN_VALUE) { "generateNewId() must be called before retrieving ids." }
    }
}

object PsUtil {
    /** The big-endian int at [position] of [data]. */
    @JvmStatic
    fun peekIntAt(position: Int, data: ByteArray) = ((data[position].toInt() and 0xFF) shl 24) or
        ((data[position + 1].toInt() and 0xFF) shl 16) or ((data[position + 2].toInt() and 0xFF) shl 8) or
        (data[position + 3].toInt() and 0xFF)
}

object ScrReader {
    /**
     * The 33-bit system clock reference of the MPEG-2 pack header that starts at the position
     * (after its start code), which is left unchanged; unset when fewer than 9 bytes are left or a
     * marker bit is wrong.
     */
    @JvmStatic
    fun readScrValue(buffer: ParsableByteArray): Long {
        if (buffer.bytesLeft() < 9) return C.TIME_UNSET
        val b = LongArray(9) { (buffer.data[buffer.position + it].toLong() and 0xFF) }
        if ((b[0] and 0xC4) != 0x44L || (b[2] and 0x04) == 0L || (b[4] and 0x04) == 0L || (b[5] and 0x01) == 0L ||
            (b[8] and 0x03) != 0x03L) {
            return C.TIME_UNSET
        }
        return ((b[0] and 0x38) shr 3 shl 30) or ((b[0] and 0x03) shl 28) or (b[1] shl 20) or
            ((b[2] and 0xF8) shr 3 shl 15) or ((b[2] and 0x03) shl 13) or (b[3] shl 5) or ((b[4] and 0xF8) shr 3)
    }
}
