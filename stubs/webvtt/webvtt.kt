// Stand-in for the WebVTT parsing layer: the CSS tokenizer of STYLE blocks, the cue parser and the header check.
package webvtt

import androidx.media3.common.util.ParsableByteArray
import media.ParserException
import java.nio.charset.StandardCharsets
import java.util.regex.Matcher
import java.util.regex.Pattern

/** One rule of a STYLE block; -1 and empty strings mean "not set". */
class WebvttCssStyle {
    var targetId = ""
    var targetTag = ""
    var targetClasses: Set<*> = emptySet<String>()
    var targetVoice = ""
    var fontFamily: String? = null
    var fontColor = 0
    var hasFontColor = false
    var backgroundColor = 0
    var hasBackgroundColor = false
    var linethrough = -1
    var underline = -1
    var bold = -1
    var italic = -1
    var fontSizeUnit = -1
    var fontSize = 0f
    var rubyPosition = -1
    var combineUpright = false
}

class CueInfo(val id: String?, val startTimeUs: Long, val endTimeUs: Long, val text: String, val styles: List<WebvttCssStyle>)

class CssParser {
    val stringBuilder = StringBuilder()
    val styleInput = ParsableByteArray()

    companion object {
        @JvmField
        val VOICE_NAME_PATTERN: Pattern = Pattern.compile("\\[voice=\"([^\"]*)\"\\]")
        @JvmField
        val FONT_SIZE_PATTERN: Pattern = Pattern.compile("^((?:[0-9]*\\.)?[0-9]+)(px|em|%)$")

        private fun peek(input: ParsableByteArray, ahead: Int = 0): Char =
            input.data[input.position + ahead].toInt().toChar()

        private fun isNameChar(c: Char) = c.isLetterOrDigit() || c == '-' || c == '.' || c == '#' || c == '_'

        @JvmStatic
        fun skipWhitespaceAndComments(input: ParsableByteArray) {
            while (input.bytesLeft() > 0) {
                if (peek(input).isWhitespace()) {
                    input.skipBytes(1)
                } else if (input.bytesLeft() >= 2 && peek(input) == '/' && peek(input, 1) == '*') {
                    input.skipBytes(2)
                    while (input.bytesLeft() > 0 && !(input.bytesLeft() >= 2 && peek(input) == '*' && peek(input, 1) == '/')) {
                        input.skipBytes(1)
                    }
                    input.skipBytes(minOf(2, input.bytesLeft()))
                } else {
                    return
                }
            }
        }

        /** A run of name characters, or else one other character; null at the end of input. */
        @JvmStatic
        fun parseNextToken(input: ParsableByteArray, builder: StringBuilder): String? {
            skipWhitespaceAndComments(input)
            if (input.bytesLeft() == 0) return null
            val name = parsePropertyName(input, builder)
            return if (name != "") name else input.readString(1, StandardCharsets.UTF_8)
        }

        @JvmStatic
        fun parsePropertyName(input: ParsableByteArray, builder: StringBuilder): String {
            builder.setLength(0)
            while (input.bytesLeft() > 0 && isNameChar(peek(input))) {
                builder.append(peek(input))
                input.skipBytes(1)
            }
            return builder.toString()
        }
    }
}

object WebvttParserUtil {
    private val HEADER = Pattern.compile("^WEBVTT([ \t].*)?$")

    @JvmStatic
    fun validateWebvttHeaderLine(input: ParsableByteArray) {
        val line = input.readLine(StandardCharsets.UTF_8)
        if (line == null || !HEADER.matcher(line).matches()) {
            throw ParserException("Expected WEBVTT. Got $line")
        }
    }
}

object WebvttCueParser {
    @JvmField
    val CUE_HEADER_PATTERN: Pattern = Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+)(.*)?$")

    /** Reads the payload after a matched timing line; null when the times are malformed. */
    @JvmStatic
    fun parseCue(id: String?, header: Matcher, input: ParsableByteArray, styles: List<*>): CueInfo? {
        val startTimeUs: Long
        val endTimeUs: Long
        try {
            // Group 3, the cue settings, is never read here, whereas media3's WebvttCueParser
            // parses position, line, size and alignment from it.
            startTimeUs = parseTimestampUs(header.group(1)!!)
            endTimeUs = parseTimestampUs(header.group(2)!!)
        } catch (e: NumberFormatException) {
            return null
        }
        val text = StringBuilder()
        while (true) {
            val line = input.readLine(StandardCharsets.UTF_8)
            if (line.isNullOrEmpty()) break
            if (text.isNotEmpty()) text.append('\n')
            text.append(line.trim())
        }
        val payload = text.toString()
        // A style is kept for the whole cue when any one start tag matches it, whereas media3
        // applies a tag, class or voice selector only to the spans it matches.
        val applying = styles.filterIsInstance<WebvttCssStyle>().filter { applies(it, id, payload) }
        return CueInfo(id, startTimeUs, endTimeUs, payload, applying)
    }

    /** `<tag.class1.class2 annotation>`; the annotation of a `v` tag is the voice. */
    private val START_TAG = Pattern.compile("<([^/\\s.>]+)((?:\\.[^\\s.>]+)*)(?:\\s+([^>]*))?>")

    /** The id must match; a tag, class or voice target must all be met by one start tag in the text. */
    private fun applies(style: WebvttCssStyle, id: String?, text: String): Boolean {
        if (style.targetId != "" && style.targetId != id) return false
        if (style.targetTag == "" && style.targetClasses.isEmpty() && style.targetVoice == "") return true
        val tag = START_TAG.matcher(text)
        while (tag.find()) {
            val name = tag.group(1)
            if ((style.targetTag == "" || style.targetTag == name) &&
                tag.group(2).split('.').drop(1).toSet<Any?>().containsAll(style.targetClasses) &&
                (style.targetVoice == "" || (name == "v" && tag.group(3)?.trim() == style.targetVoice))
            ) return true
        }
        return false
    }

    /** "[hh:]mm:ss.ttt" in microseconds. */
    private fun parseTimestampUs(value: String): Long {
        val parts = value.split(".")
        // A timestamp with no fraction, such as "00:05", throws here, so the cue gives null;
        // media3 reads it as whole seconds.
        if (parts.size != 2) throw NumberFormatException(value)
        val seconds = parts[0].split(":").fold(0L) { total, part -> total * 60 + part.toLong() }
        return seconds * 1_000_000 + parts[1].toLong() * 1000
    }
}
