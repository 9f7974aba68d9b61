// Stand-in for the video encoder layer: it tracks its state (no hardware encoder here).
package encoder

import android.media.MediaFormat
import android.util.Range

open class Encoder {
    /** "created", "started", "paused" or "released". */
    var state = "created"
        private set

    fun start() {
        state = "started"
    }

    fun pause() {
        state = "paused"
    }

    fun release() {
        state = "released"
    }
}

class EncoderInfo(private val supportedBitrateRange: Range<Int>) {
    fun getSupportedBitrateRange() = supportedBitrateRange
}

class VideoEncoder(val encoderInfo: Any?, val mediaFormat: MediaFormat) : Encoder()
