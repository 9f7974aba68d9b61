// Stand-in for the extractor layer: input/output contracts, binary-search seek results and CEA caption data.
package extractor

import androidx.media3.common.C
import androidx.media3.common.util.ParsableByteArray
import media.Format

interface ExtractorInput {
    val position: Long
    val length: Long
    fun peekFully(target: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean): Boolean
}

interface TrackOutput {
    fun format(format: Format)
    fun sampleData(data: ParsableByteArray, length: Int)
    fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int)
}

interface ExtractorOutput {
    fun track(id: Int, type: Int): TrackOutput
}

interface TimestampSeeker {
    fun searchForTimestamp(input: ExtractorInput, targetTimestamp: Long): TimestampSearchResult?
    fun onSeekFinished()
}

/** [type] 0: found at [offset]; -1: the target is before [timeUs]; -2: after it; -3: nothing found. */
class TimestampSearchResult(val type: Int, val timeUs: Long, val offset: Long) {
    companion object {
        @JvmField
        val NOT_FOUND = TimestampSearchResult(-3, C.TIME_UNSET, -1)
    }
}

object CaptionReader {
    /**
     * Writes the cc_data triplets of ATSC A/53 user data (after its type code) to every output as
     * one key-frame sample at [timeUs]; nothing when process_cc_data_flag is clear.
     */
    @JvmStatic
    fun consumeCcData(timeUs: Long, data: ParsableByteArray, outputs: Array<TrackOutput?>) {
        val flags = data.readUnsignedByte()
        if (flags and 0x40 == 0) return
        data.skipBytes(1)
        val size = (flags and 0x1F) * 3
        val start = data.position
        for (output in outputs) {
            data.setPosition(start)
            output!!.sampleData(data, size)
            output.sampleMetadata(timeUs, 1, size, 0)
        }
    }
}
