// Stand-in for the media utility layer (warning log, crypto patterns).
package mediautil

import android.media.MediaCodec
import android.util.Log

object Assert {
    @JvmStatic
    fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
    }
}

object CryptoPatterns {
    @JvmStatic
    fun newPattern() = MediaCodec.CryptoInfo.Pattern(0, 0)
}
