// Stand-in for the subtitle layer: parser contract, parse options, timed cue groups and the shared subtitle/instance holder.
package subtitles

import androidx.media3.common.util.Consumer
import flutter.FlutterLoader
import webvtt.CueInfo

interface SubtitleParser {
    fun parse(data: ByteArray, offset: Int, length: Int, options: ParseOptions, output: Consumer<Any?>)
    fun parseToLegacySubtitle(data: ByteArray?, offset: Int, length: Int): LegacySubtitle?
    fun getCueReplacementBehavior(): Int
}

class ParseOptions(val startTimeUs: Long, val outputAllCues: Boolean)

class TimedCues(val cues: List<*>, val startTimeUs: Long, val durationUs: Long)

class LegacySubtitle(val cueGroups: List<TimedCues>)

/**
 * Holds a [value], or the cues of a parsed subtitle with their sorted, distinct start and end
 * times. [instance] is the process-wide one, whose value is the host's asset loader.
 */
class SharedInstance(cueInfos: List<*>? = null, var value: Any? = null) {
    private val cues = (cueInfos ?: emptyList<Any?>()).filterIsInstance<CueInfo>().sortedBy { it.startTimeUs }
    val eventTimes: LongArray = cues.flatMap { listOf(it.startTimeUs, it.endTimeUs) }.distinct().sorted().toLongArray()

    fun getEventTime(index: Int) = eventTimes[index]

    /** The index of the first event after [timeUs], or -1 when there is none. */
    fun getNextEventTimeIndex(timeUs: Long) = eventTimes.indexOfFirst { it > timeUs }

    fun getCues(timeUs: Long): List<CueInfo> = ArrayList(cues.filter { it.startTimeUs <= timeUs && timeUs < it.endTimeUs })

    companion object {
        private val shared by lazy { SharedInstance(value = FlutterLoader()) }

        @JvmStatic
        fun instance() = shared
    }
}
