// Stand-in for the media utility layer (checks, colours, crypto patterns); hands on to androidx.media3 where it does the work.
package mediautil

import android.media.MediaCodec
import android.util.Log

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
