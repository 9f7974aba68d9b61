/*
 * Bundles many unrelated interface implementations into one class whose role is fixed by the
 * constructor used: each constructor sets kind and stores that role's state in first and second,
 * which the role's methods cast back. Roles cover tagging images from a wrapped Backend, observer
 * registration, WebVTT parsing with CSS style blocks, timestamp search over peeked bytes,
 * TsExtractor table reading, caption track setup, a data source factory, a toast method channel,
 * camera use-case attach state and stream-spec resolution, location-update registration, codec
 * adapter creation and future callbacks. Only onSuccess and onFailure branch on kind; other
 * methods assume first and second already hold the types they cast to.
 */
package camera.bridge

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Build
import android.os.HandlerThread
import android.os.Trace
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.internal.compat.quirk.ImageCaptureFailedForSpecificCombinationQuirk
import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.C
import androidx.media3.common.text.TextAnnotation
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.ColorParser
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ParsableBitArray
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import api.RendererFactory
import binder.BaseProxy
import camera2.CameraContext
import camera2.CombinationRegistry
import camera2.FieldHolder
import cameraimpl.AsyncCodecAdapter
import cameraimpl.AttachedSurfaceInfo
import cameraimpl.CameraConfig
import cameraimpl.CameraInfoInternal
import cameraimpl.CaptureConfig
import cameraimpl.ConfigFactory
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderProxy
import cameraimpl.Observable
import cameraimpl.Observer
import cameraimpl.ObserverSwapTask
import cameraimpl.ObserverWrapper
import cameraimpl.OptionsBundle
import cameraimpl.PreviewConfig
import cameraimpl.SessionConfig
import cameraimpl.SessionConfigBuilder
import cameraimpl.StreamSpec
import cameraimpl.SupportUtils
import cameraimpl.SurfaceConfig
import cameraimpl.TagBundle
import cameraimpl.UseCaseAttachInfo
import cameraimpl.UseCaseConfig
import channels.MethodCall
import channels.MethodCallHandler
import codec.BufferEnqueuer
import codec.CodecAdapterFactory
import codec.CodecInfo
import codec.CodecRenderer
import codec.HandlerThreadSupplier
import com.google.android.gms.common.Feature
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.base.Ascii
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import core.CaptureException
import core.CoreUtils
import core.ImageProxy
import core.SettableImageProxy
import core.UseCase
import dual.DualSurfaceEdge
import encoder.Encoder
import encoder.EncoderInfo
import encoder.VideoEncoder
import executors.CameraExecutors
import extractor.CaptionReader
import extractor.ExtractorInput
import extractor.ExtractorOutput
import extractor.TimestampSearchResult
import extractor.TimestampSeeker
import extractor.TrackOutput
import extras.PmtReader
import flutter.FlutterLoader
import listeners.RemoteCall
import location.Backend
import location.LegacyRequest
import location.ListenerTransport
import location.LocationClient
import location.LocationServiceProxy
import location.LocationUpdate
import location.Parcels
import location.Registration
import location.ResultCallback
import location.StatusCallback
import logging.Logs
import logging.ObserverExecutor
import media.Format
import media.FormatBuilder
import media.MimeTypes
import media.ParserException
import mediautil.Assert
import mediautil.CryptoPatterns
import pigeon.PigeonRegistrar
import playback.Renderers
import preconditions.Preconditions
import processing.EncoderSetup
import processing.OutConfig
import processing.SurfaceEdge
import processing.SurfaceOutput
import quirks.DeviceQuirks
import recorder.ActiveRecording
import recorder.EncoderCallback
import recorder.Recorder
import recorder.RecorderState
import recorder.SetupRetry
import recorder.StatusEvent
import renderers.ConfiguredRenderer
import renderers.RendererConfig
import renderers.RendererListener
import renderers.RendererProvider
import results.MethodResult
import scheduling.ExecutorHandoff
import streamspec.ConfigPair
import streamspec.ConfigSpecResolver
import streamspec.ImageInfoWrapper
import streamspec.StreamConfigs
import subtitles.LegacySubtitle
import subtitles.ParseOptions
import subtitles.SharedInstance
import subtitles.SubtitleParser
import subtitles.TimedCues
import support.Checks
import support.Geometry
import surfaces.CaptureTypes
import surfaces.ImmutableImageInfo
import toast.ToastCallback
import ts.PsUtil
import ts.ScrReader
import ts.SectionPayloadReader
import ts.SectionReader
import ts.TrackIdGenerator
import ts.TsExtractor
import webvtt.CssParser
import webvtt.CueInfo
import webvtt.WebvttCssStyle
import webvtt.WebvttCueParser
import webvtt.WebvttParserUtil
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.Collections
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Multi-purpose object whose behaviour is selected by [kind]; [first] and [second] hold the
 * state used by the selected role.
 */
class TaskDispatcher : FutureCallback<Any?>, ImageReaderProxy, Observable, DataSource.Factory, RemoteCall,
    MethodCallHandler, SubtitleParser, TimestampSeeker, SectionPayloadReader,
    RendererProvider, CodecAdapterFactory {
    /**
     * Chooses the branch taken in onSuccess and onFailure (1, 3, 18, 20, 26, or any other value
     * for video-encoder setup). Constructors also record it for the other roles, e.g. 5 for
     * use-case attach state, 19 for the WebVTT parser, 21 for timestamp search, 22 for the table
     * reader, 23 for caption tracks and 29 for codec adapters.
     */
    @JvmField
    var kind: Int = 0
    /**
     * Primary state of the current role: for example the wrapped Backend, the source HashMap for
     * getUnmodifiableMap, the camera id string, the application Context, the TimestampAdjuster,
     * the caption Format list or the callback-thread supplier. Methods cast it without checking,
     * so it must match the role the constructor set up.
     */
    @JvmField
    var first: Any? = null
    /**
     * Secondary state of the current role, often mutable: the cached unmodifiable map, the pending
     * ProcessingRequest read once by wrapImage, the observer map, the shared scan buffer, the
     * use-case map, the current Toast, the TsExtractor or the TrackOutput array. clearReferences
     * and the cancel method call set it back to null.
     */
    @JvmField
    var second: Any? = null

    /**
     * General form for callers that supply kind and both slots directly; nothing here ties the two
     * values to the kind.
     */
    constructor(kind: Int, first: Any?, second: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Copies the HashMap in first into an unmodifiable map on the first call and caches it in
     * second; later calls return the cached copy, so changes made to first afterwards are not
     * seen. The lock on this object keeps two concurrent first calls from building two different
     * copies. Requires first to be a HashMap, as the kind 11 constructor sets it.
     */
    @Synchronized
    fun getUnmodifiableMap(): Map<Any?, Any?> {
        if (second == null) {
            second = Collections.unmodifiableMap(HashMap<Any?, Any?>(first as HashMap<Any?, Any?>));
        }
        return second as Map<Any?, Any?>
    }

    /**
     * Wraps an image from the backend with its own size and timestamp and a TagBundle. When a
     * ProcessingRequest is pending in second, the bundle maps request.tagKey to the request's
     * first stage id; otherwise it is TagBundle.EMPTY. A null image returns null without consuming
     * the pending request.
     */
    fun wrapImage(image: ImageProxy?): SettableImageProxy? {
        if (image == null)
            return null
        val tagBundle: TagBundle = if (second == null) {
            TagBundle.EMPTY
        } else {
            val request = second as ProcessingRequest
            val map = ArrayMap<String, Any?>()
            map.put(request.tagKey, request.stageIds.get(0))
            TagBundle(map)
        }
        // Clearing the request here means only the first image wrapped after a request is tagged;
        // the next one gets TagBundle.EMPTY unless a new request is stored. onFailure kind 1 can
        // also clear it when the request is aborted.
        second = null
        return SettableImageProxy(
            image, Size(
                image.getWidth(), image.getHeight()
            ), ImageInfoWrapper(ImmutableImageInfo(null, tagBundle, image.getImageInfo().getTimestamp()))
        )
    }

    /**
     * Does nothing; consume works only from the ParsableBitArray and TsExtractor passed to the
     * constructor.
     */
    override fun init(adjuster: TimestampAdjuster?, output: ExtractorOutput?, idGenerator: TrackIdGenerator?) {
    }

    /**
     * Does nothing for any role; no state is cleared here.
     */
    override fun reset() {
    }

    /**
     * Resets the shared scan buffer to the empty array, so the up to 20000 bytes peeked by
     * searchForTimestamp are not kept after the seek ends.
     */
    override fun onSeekFinished() {
        val emptyBytes = Util.EMPTY_BYTE_ARRAY
        val buffer = second as ParsableByteArray
        buffer.reset(emptyBytes, emptyBytes.size)
    }

    /**
     * Looks up the observer's wrapper under the lock on the map in second, the same lock
     * addObserver holds. The wrapper is marked inactive before it is handed to a background
     * PairRunnable; an observer that was never added is a no-op.
     */
    override fun removeObserver(observer: Observer?) {
        synchronized(second as HashMap<Any?, Any?>) {
            val wrapper = (second as HashMap<Any?, Any?>).remove(observer) as ObserverWrapper?
            if (wrapper != null) {
                wrapper.active.set(false)
                CameraExecutors.background().execute(PairRunnable(10, this, wrapper))
            }
        }
    }

    /**
     * Drops both references; any method that casts first or second afterwards fails.
     */
    fun clearReferences() {
        first = null
        second = null
    }

    /**
     * Adding the same observer again replaces its wrapper: the old one is marked inactive and the
     * map entry points at a new wrapper for the given executor. Both wrappers, the old one
     * possibly null, go to an ObserverSwapTask on the background executor. Holding the map's lock
     * keeps this ordered with removeObserver.
     */
    override fun addObserver(executor: Executor?, observer: Observer?) {
        synchronized(second as HashMap<Any?, Any?>) {
            val oldWrapper = (second as HashMap<Any?, Any?>).get(observer) as ObserverWrapper?
            if (oldWrapper != null) {
                oldWrapper.active.set(false)
            }
            val newWrapper = ObserverWrapper(executor as ObserverExecutor?, observer)
            (second as HashMap<Any?, Any?>).put(observer, newWrapper)
            CameraExecutors.background().execute(ObserverSwapTask(this, oldWrapper, newWrapper, 0))
        }
    }

    /**
     * Builds a CodecRenderer from a renderer made by the RendererFactory in first and the list in
     * second, passing 2 as its first argument; each call creates a new renderer.
     */
    override fun createRenderers(): Renderers? {
        return CodecRenderer(2, (first as RendererFactory).create(), second as List<*>?)
    }

    /**
     * Same shape as createRenderers, but the renderer is a ConfiguredRenderer built from the given
     * config and listener; first is not read.
     */
    override fun createRenderersFor(config: RendererConfig?, listener: RendererListener?): Renderers? {
        val renderer = ConfiguredRenderer(config, listener)
        val list = second as List<*>?
        return CodecRenderer(2, renderer, list)
    }

    /**
     * Each call makes a new DefaultDataSource wrapping a new upstream source from the HTTP factory
     * in second, using the application context stored by the constructor.
     */
    override fun createDataSource(): DataSource {
        val upstream = (second as DefaultHttpDataSource.Factory).createDataSource()
        val context = first as Context
        return DefaultDataSource(context, upstream)
    }

    override fun parseToLegacySubtitle(data: ByteArray?, offset: Int, length: Int): LegacySubtitle? {
        return SupportUtils.toLegacySubtitle(this, data, offset, length)
    }

    /**
     * Peeks up to 20000 bytes from the current position without consuming input, scans them for
     * the 4-byte value 442 and reads the SCR after each match, converted through the
     * TimestampAdjuster in first. The first adjusted time above the target decides: if no earlier
     * SCR was usable, type -1 with that time and searchStart; otherwise type 0 at the offset saved
     * with the previous SCR. A time within 100000 below the target returns type 0 at the current
     * position.
     */
    override fun searchForTimestamp(input: ExtractorInput, targetTimestamp: Long): TimestampSearchResult? {
        val searchStart = input.position
        val maxBytes = 20000
        // Never more than the bytes remaining in the input. Example: length 50000 and position
        // 45000 give min(20000, 5000) = 5000 bytes.
        val bytesToSearch: Int = Math.min(maxBytes.toLong(), input.length - searchStart).toInt()
        val buffer = second as ParsableByteArray
        buffer.reset(bytesToSearch)
        input.peekFully(buffer.data, 0, bytesToSearch, false)
        // Offsets relative to searchStart: lastPackStart is the position after the last SCR lying
        // at least 100000 below the target, lastPackEnd the position reached after stepping over
        // the most recent matched pack. lastScrTimeUs stays C.TIME_UNSET until a usable SCR is
        // read.
        var lastPackEnd = -1
        var lastPackStart = -1
        var lastScrTimeUs = C.TIME_UNSET
        while (buffer.bytesLeft() >= 4) {
            val data = buffer.data
            // A match consumes the 4 bytes and the SCR; a miss advances one byte, so matches are
            // found at any alignment.
            if (PsUtil.peekIntAt(buffer.position, data) == 442) {
                buffer.skipBytes(4)
                val scrValue = ScrReader.readScrValue(buffer)
                // An unset SCR skips the comparisons, but the pack is still stepped over below and
                // lastPackEnd still moves.
                if (scrValue != C.TIME_UNSET) {
                    val scrTimeUs = (first as TimestampAdjuster).adjustTsTimestamp(scrValue)
                    if (scrTimeUs > targetTimestamp) {
                        if (lastScrTimeUs == C.TIME_UNSET) {
                            return TimestampSearchResult(-1, scrTimeUs, searchStart)
                        }
                        // The target lies between the previous SCR and this one, so the offset
                        // saved with the previous SCR is returned.
                        return TimestampSearchResult(0, C.TIME_UNSET, searchStart + lastPackStart)
                    } else if (scrTimeUs + 100000L > targetTimestamp) {
                        val packStart = searchStart + buffer.position.toLong()
                        return TimestampSearchResult(0, C.TIME_UNSET, packStart)
                    }
                    lastPackStart = buffer.position
                    lastScrTimeUs = scrTimeUs
                }
                // Steps over the rest of the pack header. Fewer than 10 bytes left, or a stuffing
                // or header length larger than what remains, moves the position to the limit,
                // which ends the outer loop.
                val limit = buffer.limit()
                if (buffer.bytesLeft() < 10) {
                    buffer.setPosition(limit)
                } else {
                    buffer.skipBytes(9)
                    // After 9 more bytes, only the low 3 bits of this byte count as stuffing
                    // length, so 0 to 7 bytes are skipped.
                    val stuffingLength = buffer.readUnsignedByte() and 7
                    if (buffer.bytesLeft() < stuffingLength) {
                        buffer.setPosition(limit)
                    } else {
                        buffer.skipBytes(stuffingLength)
                        if (buffer.bytesLeft() >= 4) {
                            val headerData = buffer.data
                            // An optional block starting with the value 443 is skipped using its
                            // 16-bit length.
                            if (PsUtil.peekIntAt(buffer.position, headerData) == 443) {
                                buffer.skipBytes(4)
                                val headerLength = buffer.readUnsignedShort()
                                if (buffer.bytesLeft() < headerLength) {
                                    buffer.setPosition(limit)
                                } else {
                                    buffer.skipBytes(headerLength)
                                }
                            }
                            // Skips following packets: stops at the value 442 or 441, or at any 4
                            // bytes whose upper three bytes do not equal 1. Each skipped packet
                            // uses its 16-bit length, clamped to the buffer limit, so a truncated
                            // packet ends the scan.
                            while (buffer.bytesLeft() >= 4) {
                                val packetData = buffer.data
                                var nextStartCode = PsUtil.peekIntAt(buffer.position, packetData)
                                if (nextStartCode == 442 || nextStartCode == 441) {
                                    break
                                }
                                nextStartCode = nextStartCode ushr 8
                                if (nextStartCode != 1) {
                                    break
                                }
                                buffer.skipBytes(4)
                                if (buffer.bytesLeft() < 2) {
                                    buffer.setPosition(limit)
                                    break
                                }
                                val packetLength = buffer.readUnsignedShort()
                                buffer.setPosition(Math.min(buffer.limit(), buffer.position + packetLength))
                            }
                        } else {
                            buffer.setPosition(limit)
                        }
                    }
                }
                // Recorded for every matched pack, including ones whose SCR was unset.
                lastPackEnd = buffer.position
            } else {
                buffer.skipBytes(1)
            }
        }
        // Reached when no SCR exceeded or came within 100000 of the target: type -2 with the last
        // SCR time and the end of the last pack, or NOT_FOUND when no usable SCR was read in the
        // window.
        return if (lastScrTimeUs != C.TIME_UNSET) TimestampSearchResult(
            -2,
            lastScrTimeUs,
            searchStart + lastPackEnd
        ) else TimestampSearchResult.NOT_FOUND
    }

    override fun getImageFormat(): Int {
        return (first as Backend).getImageFormat();
    }

    override fun getMaxImages(): Int {
        return (first as Backend).getMaxImages();
    }

    /**
     * The listener is wrapped in a ListenerAdapter that is also given this proxy, and registered
     * on the backend with the caller's executor.
     */
    override fun setOnImageAvailableListener(listener: ImageAvailableListener?, executor: Executor?) {
        val adapter = ListenerAdapter(0, this, listener)
        (first as Backend).setOnImageAvailableListener(adapter, executor)
    }

    /**
     * Reads one table section: the first byte must be 0 and the second byte's top bit set,
     * otherwise the section is ignored. After 6 more bytes the rest is taken as 4-byte entries; a
     * remainder under 4 bytes is not read, e.g. 14 bytes give 3 entries. Each entry holds a 16-bit
     * program number, 3 skipped bits and a 13-bit pid. Each nonzero program whose pid has no
     * reader yet gets a SectionReader wrapping a PmtReader and raises remainingPmtCount; repeated
     * pids are counted once.
     */
    override fun consume(data: ParsableByteArray) {
        if (data.readUnsignedByte() != 0 || (data.readUnsignedByte() and 128) == 0) {
            return
        }
        data.skipBytes(6)
        val programCount: Int = (data.bytesLeft() / 4)
        var index = 0
        while (index < programCount) {
            // The same 4-byte bit array from the constructor is refilled for each entry, so its
            // position must be reset to 0 first.
            val bits = first as ParsableBitArray
            data.readBytes(bits.data, 0, 4)
            bits.setPosition(0)
            val programNumber = bits.readBits(16)
            bits.skipBits(3)
            // Program number 0 adds no reader; its 13 bits are skipped.
            if (programNumber == 0) {
                bits.skipBits(13)
            } else {
                val pid = bits.readBits(13)
                if ((second as TsExtractor).sectionReaders.get(pid) == null) {
                    (second as TsExtractor).sectionReaders.put(pid, SectionReader(PmtReader((second as TsExtractor), pid)))
                    (second as TsExtractor).remainingPmtCount++
                }
            }
            index += 1
        }
        // In every mode except 2, the reader registered under key 0 is removed after one section
        // has been read.
        if ((second as TsExtractor).mode != 2) {
            (second as TsExtractor).sectionReaders.remove(0)
        }
    }

    /**
     * Parses a WebVTT byte range into cues and passes them to output. The shared buffer in first
     * is limited to offset + length and positioned at offset; an invalid header line becomes an
     * IllegalArgumentException wrapping the ParserException. Lines up to the first empty line
     * belong to the header and are skipped. Each following block is classified by its first line,
     * then the position is moved back so the block's handler reads that line again.
     */
    override fun parse(data: ByteArray, offset: Int, length: Int, options: ParseOptions, output: Consumer<Any?>) {
        val parsable = first as ParsableByteArray
        parsable.reset(data, offset + length)
        parsable.setPosition(offset)
        val definedStyles = ArrayList<Any?>()
        try {
            WebvttParserUtil.validateWebvttHeaderLine(parsable)
        } catch (e: ParserException) {
            throw IllegalArgumentException(e)
        }
        while (!TextUtils.isEmpty(parsable.readLine(StandardCharsets.UTF_8))) {
        }
        val cueInfos = ArrayList<Any?>()
        while (true) {
            // 0: end of input, 1: comment block, 2: style block, 3: cue
            var lineStart = 0
            // Always set on the first pass: STYLE must match exactly, NOTE only as a prefix, and
            // every other non-null line, even a blank one, counts as a cue.
            var event = -1
            while (event == -1) {
                lineStart = parsable.position
                val line = parsable.readLine(StandardCharsets.UTF_8)
                if (line == null) {
                    event = 0
                    continue
                }
                if ("STYLE" == line) {
                    event = 2
                    continue
                }
                if (line.startsWith("NOTE")) {
                    event = 1
                    continue
                }
                event = 3
            }
            parsable.setPosition(lineStart)
            if (event == 0) {
                break
            }
            if (event == 1) {
                // A comment block is skipped up to and including the next empty line or the end of
                // input.
                while (!TextUtils.isEmpty(parsable.readLine(StandardCharsets.UTF_8))) {
                }
                continue
            }
            if (event == 2) {
                // Style blocks are accepted only before the first parsed cue; a cue block that
                // failed to parse does not count.
                if (!cueInfos.isEmpty()) {
                    throw IllegalArgumentException("A style block was found after the first cue.")
                }
                // Drops the STYLE line, then finds the block's end at the next empty line; the CSS
                // input is pointed at the same bytes between blockStart and blockEnd.
                parsable.readLine(StandardCharsets.UTF_8)
                val cssParser = second as CssParser
                val stringBuilder = cssParser.stringBuilder
                stringBuilder.setLength(0)
                val blockStart = parsable.position
                while (!TextUtils.isEmpty(parsable.readLine(StandardCharsets.UTF_8))) {
                }
                val blockData = parsable.data
                val blockEnd = parsable.position
                val input = cssParser.styleInput
                input.reset(blockData, blockEnd)
                input.setPosition(blockStart)
                val styles = ArrayList<Any?>()
                // Each pass reads one rule. A rule that does not begin with ::cue, has a malformed
                // selector or lacks the opening brace ends style parsing for the rest of the
                // block, dropping any later rules.
                while (true) {
                    CssParser.skipWhitespaceAndComments(input)
                    var selector: String?
                    if (input.bytesLeft() >= 5 && "::cue" == input.readString(5, StandardCharsets.UTF_8)) {
                        val selectorStart = input.position
                        val token = CssParser.parseNextToken(input, stringBuilder)
                        if (token != null) {
                            // ::cue followed directly by { gives an empty selector; the position
                            // is moved back so the brace is read again by the check below.
                            if ("{" == token) {
                                input.setPosition(selectorStart)
                                selector = ""
                            } else {
                                // For ::cue( the raw bytes are scanned to the first ), and the
                                // text between is trimmed into the selector; a closing ) token
                                // must follow or the rule is rejected. Example: ::cue(c.red) gives
                                // selector c.red.
                                if ("(" == token) {
                                    var position = input.position
                                    val limit = input.limit()
                                    var closed = false
                                    while (position < limit && !closed) {
                                        val bytes = input.data
                                        val next = position + 1
                                        closed = bytes[position].toInt().toChar() == ')'
                                        position = next
                                    }
                                    position--
                                    selector = input.readString(position - input.position, StandardCharsets.UTF_8)
                                        .trim { it <= ' ' }
                                } else {
                                    selector = null
                                }
                                if (")" != CssParser.parseNextToken(input, stringBuilder)) {
                                    selector = null
                                }
                            }
                        } else {
                            selector = null
                        }
                    } else {
                        selector = null
                    }
                    if (selector == null || "{" != CssParser.parseNextToken(input, stringBuilder)) {
                        break
                    }
                    // A new style starts from cleared fields; -1 marks decoration, weight, style
                    // and font-size unit as not set.
                    val style = WebvttCssStyle()
                    style.targetId = ""
                    style.targetTag = ""
                    style.targetClasses = Collections.EMPTY_SET
                    style.targetVoice = ""
                    style.fontFamily = null
                    style.hasFontColor = false
                    style.hasBackgroundColor = false
                    style.linethrough = -1
                    style.underline = -1
                    style.bold = -1
                    style.italic = -1
                    style.fontSizeUnit = -1
                    style.rubyPosition = TextAnnotation.POSITION_UNKNOWN
                    style.combineUpright = false
                    // A non-empty selector is split in this order: a [..] part gives targetVoice
                    // when it matches VOICE_NAME_PATTERN and is then removed; the rest is split on
                    // literal dots; the first piece is tag#id and the others become classes.
                    // Example: c#intro.red.big gives tag c, id intro and classes red and big.
                    if ("" != selector) {
                        var target: String = selector
                        val voiceStart = target.indexOf('[')
                        if (voiceStart != -1) {
                            val matcher = CssParser.VOICE_NAME_PATTERN.matcher(target.substring(voiceStart))
                            if (matcher.matches()) {
                                val voice = matcher.group(1)!!
                                style.targetVoice = voice
                            }
                            target = target.substring(0, voiceStart)
                        }
                        val parts = target.split(".").toTypedArray()
                        val tagAndId = parts[0]
                        val idStart = tagAndId.indexOf('#')
                        if (idStart != -1) {
                            style.targetTag = tagAndId.substring(0, idStart)
                            style.targetId = tagAndId.substring(idStart + 1)
                        } else {
                            style.targetTag = tagAndId
                        }
                        if (parts.size > 1) {
                            val classes = Arrays.copyOfRange(parts, 1, parts.size)
                            style.targetClasses = HashSet<String>(Arrays.asList(*classes))
                        }
                    }
                    var blockEnded = false
                    var token: String? = null
                    // Reads declarations until a } token or end of input. A declaration needs a
                    // non-empty property name followed by :, otherwise it is skipped; the position
                    // is moved back first so the name is read from the token's start.
                    while (!blockEnded) {
                        val propertyStart = input.position
                        token = CssParser.parseNextToken(input, stringBuilder)
                        blockEnded = !(token != null && "}" != token)
                        if (!blockEnded) {
                            input.setPosition(propertyStart)
                            CssParser.skipWhitespaceAndComments(input)
                            val property = CssParser.parsePropertyName(input, stringBuilder)
                            if ("" != property && ":" == CssParser.parseNextToken(input, stringBuilder)) {
                                CssParser.skipWhitespaceAndComments(input)
                                // Value tokens are joined until ; or }, and the terminator's
                                // position is restored so it is read again below. If the input
                                // ends first the value is null and the declaration is dropped.
                                val builder = StringBuilder()
                                var valueEnded = false
                                while (true) {
                                    val value: String?
                                    if (!valueEnded) {
                                        val valueStart = input.position
                                        val part = CssParser.parseNextToken(input, stringBuilder)
                                        if (part != null) {
                                            if ("}" != part && ";" != part) {
                                                builder.append(part)
                                                continue
                                            }
                                            input.setPosition(valueStart)
                                            valueEnded = true
                                            continue
                                        }
                                        value = null
                                    } else {
                                        value = builder.toString()
                                    }
                                    if (value != null && "" != value) {
                                        val valueEnd = input.position
                                        // ; is consumed, } is left for the block loop to end on,
                                        // and any other token drops the declaration. Example:
                                        // color: red; sets fontColor from red and hasFontColor to
                                        // true.
                                        val terminator = CssParser.parseNextToken(input, stringBuilder)
                                        if (";" != terminator) {
                                            if ("}" != terminator) {
                                                break
                                            }
                                            input.setPosition(valueEnd)
                                        }
                                        if ("color" == property) {
                                            style.fontColor = ColorParser.parseCssColor(value)
                                            style.hasFontColor = true
                                            break
                                        }
                                        if ("background-color" == property) {
                                            style.backgroundColor = ColorParser.parseCssColor(value)
                                            style.hasBackgroundColor = true
                                            break
                                        }
                                        // Only over and under change rubyPosition; any other value
                                        // leaves POSITION_UNKNOWN.
                                        if ("ruby-position" == property) {
                                            if ("over" == value) {
                                                style.rubyPosition = TextAnnotation.POSITION_BEFORE
                                                break
                                            }
                                            if ("under" == value) {
                                                style.rubyPosition = TextAnnotation.POSITION_AFTER
                                            }
                                            break
                                        }
                                        if ("text-combine-upright" == property) {
                                            // True for all or any value starting with digits.
                                            style.combineUpright = "all" == value || value.startsWith("digits")
                                            break
                                        }
                                        // Only the listed values set a flag; other
                                        // text-decoration, font-weight or font-style values leave
                                        // the field at -1.
                                        if ("text-decoration" == property) {
                                            if ("underline" == value) {
                                                style.underline = 1
                                            }
                                            break
                                        }
                                        if ("font-family" == property) {
                                            style.fontFamily = Ascii.toLowerCase(value)
                                            break
                                        }
                                        if ("font-weight" == property) {
                                            if ("bold" == value) {
                                                style.bold = 1
                                            }
                                            break
                                        }
                                        if ("font-style" == property) {
                                            if ("italic" == value) {
                                                style.italic = 1
                                            }
                                            break
                                        }
                                        // The value is lowercased and matched against
                                        // FONT_SIZE_PATTERN: group 2 picks the unit (% is 3, em 2,
                                        // px 1) and group 1 is parsed as the size. A non-matching
                                        // value only logs a warning. Example: group 1 of 120 and
                                        // group 2 of % give unit 3 and size 120.0.
                                        if ("font-size" == property) {
                                            val lowerValue = Ascii.toLowerCase(value)
                                            val matcher = CssParser.FONT_SIZE_PATTERN.matcher(lowerValue)
                                            if (!matcher.matches()) {
                                                Assert.logWarning("WebvttCssParser", "Invalid font-size: '" + value + "'.")
                                                break
                                            }
                                            val unit = matcher.group(2)!!
                                            when (unit) {
                                                "%" -> style.fontSizeUnit = 3
                                                "em" -> style.fontSizeUnit = 2
                                                "px" -> style.fontSizeUnit = 1
                                                else -> throw IllegalStateException()
                                            }
                                            val size = matcher.group(1)!!
                                            style.fontSize = java.lang.Float.parseFloat(size)
                                        }
                                    }
                                    break
                                }
                            }
                        }
                    }
                    // Only a rule closed by } is kept; one cut off by the end of input is dropped.
                    if ("}" == token) {
                        styles.add(style)
                    }
                }
                // Styles go into definedStyles, which every later cue in this call is parsed
                // against.
                definedStyles.addAll(styles)
                continue
            }
            // A cue's header line either comes first or follows one identifier line, which is
            // trimmed and passed as the cue id. If neither of the first two lines matches
            // CUE_HEADER_PATTERN, the block yields no cue, and those lines are already consumed.
            if (event == 3) {
                val charset = StandardCharsets.UTF_8
                val firstLine = parsable.readLine(charset)
                val cueInfo: CueInfo?
                if (firstLine == null) {
                    cueInfo = null
                } else {
                    val pattern = WebvttCueParser.CUE_HEADER_PATTERN
                    val matcher = pattern.matcher(firstLine)
                    if (matcher.matches()) {
                        cueInfo = WebvttCueParser.parseCue(null, matcher, parsable, definedStyles)
                    } else {
                        val secondLine = parsable.readLine(charset)
                        if (secondLine != null) {
                            val secondMatcher = pattern.matcher(secondLine)
                            if (secondMatcher.matches()) {
                                cueInfo = WebvttCueParser.parseCue(
                                    firstLine.trim { it <= ' ' }, secondMatcher, parsable, definedStyles
                                )
                            } else {
                                cueInfo = null
                            }
                        } else {
                            cueInfo = null
                        }
                    }
                }
                if (cueInfo != null) {
                    cueInfos.add(cueInfo)
                }
            }
        }
        // The events of all parsed cues are built into a SharedInstance; output then starts at
        // options.startTimeUs.
        val subtitle = SharedInstance(cueInfos)
        val startTimeUs = options.startTimeUs
        val eventTimes = subtitle.eventTimes
        var startIndex: Int
        // startIndex is the first event to emit whole: 0 when no start time is set,
        // eventTimes.size when getNextEventTimeIndex reports none, and one earlier when the event
        // before it lies exactly at the start. Example: a returned index 2 with getEventTime(1)
        // equal to startTimeUs gives 1.
        if (startTimeUs == C.TIME_UNSET) {
            startIndex = 0
        } else {
            startIndex = subtitle.getNextEventTimeIndex(startTimeUs)
            if (startIndex == -1) {
                startIndex = eventTimes.size
            }
            if (startIndex > 0 && subtitle.getEventTime(startIndex - 1) == startTimeUs) {
                startIndex--
            }
        }
        var emittedPartial: Int
        // When the start falls strictly before the next event and cues are active at it, the piece
        // from the start to that event is emitted first. Example: start 1500000 and next event
        // 2000000 give a TimedCues of duration 500000.
        if (startTimeUs != C.TIME_UNSET && startIndex < eventTimes.size) {
            val cues = subtitle.getCues(startTimeUs)
            val nextEventTime = subtitle.getEventTime(startIndex)
            if (!cues.isEmpty()) {
                val start = options.startTimeUs
                if (start < nextEventTime) {
                    output.accept(TimedCues(cues, start, nextEventTime - start))
                    emittedPartial = 1
                } else {
                    emittedPartial = 0
                }
            } else {
                emittedPartial = 0
            }
        } else {
            emittedPartial = 0
        }
        // Events from startIndex to the end are emitted in order through Logs.emitCue.
        for (index in startIndex until eventTimes.size) {
            Logs.emitCue(subtitle, index, output)
        }
        // With outputAllCues the earlier events follow the later ones. When a piece was split at
        // the start, startIndex steps back so that event is not emitted whole, and its part before
        // the start is emitted last. Continuing the example with event 1 at 1000000: event 0 is
        // emitted, then the cues at the start from 1000000 for 500000.
        if (options.outputAllCues) {
            if (emittedPartial != 0) {
                startIndex--
            }
            for (index in 0 until startIndex) {
                Logs.emitCue(subtitle, index, output)
            }
            if (emittedPartial != 0) {
                output.accept(
                    TimedCues(
                        subtitle.getCues(startTimeUs),
                        subtitle.getEventTime(startIndex),
                        startTimeUs - subtitle.getEventTime(startIndex)
                    )
                )
            }
        }
    }

    /**
     * Both acquire methods pass the backend's image through wrapImage, so a pending request in
     * second tags whichever image is acquired first.
     */
    override fun acquireLatestImage(): ImageProxy? {
        return wrapImage((first as Backend).acquireLatestImage())
    }

    override fun acquireNextImage(): ImageProxy? {
        return wrapImage((first as Backend).acquireNextImage())
    }

    override fun clearOnImageAvailableListener() {
        (first as Backend).clearOnImageAvailableListener()
    }

    override fun close() {
        (first as Backend).close()
    }

    override fun getCueReplacementBehavior(): Int {

        return 1;
    }

    override fun getWidth(): Int {
        return (first as Backend).getWidth()
    }

    override fun getHeight(): Int {
        return (first as Backend).getHeight()
    }

    override fun getSurface(): Surface? {
        return (first as Backend).getSurface()
    }

    /**
     * Needs at least 9 bytes: a 4-byte start code, a 4-byte identifier and a 1-byte type code.
     * Only the combination 434, 1195456820 and 3 passes the rest to CaptionReader, which writes to
     * the TrackOutput array createTracks fills. With fewer than 9 bytes nothing is read; otherwise
     * the 9 bytes are consumed even on a mismatch.
     */
    fun consumeUserData(timeUs: Long, data: ParsableByteArray) {

        if (data.bytesLeft() >= 9) {
            val userDataStartCode = data.readInt()
            val userIdentifier = data.readInt()
            val userDataTypeCode = data.readUnsignedByte()
            if (userDataStartCode == 434 && userIdentifier == 1195456820 && userDataTypeCode == 3) {
                CaptionReader.consumeCcData(timeUs, data, second as Array<TrackOutput?>)
            }
        }
    }

    /**
     * Returns a future completed by a FutureResolver given this object and 2.
     */
    override fun fetchData(): ListenableFuture<Any?> {
        return CallbackToFutureAdapter.getFuture(FutureResolver(this, 2))
    }

    /**
     * Handles two channel methods: showToast builds and shows a toast and stores it in second,
     * cancel cancels the stored toast; any other method gets notImplemented. Gravity is top or
     * center by name and bottom for anything else; length is long only for the value long.
     */
    override fun handleMethodCall(call: MethodCall, result: MethodResult) {
        if (call.method == "showToast") {
            val toasterString = call.argument("msg").toString()
            val lengthString = call.argument("length").toString()
            val gravityString = call.argument("gravity").toString()
            val color = call.argument("bgcolor") as Number?
            val textColor = call.argument("textcolor") as Number?
            val fontSize = call.argument("fontSize") as Number?
            val fontAsset = call.argument("fontAsset") as String?

            val gravity = when (gravityString) {
                "top" -> Gravity.TOP
                "center" -> Gravity.CENTER
                else -> Gravity.BOTTOM
            }
            val length = when (lengthString) {
                "long" -> Toast.LENGTH_LONG
                else -> Toast.LENGTH_SHORT
            }

            val context = (first as Context)
            // A background color selects the custom layout: the round_rect drawable is tinted with
            // the color using SRC_IN and set behind the text, and font size and text color apply
            // when given. Without it a standard text toast is made.
            if (color != null) {
                val inflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val layout = inflater.inflate(R.layout.layout_custom_toast, null)

                // Set Background
                val tv = layout.findViewById(R.id.textViewBackground) as TextView
                tv.text = toasterString
                val shapeDrawable = context.getDrawable(R.drawable.round_rect)!!
                shapeDrawable.setColorFilter(color.toInt(), PorterDuff.Mode.SRC_IN);
                tv.background = shapeDrawable;
                if (fontSize != null) {
                    tv.setTextSize(fontSize.toFloat())
                }
                if (textColor != null) {
                    tv.setTextColor(textColor.toInt())
                }
                // Stored before it is shown so the cancel call can reach it; each showToast
                // replaces the stored reference.
                second = Toast(context)
                (second as Toast).setDuration(
                    length
                )

                // The font asset name becomes an asset path through getLookupKeyForAsset of the
                // loader held by SharedInstance, then is loaded into a Typeface.
                if (fontAsset != null) {
                    val typeface: Typeface = Typeface.createFromAsset(
                        context.assets,
                        (SharedInstance.instance().value as FlutterLoader).getLookupKeyForAsset(fontAsset)
                    )
                    tv.typeface = typeface
                }

                (second as Toast?)?.setView(layout);
            } else {
                Log.d("ROBIN", "showToast: $color $textColor $fontSize $fontAsset")
                second = Toast.makeText(
                    context, toasterString, length
                )

                // Styling a standard toast needs its view, and getView() of a text toast can
                // return null from API level R on, so font size, text color and font are applied
                // only below R.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    val textView =
                        (second as Toast?)?.view!!.findViewById<TextView>(android.R.id.message)
                    if (fontSize != null) {
                        textView.setTextSize(fontSize.toFloat())
                    }
                    if (textColor != null) {
                        textView.setTextColor(textColor.toInt())
                    }

                    if (fontAsset != null) {
                        val typeface: Typeface = Typeface.createFromAsset(
                            context.assets,
                            (SharedInstance.instance().value as FlutterLoader).getLookupKeyForAsset(fontAsset)
                        )
                        textView.typeface = typeface
                    }
                }
            }
            // Top and bottom placements use a y offset of 100, center uses 0; any exception from
            // setGravity is caught and the toast is shown regardless.
            try {
                when (gravity) {
                    Gravity.TOP -> {
                        (second as Toast?)?.setGravity(gravity, 0, 100)
                    }

                    Gravity.BOTTOM -> {
                        (second as Toast?)?.setGravity(gravity, 0, 100)
                    }

                    Gravity.CENTER -> {
                        (second as Toast?)?.setGravity(gravity, 0, 0)
                    }
                }
            } catch (e: Exception) {
            }

            // An Activity context posts show to its UI thread; any other context shows on the
            // calling thread.
            if (context is Activity) {
                context.runOnUiThread { (second as Toast?)?.show() }
            } else {
                (second as Toast?)?.show()
            }

            // From API level R a ToastCallback bound to this handler is added after show.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                (second as Toast?)?.addCallback(
                    ToastCallback(this)
                )
            }

            // Success is reported once show has been called or posted, not when the toast appears.
            result.success(true)
        } else if (call.method == "cancel") {
            if (second != null) {
                (second as Toast?)?.cancel();
                second = null
            }
            result.success(true)
        } else {
            result.notImplemented()
        }

    }

    /**
     * Replaces the stored info for a known use case with the new configs while keeping its
     * attached and active flags; an id not in the map is ignored, so this never adds entries.
     * second is the insertion-ordered map from the camera-id constructor.
     */
    fun updateUseCase(
        useCaseId: String?, sessionConfig: SessionConfig?,
        useCaseConfig: UseCaseConfig?, streamSpec: StreamSpec?, captureTypes: List<*>?
    ) {
        if (!(second as LinkedHashMap<String?, UseCaseAttachInfo?>).containsKey(useCaseId)) {
            return
        }
        val newUseCaseAttachInfo: UseCaseAttachInfo =
            UseCaseAttachInfo(
                sessionConfig,
                useCaseConfig,
                streamSpec,
                captureTypes
            )
        val oldUseCaseAttachInfo: UseCaseAttachInfo? =
            (second as LinkedHashMap<String?, UseCaseAttachInfo?>).get(useCaseId)
        newUseCaseAttachInfo.attached = oldUseCaseAttachInfo!!.attached
        newUseCaseAttachInfo.active = oldUseCaseAttachInfo.active
        (second as LinkedHashMap<String?, UseCaseAttachInfo?>).put(useCaseId, newUseCaseAttachInfo)
    }

    /**
     * Collects the session configs of use cases that are both active and attached, in insertion
     * order, and logs their ids with the camera id from first. Each read returns a fresh builder.
     */
    val activeUseCases: SessionConfigBuilder
        get() {
            val useCases = SessionConfigBuilder()
            val list: MutableList<String> = ArrayList()
            for (entry in (second as LinkedHashMap<*, *>).entries) {
                val useCaseAttachInfo = entry.value as UseCaseAttachInfo
                if (useCaseAttachInfo.active && useCaseAttachInfo.attached) {
                    val key = (entry.key as String)
                    useCases.add(useCaseAttachInfo.sessionConfig)
                    list.add(key)
                }
            }
            Logs.debug(
                "UseCaseAttachState",
                "Active and attached use case: " + list
                        + " for camera: " + (first as String)
            )
            return useCases
        }

    /**
     * Same as activeUseCases, but the active flag is ignored.
     */
    val allUseCases: SessionConfigBuilder
        get() {
            val useCases = SessionConfigBuilder()
            val list: MutableList<String> = ArrayList()
            for (entry in (second as LinkedHashMap<*, *>).entries) {
                val useCaseAttachInfo = entry.value as UseCaseAttachInfo
                if (useCaseAttachInfo.attached) {
                    useCases.add(useCaseAttachInfo.sessionConfig)
                    list.add((entry.key as String))
                }
            }
            Logs.debug(
                "UseCaseAttachState",
                "All use case: " + list
                        + " for camera: " + (first as String)
            )
            return useCases
        }

    /**
     * An unknown key gives false rather than throwing.
     */
    fun isUseCaseAttached(useCaseKey: String?): Boolean {
        return if (!(second as LinkedHashMap<String?, UseCaseAttachInfo?>).containsKey(useCaseKey)) {
            false
        } else (second as LinkedHashMap<String?, UseCaseAttachInfo?>).get(useCaseKey)!!
            .attached
    }

    /**
     * The returned collection is a read-only snapshot: a new list is filled and wrapped, so later
     * changes to the map do not appear in it.
     */
    val attachedSessionConfigs: Collection<Any?>
        get() {
            val configs: MutableList<Any?> = ArrayList<Any?>()
            for (entry in (second as LinkedHashMap<*, *>).entries) {
                val info = entry.value as UseCaseAttachInfo
                if (info.attached) {
                    configs.add(info.sessionConfig)
                }
            }
            return Collections.unmodifiableCollection(configs)
        }

    /**
     * Like attachedSessionConfigs, but holds each attached entry's use-case config.
     */
    val attachedUseCaseConfigs: Collection<Any?>
        get() {
            val useCaseConfigs: MutableList<Any?> = ArrayList<Any?>()
            for (entry in (second as LinkedHashMap<*, *>).entries) {
                val info = entry.value as UseCaseAttachInfo
                if (info.attached) {
                    useCaseConfigs.add(info.useCaseConfig)
                }
            }
            return Collections.unmodifiableCollection(useCaseConfigs)
        }

    /**
     * Returns the stream spec per use case. Attached use cases start with their current spec; new
     * ones get specs suggested by the combination for this camera, and that call may return new
     * specs for attached surfaces, which then replace their current ones. The result lists
     * attached use cases first, in input order, then new ones. second must hold a
     * CombinationRegistry whenever either list is non-empty, otherwise IllegalStateException.
     */
    fun resolveConfigs(
        cameraMode: Int,
        cameraInfoInternal: CameraInfoInternal,
        newUseCases: ArrayList<*>,
        attachedUseCases: List<*>,
        cameraConfig: CameraConfig,
        targetHighSpeedFrameRate: Range<*>
    ): Map<Any?, Any?> {
        val attachedSurfaces = ArrayList<Any?>()
        val cameraId = cameraInfoInternal.getCameraId()
        val existingStreamSpecs: MutableMap<Any?, Any?> = LinkedHashMap()
        val surfaceInfoToUseCase: MutableMap<Any?, Any?> = LinkedHashMap()
        // Each attached use case must already have a stream spec and a surface resolution; a
        // missing one throws IllegalArgumentException. Its surface is described through the
        // registry's combination for the camera id, which must exist.
        for (item in attachedUseCases) {
            val useCase = item as UseCase
            val streamSpec = useCase.attachedStreamSpec
                ?: throw IllegalArgumentException(
                    "Attached stream spec cannot be null for already attached use cases."
                )
            val registry = (second as CombinationRegistry?)
                ?: throw IllegalStateException("Required value was null.")
            val inputFormat = useCase.currentConfig.getInputFormat()
            val surfaceResolution = useCase.getAttachedSurfaceResolution()
                ?: throw IllegalArgumentException(
                    "Attached surface resolution cannot be null for already attached use cases."
                )
            val combination = registry.combinations.get(cameraId)
            val surfaceConfig = if (combination != null) SurfaceConfig.transform(
                cameraMode, inputFormat, surfaceResolution, combination.getSurfaceSizeDefinition(inputFormat)
            ) else null
            surfaceConfig!!
            val imageFormat = useCase.currentConfig.getInputFormat()
            val size = useCase.getAttachedSurfaceResolution()!!
            val captureTypes = CaptureTypes.of(useCase)
            val targetFrameRate = useCase.currentConfig.getTargetFrameRate(null)
            // FRAME_RATE_UNSPECIFIED is the fallback, so only a null stored value throws here.
            val highSpeedFrameRate =
                useCase.currentConfig.getTargetHighSpeedFrameRate(StreamSpec.FRAME_RATE_UNSPECIFIED)
                    ?: throw IllegalArgumentException(
                        "Required value was null."
                    )
            val surfaceInfo = AttachedSurfaceInfo(
                surfaceConfig,
                imageFormat,
                size,
                streamSpec.dynamicRange,
                captureTypes,
                streamSpec.implementationOptions,
                targetFrameRate,
                highSpeedFrameRate
            )
            // The surface info is kept as a key back to its use case, so specs returned per
            // attached surface can be mapped back after the combination call.
            attachedSurfaces.add(surfaceInfo)
            surfaceInfoToUseCase.put(surfaceInfo, useCase)
            existingStreamSpecs.put(useCase, streamSpec)
        }
        val configImpl = cameraConfig as CameraConfigImpl
        val emptyFactory = ConfigFactory.EMPTY
        // Config pairs for the new use cases use the config factory from the camera config, or
        // ConfigFactory.EMPTY when none is set, plus the CameraContext in first.
        val configPairs = StreamConfigs.configsFor(
            newUseCases,
            (configImpl.getConfig() as OptionsBundle).retrieveOption(
                CameraConfig.OPTION_CONFIG_FACTORY,
                emptyFactory
            ) as ConfigFactory,
            first as CameraContext?,
            targetHighSpeedFrameRate
        )
        val cameraIdForCombination = cameraInfoInternal.getCameraId()
        val suggestedSpecs: MutableMap<Any?, Any?> = LinkedHashMap()
        if (!newUseCases.isEmpty()) {
            val configToUseCase: MutableMap<Any?, Any?> = LinkedHashMap()
            val configToSpec: MutableMap<Any?, Any?> = HashMap()
            // A NullPointerException while reading the sensor rect is caught, and the resolver is
            // then built with no sensor size.
            var sensorRect: Rect? = null
            try {
                sensorRect = cameraInfoInternal.getSensorRect()
            } catch (e: NullPointerException) {
            }
            val resolver = ConfigSpecResolver(
                cameraInfoInternal, if (sensorRect != null) Geometry.sizeOf(sensorRect) else null
            )
            // Set from every new use case whose config is a PreviewConfig, so with several the
            // last one in newUseCases decides; true only when its stabilization mode is 2.
            var previewStabilization = false
            for (item in newUseCases) {
                val useCase = item as UseCase
                val pairValue = configPairs.get(useCase)
                    ?: throw IllegalArgumentException("Required value was null.")
                val configPair = pairValue as ConfigPair
                val mergedConfig = useCase.mergeConfigs(cameraInfoInternal, configPair.extended, configPair.defaults)
                configToUseCase.put(mergedConfig, useCase)
                configToSpec.put(mergedConfig, resolver.resolve(mergedConfig))
                val currentConfig = useCase.currentConfig
                if (currentConfig is PreviewConfig) {
                    previewStabilization = SupportUtils.previewStabilizationMode(currentConfig) == 2
                }
            }
            val registry = (second as CombinationRegistry?)
                ?: throw IllegalStateException("Required value was null.")
            val attachedInfos = ArrayList<Any?>(surfaceInfoToUseCase.keys)
            // True as soon as any new use case is a video use case; the rest are not checked.
            val iterator = newUseCases.iterator()
            var hasVideo: Boolean
            while (true) {
                if (!iterator.hasNext()) {
                    hasVideo = false
                    break
                }
                if (StreamConfigs.isVideoUseCase(iterator.next() as UseCase)) {
                    hasVideo = true
                    break
                }
            }
            // Fails with IllegalArgumentException when no merged config was collected.
            Preconditions.checkArgument("No new use cases to be bound.", !configToSpec.isEmpty())
            // A camera id missing from the registry here throws IllegalArgumentException naming
            // the id.
            val combination = registry.combinations.get(cameraIdForCombination)
                    ?: throw IllegalArgumentException(
                        "No such camera id in supported combination list: " + cameraIdForCombination
                    )
            val specsPair = combination.getSuggestedStreamSpecs(
                cameraMode, attachedInfos, configToSpec, previewStabilization, hasVideo
            )
            // specsPair.first maps each merged config to its suggested spec; every new use case
            // must receive one.
            for (entry in configToUseCase.entries) {
                val value = entry.value
                val spec = (specsPair.first as Map<*, *>).get(entry.key)
                    ?: throw IllegalArgumentException("Required value was null.")
                suggestedSpecs.put(value, spec)
            }
            val attachedSpecs = specsPair.second!!
            // specsPair.second maps attached surface infos to specs; only keys built in the loop
            // above are mapped back to their use cases.
            for (entry in (attachedSpecs as Map<*, *>).entries) {
                if (surfaceInfoToUseCase.containsKey(entry.key)) {
                    val useCase = surfaceInfoToUseCase.get(entry.key)
                        ?: throw IllegalArgumentException("Required value was null.")
                    val value = entry.value
                    suggestedSpecs.put(useCase, value)
                }
            }
        }

        val resultMap: MutableMap<Any?, Any?> =
            LinkedHashMap<Any?, Any?>(
                existingStreamSpecs
            )
        resultMap.putAll(suggestedSpecs)
        return resultMap
    }

    /**
     * Handles a successful future by kind: 1 does nothing, 3 completes the tracker's completer, 18
     * and 20 hand a produced SurfaceOutput to its edge, 26 handles an encoder that may be
     * released, and any other kind handles a newly created video encoder.
     */
    override fun onSuccess(param: Any?) {
        when (kind) {
            1 -> {
                return
            }
            3 -> {
                (second as RequestTracker).completer.complete();
                return;
            }
            18 -> {
                // If the edge in the SharedInstance is already released, the output is closed at
                // once; otherwise a PairRunnable runs through runWithFallback with a
                // TaggedRunnable for the same output as fallback.
                val surfaceOutput = (param as SurfaceOutput)
                val surfaceEdge = ((second as SharedInstance).value as SurfaceEdge)
                if (surfaceEdge.released.get()) {
                    surfaceOutput.close()
                } else {
                    surfaceEdge.runWithFallback(
                        PairRunnable(25, surfaceEdge, surfaceOutput),
                        TaggedRunnable(surfaceOutput, 10)
                    )
                }

            }
            20 -> {
                val surfaceOutput = (param as SurfaceOutput)
                // Same handling as kind 18, but the edge is the DualSurfaceEdge held by a
                // ProcessingHolder.
                val dualOutputEdge = ((second as ProcessingHolder).edge as DualSurfaceEdge)
                if (dualOutputEdge.released.get()) {
                    surfaceOutput.close()
                } else {
                    dualOutputEdge.runWithFallback(
                        PairRunnable(29, dualOutputEdge, surfaceOutput),
                        TaggedRunnable(surfaceOutput, 10)
                    )
                }
            }
            26 -> {
                // A null encoder is only logged. Otherwise a pending releaseFuture is cancelled,
                // and only when that cancel succeeds and the recorder's current encoder is this
                // same instance is it released here. The setup in first then becomes
                // releasableSetup, the recorder is told it has no surface, and finishRelease runs
                // with false.
                val encoder = (param as Encoder?)
                Logs.debug("Recorder", "VideoEncoder can be released: $encoder")
                if (encoder != null) {
                    val recorder = second as Recorder
                    val releaseFuture = recorder.releaseFuture
                    if (releaseFuture != null && releaseFuture.cancel(false)) {
                        val videoEncoder = recorder.videoEncoder
                        if (videoEncoder != null && videoEncoder === encoder) {
                            Recorder.releaseEncoder(videoEncoder)
                        }
                    }

                    recorder.releasableSetup = first as EncoderSetup?;
                    recorder.onSurfaceUpdated(null)
                    recorder.finishRelease(false)
                }
            }

            else -> {
                val encoder = (param as Encoder?)
                Logs.debug("Recorder", "VideoEncoder is created. $encoder")
                if (encoder != null) {
                    // Requires the setup in first to still be the recorder's active setup and no
                    // video encoder to be installed yet; either failing stops here through
                    // checkState.
                    Preconditions.checkState(null, ((second as SetupRetry).recorder.activeSetup === (first as EncoderSetup?)))
                    Preconditions.checkState(null, ((second as SetupRetry).recorder.videoEncoder == null))
                    val recorder = (second as SetupRetry).recorder
                    val setup = first as EncoderSetup
                    // Installs the setup's encoder and updates the recorder's bitrate range with
                    // what the encoder reports.
                    val videoEncoder = setup.encoder as VideoEncoder
                    recorder.videoEncoder = videoEncoder
                    val range = (videoEncoder.encoderInfo as EncoderInfo).getSupportedBitrateRange()
                    recorder.bitrateRange.update(range)

                    val mediaFormat = recorder.videoEncoder.mediaFormat
                    if (mediaFormat.containsKey(
                            MediaFormat.KEY_BIT_RATE
                        )
                    ) {
                        mediaFormat.getInteger(
                            MediaFormat.KEY_BIT_RATE
                        );
                    }

                    val inputType = setup.inputType
                    // Starts at 4 and is set to 0 on the paths that proceed; it is only read when
                    // finishedRecording is set, which happens only on the audioState 3 path, so
                    // that recording is finalized with 4.
                    var errorCode = 4
                    // Only input type 4 passes the setup's surface; any other type gives the
                    // recorder a null surface.
                    val surface: Surface? =
                        if (inputType != 4) null else setup.surface

                    recorder.surface = surface
                    recorder.onSurfaceUpdated(surface)

                    val executor = recorder.executor
                    val callback = EncoderCallback(recorder)
                    setup.callbackExecutor = executor
                    setup.callback = callback
                    // A kind 26 dispatcher, with recorder in second and setup in first, watches
                    // the ready future; nonCancellationPropagating keeps a cancel of the watched
                    // future from cancelling setup.readyFuture.
                    Futures.addCallback(
                        Futures.nonCancellationPropagating(setup.readyFuture),
                        TaskDispatcher(recorder, setup, 26, false),
                        executor
                    )

                    val current = (second as SetupRetry).recorder
                    var start = false
                    var paused = false
                    var pendingRecording: ActiveRecording? = null
                    var finishedRecording: ActiveRecording? = null
                    // The state is read and changed by ordinal under the recorder's lock, and the
                    // chosen work (start, start a pending recording, or finalize one) runs after
                    // the lock is released. Ordinal 0 moves to IDLING; 1 and 2 check the queued
                    // request and audio state; 4 and 5 require a persistent in-progress recording
                    // and start it; 3 and 7 throw; 6 must be waiting for a surface; 8 only logs.
                    synchronized(current.lock) {
                        val ordinal = current.state.ordinal
                        when (ordinal) {
                            0 -> current.setState(RecorderState.IDLING)
                            1, 2 -> {
                                paused = ordinal == 2
                                // A queued request leaves nothing to start or finalize here;
                                // audioState 3 takes the active recording away to be finalized;
                                // otherwise the pending recording is made active and started after
                                // the lock.
                                if (current.queuedRequest != null) {
                                    errorCode = 0
                                } else if (current.audioState == 3) {
                                    finishedRecording = current.activeRecording
                                    current.activeRecording = null
                                    current.clearPendingState()
                                } else {
                                    pendingRecording = current.makePendingActive(current.state)
                                    errorCode = 0
                                }
                            }
                            3, 7 -> throw java.lang.AssertionError(
                                "Incorrectly invoke onConfigured() in state " + current.state
                            )
                            4, 5 -> {
                                paused = ordinal == 5
                                Preconditions.checkState(
                                    "Unexpectedly invoke onConfigured() when there's a non-persistent in-progress recording",
                                    current.inProgressRecording != null && current.inProgressRecording.persistent
                                )
                                errorCode = 0
                                start = true
                            }
                            6 -> if (!current.waitingForSurface) {
                                throw java.lang.AssertionError(
                                    "Unexpectedly invoke onConfigured() in a STOPPING state when it's not waiting for a new surface."
                                )
                            }
                            8 -> Logs.error(
                                "Recorder",
                                "onConfigured() was invoked when the Recorder had encountered error"
                            )
                            else -> {}
                        }
                    }

                    // Restarts the in-progress recording on the new encoder, sends a held status
                    // event if one is pending, and pauses the encoder again when the state was
                    // ordinal 5.
                    if (start) {
                        current.startInternal(
                            current.inProgressRecording,
                            true
                        )
                        current.videoEncoder.start()

                        if (current.pendingStatusUpdate) {
                            val recording = current.inProgressRecording
                            val options = recording.options
                            val stats = current.getStats()
                            recording.dispatchEvent(
                                StatusEvent(
                                    options,
                                    stats
                                ),
                                true
                            )
                            current.pendingStatusUpdate = false
                        }
                        if (paused) {
                            current.videoEncoder.pause()
                        }
                    } else if (pendingRecording != null) {
                        current.startPending(pendingRecording, paused)
                    } else if (finishedRecording != null) {
                        current.finalizeRecording(finishedRecording, errorCode)
                    }
                }
            }
        }
    }

    /**
     * Handles a failed future by kind, with the same kind meanings as onSuccess.
     */
    override fun onFailure(e: Throwable) {
        when (kind) {
            // Checked to run on the main thread. An abort is acted on only while the failed
            // request in first is still holder.primary; a request already replaced is ignored. The
            // dispatcher in holder.attachment loses its pending request, so its wrapImage stops
            // tagging with it.
            1 -> {
                Checks.checkMainThread();
                val holder = (second as FieldHolder)
                val current = holder.primary as ProcessingRequest?
                if ((first as ProcessingRequest?) === current) {
                    Logs.warn(
                        "CaptureNode",
                        "request aborted, id=" + (holder.primary as ProcessingRequest).requestId
                    )
                    val node = holder.attachment as TaskDispatcher?
                    if (node != null) {
                        node.second = null
                    }
                    holder.primary = null
                }
            }
            // Nothing happens for an aborted request, and the tracker is then not completed here.
            // Otherwise the error carries the id of the request's first CaptureConfig: a
            // CaptureException is passed as is, anything else is wrapped in one, and the listener
            // must run on the main thread. The tracker completes after the listener.
            3 -> {
                val request = first as TaskDispatcher
                if (!(request.second as RequestState).aborted) {
                    val id = ((request.first as ArrayList<*>).get(0) as CaptureConfig).getId()
                    val tracker = second as RequestTracker
                    if (e is CaptureException) {
                        val holder = tracker.holder
                        val errorEvent = CaptureError(id, e)
                        Checks.checkMainThread()
                        (holder.callbacks as ErrorCallbacks).errorListener.accept(
                            errorEvent
                        )
                    } else {
                        val holder = tracker.holder
                        val ex = CaptureException("Failed to submit capture request", e)
                        val errorEvent = CaptureError(id, ex)
                        Checks.checkMainThread()
                        (holder.callbacks as ErrorCallbacks).errorListener.accept(
                            errorEvent
                        )
                    }

                    tracker.completer.complete()
                }
            }
            // Target value 2 with a CancellationException is logged at debug level as a missing
            // VideoCapture Surface; every other failure is logged as an error with its cause.
            18 -> {
                val targets = (first as OutConfig).targets
                if ((targets == 2) && (e is CancellationException)) {
                    Logs.debug(
                        "SurfaceProcessorNode",
                        "Downstream VideoCapture failed to provide Surface."
                    )
                } else {
                    Logs.errorWithCause(
                        "SurfaceProcessorNode",
                        ("Downstream node failed to provide Surface. Target: " + CoreUtils.targetName(targets)),
                        e
                    )
                }
            }
            // Same split as kind 18, logged under DualSurfaceProcessorNode.
            20 -> {
                val targets = (first as OutConfig).targets
                if ((targets == 2) && (e is CancellationException)) {
                    Logs.debug(
                        "DualSurfaceProcessorNode",
                        "Downstream VideoCapture failed to provide Surface."
                    )
                } else {
                    Logs.errorWithCause(
                        "DualSurfaceProcessorNode",
                        ("Downstream node failed to provide Surface. Target: " + CoreUtils.targetName(targets)),
                        e
                    )
                }
            }
            // Only logged; none of the release handling in onSuccess runs.
            26 -> {
                Logs.debug("Recorder", "Error in ReadyToReleaseFuture: $e")
            }
            else -> {
                // Setup failures are retried while retryCount is below maxRetries: each retry
                // increments the count and schedules a TaggedRunnable of this dispatcher after
                // RETRY_DELAY_MS on the background scheduler, handed off to the recorder's
                // executor. Example: with maxRetries 3, failures one to three retry and the fourth
                // takes the error path.
                Logs.errorWithCause("Recorder", "VideoEncoder Setup error: $e", e)
                val retry = second as SetupRetry
                var retryCount = retry.retryCount
                if (retryCount < retry.maxRetries) {
                    retryCount++
                    retry.retryCount = retryCount
                    val task = TaggedRunnable(this, 19)
                    val executor = retry.recorder.executor
                    val delay = Recorder.RETRY_DELAY_MS
                    val unit = TimeUnit.MILLISECONDS
                    retry.retryFuture = CameraExecutors.background().schedule(ExecutorHandoff(3, executor, task), delay, unit)
                } else {
                    val recorder = retry.recorder
                    var activeRecording: ActiveRecording? = null

                    // Once retries are exhausted, ordinals 0, 1 and 2 move to ERROR with stream id
                    // -1, and 1 and 2 also detach the active recording; 3 to 7 throw an
                    // AssertionError. The detached recording is finalized with error 7 after the
                    // lock is released.
                    synchronized(recorder.lock) {
                        val ordinal = recorder.state.ordinal
                        activeRecording = null
                        when (ordinal) {
                            1, 2 -> {
                                activeRecording = recorder.activeRecording
                                recorder.activeRecording = null
                                recorder.setStreamId(-1)
                                recorder.setState(RecorderState.ERROR)
                            }
                            0 -> {
                                recorder.setStreamId(-1)
                                recorder.setState(RecorderState.ERROR)
                            }
                            3, 4, 5, 6, 7 -> throw java.lang.AssertionError(
                                "Encountered encoder setup error while in unexpected state " + recorder.state + ": " + e
                            )
                            else -> {}
                        }
                    }

                    if (activeRecording != null) {
                        recorder.finalizeRecording(activeRecording, 7)
                    }
                }
            }
        }
    }

    /**
     * Registers a location listener with the remote service for the Backend in first and the
     * LocationRequest in second. A client feature named location_updates_with_callback at version
     * 1 or higher selects transaction 88 with a Registration and a StatusCallback binder;
     * otherwise transaction 59 carries a LocationUpdate wrapping a LegacyRequest. Both callbacks
     * are given the TaskCompletionSource.
     */
    override fun accept(client: Any?, completion: Any?) {
        val taskSource = completion as TaskCompletionSource<Any?>
        val locationClient = client as LocationClient
        val api = first as Backend
        val locationRequest = second as LocationRequest
        val holder = api.getListenerHolder()
        val key = holder.listenerKey
        // A holder without a listener key fails here with NullPointerException before any
        // transaction.
        Objects.requireNonNull(key)
        val features = locationClient.getAvailableFeatures()
        var supportsCallback = 0
        if (features != null) {
            var index = 0
            var feature: Feature?
            while (true) {
                if (index >= features.size) {
                    feature = null
                    break
                }
                val candidate = features[index]
                if ("location_updates_with_callback" == candidate.name) {
                    feature = candidate
                    break
                }
                index++
            }
            if (feature != null && feature.getVersion() >= 1L) {
                supportsCallback = 1
            }
        }
        // The listeners map lock covers choosing the transport and sending the transaction. Only
        // the legacy path reuses an existing transport, updating its listener; otherwise a new
        // transport replaces any entry for the key, and the callback path passes the replaced one,
        // possibly null, in the Registration.
        synchronized(locationClient.listeners) {
            var existingTransport = locationClient.listeners.get(key) as ListenerTransport?
            val transport: ListenerTransport
            if (existingTransport != null && supportsCallback == 0) {
                existingTransport.setListener(holder)
                transport = existingTransport
                existingTransport = null
            } else {
                transport = ListenerTransport(api)
                locationClient.listeners.put(key, transport)
            }
            if (supportsCallback != 0) {
                val service: BaseProxy = locationClient.getService() as LocationServiceProxy
                val identityHashCode = System.identityHashCode(key.listener)
                // The id is listenerType, then @, then the identity hash of the listener, e.g.
                // type Callback with hash 1234 gives Callback@1234; the legacy path builds the
                // same form.
                val listenerId = key.listenerType + "@" + identityHashCode
                val registration = Registration(
                    2,
                    existingTransport,
                    transport,
                    null as String?,
                    listenerId
                )
                val callback = StatusCallback(null, taskSource)
                val parcel = service.obtainParcel()
                Parcels.writeParcelable(parcel, registration)
                Parcels.writeParcelable(parcel, locationRequest)
                parcel.writeStrongBinder(callback)
                service.transact(parcel, 88)
            } else {
                val service: BaseProxy = locationClient.getService() as LocationServiceProxy
                val legacyRequest = LegacyRequest(locationRequest, null, false, false, false, false, Long.MAX_VALUE)
                val resultCallback = ResultCallback(taskSource, transport)
                val identityHashCode = System.identityHashCode(key.listener)
                val listenerId = key.listenerType + "@" + identityHashCode
                val update = LocationUpdate(
                    1, legacyRequest, null, transport, null, resultCallback, listenerId
                )
                val parcel = service.obtainParcel()
                Parcels.writeParcelable(parcel, update)
                service.transact(parcel, 59)
            }
        }
    }

    /**
     * Creates the codec by name, then an AsyncCodecAdapter with its callback thread from the
     * supplier in first and a BufferEnqueuer on the thread from the supplier in second, and
     * configures it. Creation runs inside a Trace section named after the codec. If anything
     * throws, the adapter is released when it exists, otherwise the bare codec, and the exception
     * is rethrown.
     */
    @Throws(IOException::class)
    override fun createAdapter(configuration: FieldHolder): AsyncCodecAdapter {
        val codecName = (configuration.primary as CodecInfo).name
        var adapter: AsyncCodecAdapter? = null
        var codec: MediaCodec? = null
        try {
            Trace.beginSection("createCodec:" + codecName)
            codec = MediaCodec.createByCodecName(codecName)
            val enqueuer = BufferEnqueuer(codec, (second as HandlerThreadSupplier).get() as HandlerThread)
            adapter = AsyncCodecAdapter(
                codec,
                (first as HandlerThreadSupplier).get() as HandlerThread,
                enqueuer,
                configuration.attachment as SharedInstance?
            )
            Trace.endSection()
            // The detached-surface flag is used only when no surface is given, the codec info
            // supports detached surfaces and the SDK is at least VANILLA_ICE_CREAM; otherwise
            // flags are 0.
            val surface = configuration.surface as Surface?
            val flags = if (surface == null && (configuration.primary as CodecInfo).detachedSurfaceSupported && Util.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) MediaCodec.CONFIGURE_FLAG_DETACHED_SURFACE else 0
            AsyncCodecAdapter.configure(
                adapter,
                configuration.format as MediaFormat?,
                surface,
                configuration.crypto as MediaCrypto?,
                flags
            )
            return adapter
        } catch (e: Exception) {
            if (adapter == null) {
                codec?.release()
            } else {
                adapter.release()
            }
            throw e
        }
    }

    /**
     * Creates one text track per caption format, in the order of the list in first, and stores
     * each in the matching slot of the array in second that consumeUserData writes to; the array
     * was sized to the list, so indices match. Each format needs a cea-608 or cea-708 sample MIME
     * type, otherwise checkArgument fails and earlier tracks stay stored. The new format takes a
     * generated id, the normalized MIME type, and the source's selection flags, language,
     * accessibility channel and initialization data.
     */
    fun createTracks(output: ExtractorOutput, idGenerator: TrackIdGenerator) {
        var index = 0
        while (true) {
            val outputs = second as Array<TrackOutput?>
            if (index >= outputs.size) {
                return
            }
            idGenerator.generateNewId()
            idGenerator.maybeThrowUninitialized()
            val track = output.track(idGenerator.trackId, C.TRACK_TYPE_TEXT)
            val format = (first as List<*>).get(index) as Format
            val mimeType = format.sampleMimeType
            val isCaption = "application/cea-608" == mimeType || "application/cea-708" == mimeType
            Assertions.checkArgument(isCaption, "Invalid closed caption MIME type provided: " + mimeType)
            val builder = FormatBuilder()
            idGenerator.maybeThrowUninitialized()
            builder.id = idGenerator.formatId
            builder.sampleMimeType = MimeTypes.normalize(mimeType)
            builder.selectionFlags = format.selectionFlags
            builder.language = format.language
            builder.accessibilityChannel = format.accessibilityChannel
            builder.initializationData = format.initializationData
            SupportUtils.applyFormat(builder, track)
            outputs[index] = track
            index++
        }
    }

    /**
     * Only kind is set; first and second stay null, and the Char only selects this overload.
     */
    constructor(marker: Char, kind: Int) {
        this.kind = kind
    }

    constructor(first: Any?, kind: Int) {
        this.kind = kind
        this.first = first
    }

    /**
     * Argument order is second, then first; onSuccess uses it as (recorder, setup, 26, false). The
     * Boolean is not stored.
     */
    constructor(second: Any?, first: Any?, kind: Int, flag: Boolean) {
        this.kind = kind
        this.second = second
        this.first = first
    }

    /**
     * Kind 8: the registrar in first and an empty HashMap in second.
     */
    constructor(pigeonRegistrar: PigeonRegistrar) {
        this.kind = 8
        this.first = pigeonRegistrar
        this.second = HashMap<Any?, Any?>()
    }

    /**
     * Kind 23 for createTracks and consumeUserData: one null TrackOutput slot per format.
     */
    constructor(formats: List<*>) {
        this.kind = 23
        this.first = formats
        this.second = arrayOfNulls<TrackOutput>(formats.size)
    }

    /**
     * Kind 5 use-case attach state: an empty insertion-ordered map in second, keyed by use-case
     * id, and the camera id in first for log lines.
     */
    constructor(cameraId: String) {
        this.kind = 5
        this.second = LinkedHashMap<Any?, Any?>()
        this.first = cameraId
    }

    /**
     * Picks the state by kind: 11 gives getUnmodifiableMap its source map, 15 looks up two device
     * quirks (either may be null), 19 gives parse its line buffer and CssParser, and any other
     * kind prepares a MutableLiveData plus the observer map used by addObserver and
     * removeObserver.
     */
    constructor(kind: Int, flag: Byte) {
        this.kind = kind
        when (kind) {
            11 -> {
                this.first = HashMap<Any?, Any?>()
            }
            15 -> {
                this.first = DeviceQuirks.registry.get(ImageCaptureFailedForSpecificCombinationQuirk::class.java)
                        as ImageCaptureFailedForSpecificCombinationQuirk?
                this.second = DeviceQuirks.registry.get(PreviewGreenTintQuirk::class.java) as PreviewGreenTintQuirk?
            }
            19 -> {
                this.first = ParsableByteArray()
                this.second = CssParser()
            }
            else -> {
                this.first = MutableLiveData<Any?>()
                this.second = HashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Kind 21 for searchForTimestamp: the adjuster converts SCR values, and the buffer in second
     * is reused by every search and emptied by onSeekFinished.
     */
    constructor(timestampAdjuster: TimestampAdjuster) {
        this.kind = 21
        this.first = timestampAdjuster
        this.second = ParsableByteArray()
    }

    /**
     * Kind 29: two HandlerThreadSupplier instances for the track type, one supplying the callback
     * thread and one the queueing thread for createAdapter.
     */
    constructor(trackType: Int) {
        this.kind = 29
        val callbackThreads = HandlerThreadSupplier(trackType, 0)
        val queueingThreads = HandlerThreadSupplier(trackType, 1)
        this.first = callbackThreads
        this.second = queueingThreads
    }

    /**
     * Uses a new default HTTP factory as the upstream.
     */
    constructor(context: Context) : this(context, DefaultHttpDataSource.Factory())

    /**
     * Kind 10: stores context.applicationContext rather than the given context, so an Activity
     * passed in is not held.
     */
    constructor(context: Context, upstreamFactory: DefaultHttpDataSource.Factory) {
        this.kind = 10
        this.first = context.applicationContext
        this.second = upstreamFactory
    }

    /**
     * Kind 9: the CameraContext in first for resolveConfigs, with second left null.
     */
    constructor(cameraContext: CameraContext) {
        this.kind = 9
        this.first = cameraContext
        this.second = null
    }

    /**
     * Kind 12: the crypto info with a new pattern from CryptoPatterns.
     */
    constructor(cryptoInfo: MediaCodec.CryptoInfo) {
        this.kind = 12
        this.first = cryptoInfo
        this.second = CryptoPatterns.newPattern()
    }

    /**
     * Kind 22 for consume: the extractor whose section readers are updated, and a 4-byte bit array
     * reused for each table entry.
     */
    constructor(tsExtractor: TsExtractor) {
        this.kind = 22
        this.second = tsExtractor
        this.first = ParsableBitArray(ByteArray(4), 4)
    }

}
