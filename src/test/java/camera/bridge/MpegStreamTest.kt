/*
 * Checks TaskDispatcher in three roles. It seeks timestamps in a program stream, reads program
 * association sections and registers PMT readers on a TsExtractor, and reads captions by making
 * tracks and writing samples from user data. The seek tests build filler bytes followed by three
 * packs whose clocks are 1, 2 and 3 seconds. They read from position 2 and check each result's
 * type, time and offset. Section and user data bytes are built by hand so that each case changes
 * one thing.
 */
package camera.bridge

import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.TimestampAdjuster
import extractor.ExtractorInput
import extractor.ExtractorOutput
import extractor.TrackOutput
import extras.PmtReader
import media.Format
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ts.SectionReader
import ts.TrackIdGenerator
import ts.TsExtractor

@RunWith(RobolectricTestRunner::class)
class MpegStreamTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun pba(b: ByteArray) = ParsableByteArray().apply { reset(b, b.size) }

    // MPEG-2 pack header: SCR (extension 0), mux rate 1, 2 stuffing bytes.
    private fun pack(s: Long) = bytes(0, 0, 1, 0xBA,
        0x44 or (s shr 27 and 0x38).toInt() or (s shr 28 and 3).toInt(), (s shr 20 and 0xFF).toInt(),
        (s shr 12 and 0xF8).toInt() or 4 or (s shr 13 and 3).toInt(), (s shr 5 and 0xFF).toInt(),
        (s shl 3 and 0xF8).toInt() or 4, 1, 0, 0, 7, 0xFA, 0xFF, 0xFF)
    private val pes = bytes(0, 0, 1, 0xE0, 0, 3, 0x80, 0x80, 0x80)
    /**
     * The layout is 5 filler bytes, then a pack at 5, an 8-byte header at 21, a PES at 29, a pack
     * at 38, a PES at 54, a pack at 63, a PES at 79 and four last bytes at 88, 92 bytes in all.
     * Clocks 90000, 180000 and 270000 come out as 1, 2 and 3 seconds.
     */
    private val stream = ByteArray(5) { 0x11 } + pack(90000) + bytes(0, 0, 1, 0xBB, 0, 2, 0xE0, 0xFF) + pes +
        pack(180000) + pes + pack(270000) + pes + bytes(0, 0, 1, 0xB9)
    private val seeker = TaskDispatcher(TimestampAdjuster(TimestampAdjuster.MODE_NO_OFFSET))

    private val UNSET = Long.MIN_VALUE + 1
    /**
     * The fake input reports position at and always copies bytes starting from at. Each result is
     * flattened to its type, time and offset.
     */
    private fun search(targetUs: Long, data: ByteArray = stream, at: Long = 2) = seeker.searchForTimestamp(object : ExtractorInput {
        override val position = at
        override val length = data.size.toLong()
        override fun peekFully(target: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean) =
            true.also { System.arraycopy(data, at.toInt(), target, offset, length) }
    }, targetUs)!!.run { "$type $timeUs $offset" }

    @Test
    fun programStreamSearchFindsPack() {
        // 2.05 s and 2.5 s both lie between the 2 s pack and the 3 s pack. Both resolve to offset
        // 42, four bytes past the start of the second pack at 38, with an unset time.
        assertEquals("0 $UNSET 42", search(2_050_000))
        assertEquals("0 $UNSET 42", search(2_500_000))
        val buffer = seeker.second as ParsableByteArray
        // The peek buffer holds the 90 bytes from position 2 to the end until onSeekFinished
        // empties it.
        assertEquals(stream.size - 2, buffer.limit())
        seeker.onSeekFinished()
        assertEquals(0, buffer.limit())
    }

    @Test
    fun programStreamSearchOutsideWindow() {
        // A target before 1 s gives type -1 with that time and the search position 2. A target
        // past 3 s gives type -2 with that time and offset 88, where the last bytes begin.
        assertEquals("-1 1000000 2", search(500_000))
        assertEquals("-2 3000000 88", search(10_000_000))
        // The pack sits after 20000 zero bytes, past the 20000 bytes the buffer holds, so nothing
        // is found: type -3, offset -1.
        assertEquals("-3 $UNSET -1", search(0, ByteArray(20000) + pack(0), 0))
        assertEquals(20000, (seeker.second as ParsableByteArray).limit())
    }

    // Program association section without its CRC, as a section reader hands it on.
    private fun pat(tableId: Int, b1: Int, vararg p: Int) = pba(bytes(tableId, b1, 9 + p.size * 2, 0, 1, 0xC1, 0, 0,
        *p.toList().chunked(2).flatMap { (n, pid) -> listOf(n shr 8, n, 0xE0 or (pid shr 8), pid) }.toIntArray()))

    /**
     * Puts a section reader on PID 0 whose payload reader is a dispatcher bound to this extractor.
     */
    private fun table(mode: Int) = TsExtractor(mode).apply { sectionReaders.put(0, SectionReader(TaskDispatcher(this))) }

    private fun TsExtractor.consume(section: ParsableByteArray) =
        ((sectionReaders.get(0) as SectionReader).payloadReader as TaskDispatcher).consume(section)

    @Test
    fun programTableRegistersPmtReaders() {
        val ts = table(0)
        // Program 0 is skipped, and programs 1 and 3 share PID 0x100, so one reader is added for
        // 0x100 and one for 0x101. In mode 0 the PID 0 reader is gone, leaving exactly those two.
        ts.consume(pat(0, 0xB0, 0, 0x10, 1, 0x100, 2, 0x101, 3, 0x100))
        assertEquals(2, ts.sectionReaders.size())
        assertEquals(2, ts.remainingPmtCount)
        for (pid in listOf(0x100, 0x101))
            assertEquals(pid, ((ts.sectionReaders.get(pid) as SectionReader).payloadReader as PmtReader).pid)
    }

    @Test
    fun programTableModeTwoAndIgnoredSections() {
        val ts = table(2)
        // In mode 2 the PID 0 reader stays. A section with table id 2 and one whose second byte
        // lacks its top bit are both ignored, so PID 0x200 never gets a reader.
        ts.consume(pat(0, 0xB0, 1, 0x100))
        ts.consume(pat(2, 0xB0, 4, 0x200))
        ts.consume(pat(0, 0x30, 4, 0x200))
        assertNotNull(ts.sectionReaders.get(0))
        assertEquals(2, ts.sectionReaders.size())
        assertEquals(1, ts.remainingPmtCount)
    }

    /**
     * Records the format and flattens each sample's bytes and metadata to strings, in arrival
     * order.
     */
    class Track(val key: Int) : TrackOutput {
        var format: Format? = null
        val samples = ArrayList<String>()
        override fun format(format: Format) { this.format = format }
        override fun sampleData(data: ParsableByteArray, length: Int) {
            samples += ByteArray(length).also { data.readBytes(it, 0, length) }.toList().toString()
        }
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int) {
            samples += "$timeUs $flags $size $offset"
        }
    }

    /**
     * Creates one track per format. The generator yields ids 1 and 3, and the fake keys each track
     * as id times 10 plus track type, giving 13 and 33.
     */
    private fun captions(vararg formats: Format) = ArrayList<Track>().let { tracks ->
        TaskDispatcher(formats.toList()).apply {
            createTracks(object : ExtractorOutput {
                override fun track(id: Int, type: Int) = Track(id * 10 + type).also { tracks += it }
            }, TrackIdGenerator(1, 2))
        } to tracks
    }

    private val userData = bytes(0, 0, 1, 0xB2, 0x47, 0x41, 0x39, 0x34, 3, 0xC2, 0xFF, 0xFC, 0x94, 0x20, 0xFD, 0x80, 0x80)

    @Test
    fun captionTracksGetFormatsAndSamples() {
        val init = listOf(bytes(1))
        val (reader, tracks) = captions(Format(null, "application/cea-608", 1, "en", 1, emptyList()),
            Format(null, "application/cea-708", 0, "de", 2, init))
        // Each track format copies mime type, selection flags, language and accessibility channel,
        // and takes the generated id.
        assertEquals(listOf("13 1 application/cea-608 1 en 1", "33 3 application/cea-708 0 de 2"), tracks.map {
            it.format!!.run { "${it.key} $id $sampleMimeType $selectionFlags $language $accessibilityChannel" } })
        // The initialization data list is passed on as the same object.
        assertSame(init, tracks[1].format!!.initializationData)
        reader.consumeUserData(5000, pba(userData))
        // Every track receives the bytes at indices 11 to 16, then one sample at time 5000 with
        // flags 1, size 6, offset 0.
        for (t in tracks) assertEquals(listOf("[-4, -108, 32, -3, -128, -128]", "5000 1 6 0"), t.samples)
    }

    @Test
    fun captionRejectsOtherInput() {
        // text/vtt is refused while the tracks are being created.
        assertThrows(IllegalArgumentException::class.java) { captions(Format(null, "text/vtt", 0, null, -1, emptyList())) }
        val (reader, tracks) = captions(Format(null, "application/cea-608", 0, null, 1, emptyList()))
        // Changing the byte at index 7, or cutting the data to 8 bytes, produces no samples at
        // all.
        reader.consumeUserData(0, pba(userData.copyOf().also { it[7] = 0x33 }))
        reader.consumeUserData(0, pba(userData.copyOf(8)))
        assertEquals(emptyList<String>(), tracks[0].samples)
    }
}
