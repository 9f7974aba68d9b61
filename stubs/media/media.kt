// Stand-in for the media format layer: track formats, their builder, MIME normalisation and parse failures.
package media

import java.io.IOException

/**
 * Only a message is kept here, whereas media3's ParserException also carries contentIsMalformed
 * and dataType.
 */
class ParserException(message: String) : IOException(message)

class Format(
    val id: String?, val sampleMimeType: String?, val selectionFlags: Int, val language: String?,
    val accessibilityChannel: Int, val initializationData: List<ByteArray>
)

class FormatBuilder {
    var id: String? = null
    var sampleMimeType: String? = null
    var selectionFlags = 0
    var language: String? = null
    var accessibilityChannel = -1
    var initializationData: List<ByteArray> = emptyList()

    fun build() = Format(id, sampleMimeType, selectionFlags, language, accessibilityChannel, initializationData)
}

object MimeTypes {
    @JvmStatic
    fun normalize(mimeType: String?) = mimeType?.let { androidx.media3.common.MimeTypes.normalizeMimeType(it) }
}
