/*
 * Feeds one WebVTT sample through the dispatcher used as a subtitle parser and checks what comes
 * out. The sample has a header, a note, a style sheet and two overlapping cues. The parse helper
 * gathers every TimedCues the parser emits, and summary reduces each group to its start, its
 * duration and its cues' own start times, so timing checks stay short.
 */
package camera.bridge

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import subtitles.ParseOptions
import subtitles.SubtitleParser
import subtitles.TimedCues
import webvtt.CueInfo

@RunWith(RobolectricTestRunner::class)
class WebvttParserTest {
    /**
     * Cue intro runs from 1 s to 3 s and the unnamed cue from 2 s to 4 s; the text after WEBVTT,
     * the Kind line, the NOTE block and the CSS comment must all be skipped.
     */
    private val vtt = """
        WEBVTT - sample
        Kind: captions

        NOTE a comment
        over two lines

        STYLE
        ::cue { color: red; font-size: 50% }
        ::cue(#intro) {
          background-color: blue; font-weight: bold; font-size: big; font-style: italic;
        }
        /* loud bold text */
        ::cue(b.loud) { text-decoration: underline; font-family: Monospace; font-size: 1.5em }
        ::cue(v[voice="Bob"]) { ruby-position: over; text-combine-upright: all; font-size: 12px }

        intro
        00:00:01.000 --> 00:00:03.000 align:start position:10%
        Hello <b.loud>world</b>
        second line

        00:00:02.000 --> 00:00:04.000
        <v.loud Bob>Hi <b>there</b></v>
    """.trimIndent().toByteArray()

    private val parser: SubtitleParser = TaskDispatcher(19, 0.toByte())

    private fun parse(data: ByteArray, startUs: Long = UNSET, all: Boolean = false, offset: Int = 0): List<TimedCues> {
        val out = ArrayList<TimedCues>()
        // Only data[offset, offset + length) is parsed, and groups are kept in the order the
        // parser hands them over.
        parser.parse(data, offset, data.size - offset, ParseOptions(startUs, all)) { out.add(it as TimedCues) }
        return out
    }

    private fun summary(groups: List<TimedCues>) =
        groups.map { g -> Triple(g.startTimeUs, g.durationUs, g.cues.map { (it as CueInfo).startTimeUs }) }

    @Test
    fun parsesStylesAndCues() {
        // Two junk bytes plus offset 2 check that the offset is honoured. The overlap splits time
        // at 2 s and 3 s: [1,2) holds intro, [2,3) both cues and [3,4) the second, each group 1 s
        // long, while each CueInfo keeps its own cue start.
        val groups = parse("xx".toByteArray() + vtt, offset = 2)
        assertEquals(listOf(Triple(1_000_000L, 1_000_000L, listOf(1_000_000L)),
            Triple(2_000_000L, 1_000_000L, listOf(1_000_000L, 2_000_000L)),
            Triple(3_000_000L, 1_000_000L, listOf(2_000_000L))), summary(groups))
        val (first, second) = groups[1].cues.map { it as CueInfo }
        assertEquals("intro", first.id)
        assertEquals(3_000_000L, first.endTimeUs)
        assertEquals("Hello <b.loud>world</b>\nsecond line", first.text)
        assertEquals(null, second.id)
        assertEquals("<v.loud Bob>Hi <b>there</b></v>", second.text)
        // Styles that match intro, in sheet order: ::cue for every cue, #intro by cue id, and
        // b.loud from the tag inside its text.
        val (all, intro, loud) = first.styles
        assertEquals(Color.RED, all.fontColor)
        // Size units expected here: 3 for a percentage, 2 for em, 1 for px and -1 when the value,
        // like big, is not understood.
        assertEquals(3, all.fontSizeUnit)
        assertEquals(50f, all.fontSize)
        assertEquals("intro", intro.targetId)
        assertEquals(Color.BLUE, intro.backgroundColor)
        assertEquals(listOf(1, 1, -1), listOf(intro.bold, intro.italic, intro.fontSizeUnit))
        assertEquals("b", loud.targetTag)
        assertEquals(setOf("loud"), loud.targetClasses)
        assertEquals(1, loud.underline)
        assertEquals("monospace", loud.fontFamily)
        assertEquals(2, loud.fontSizeUnit)
        assertEquals(1.5f, loud.fontSize)
        // b.loud needs a b tag with class loud, and the second cue's loud class sits on v, so it
        // gets only ::cue (the same object as for intro) and the Bob voice style.
        assertEquals(2, second.styles.size)
        assertSame(all, second.styles[0])
        val bob = second.styles[1]
        assertEquals("Bob", bob.targetVoice)
        assertEquals(1, bob.rubyPosition)
        assertTrue(bob.combineUpright)
        assertEquals(listOf(1, 12), listOf(bob.fontSizeUnit, bob.fontSize.toInt()))
    }

    @Test
    fun startTimeAndOutputAllCues() {
        val partial = Triple(2_500_000L, 500_000L, listOf(1_000_000L, 2_000_000L))
        val last = Triple(3_000_000L, 1_000_000L, listOf(2_000_000L))
        val first = Triple(1_000_000L, 1_000_000L, listOf(1_000_000L))
        val both = Triple(2_000_000L, 1_000_000L, listOf(1_000_000L, 2_000_000L))
        // Starting at 2.5 s cuts the [2,3) group to [2.5,3) of 0.5 s, and without all cues the
        // earlier groups are dropped. With all cues they follow the later ones, the former [2,3)
        // group now ending at 2.5 s.
        assertEquals(listOf(partial, last), summary(parse(vtt, 2_500_000L)))
        assertEquals(listOf(partial, last, first, Triple(2_000_000L, 500_000L, partial.third)),
            summary(parse(vtt, 2_500_000L, true)))
        // From exactly 2 s nothing is cut, so [1,2) simply moves to the end.
        assertEquals(listOf(both, last, first), summary(parse(vtt, 2_000_000L, true)))
    }

    @Test
    fun failures() {
        val badHeader = runCatching { parse("WEBVTTX\n\n".toByteArray()) }.exceptionOrNull()
        // A header of WEBVTT followed by other characters is rejected, with a media
        // ParserException wrapped in an IllegalArgumentException.
        assertTrue(badHeader is IllegalArgumentException && badHeader.cause is media.ParserException)
        // A STYLE block after the first cue must fail too.
        val lateStyle = "WEBVTT\n\n00:01.000 --> 00:02.000\nHi\n\nSTYLE\n::cue { color: red }\n".toByteArray()
        assertTrue(runCatching { parse(lateStyle) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun legacySubtitleHasTheSameCues() {
        // Four junk bytes with offset 4; the legacy subtitle must hold the same groups as a plain
        // parse of the sample.
        val framed = parser.parseToLegacySubtitle("junk".toByteArray() + vtt, 4, vtt.size)!!
        assertEquals(summary(parse(vtt)), summary(framed.cueGroups))
    }

    private companion object {
        /**
         * Long.MIN_VALUE + 1, the value media3 uses as C.TIME_UNSET, so parse starts from the
         * beginning by default.
         */
        const val UNSET = -9223372036854775807L
    }
}
