// Stand-in for the logging layer (android.util.Log), the observer executor type and cue-group output.
package logging

import android.util.Log
import androidx.media3.common.util.Consumer
import subtitles.SharedInstance
import subtitles.TimedCues
import java.util.concurrent.Executor

interface ObserverExecutor : Executor

object Logs {
    @JvmStatic
    fun debug(tag: String, message: String) = Log.d(tag, message)

    @JvmStatic
    fun warn(tag: String, message: String) = Log.w(tag, message)

    @JvmStatic
    fun error(tag: String, message: String) = Log.e(tag, message)

    @JvmStatic
    fun errorWithCause(tag: String, message: String, cause: Throwable) = Log.e(tag, message, cause)

    /** Emits the cues showing from event [index] up to the next event; an empty group is skipped. */
    @JvmStatic
    fun emitCue(subtitle: SharedInstance, index: Int, output: Consumer<Any?>) {
        val startTimeUs = subtitle.getEventTime(index)
        val cues = subtitle.getCues(startTimeUs)
        if (cues.isNotEmpty()) {
            output.accept(TimedCues(cues, startTimeUs, subtitle.getEventTime(index + 1) - startTimeUs))
        }
    }
}
