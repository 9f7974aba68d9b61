// Stand-in for the camera implementation layer: reader, observable and config contracts, attach info,
// stream specs, surface configs and the asynchronous codec adapter.
package cameraimpl

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.C
import camera.bridge.TaskDispatcher
import codec.BufferEnqueuer
import com.google.common.util.concurrent.ListenableFuture
import core.ImageProxy
import extractor.TrackOutput
import logging.ObserverExecutor
import media.FormatBuilder
import subtitles.LegacySubtitle
import subtitles.ParseOptions
import subtitles.SharedInstance
import subtitles.SubtitleParser
import subtitles.TimedCues
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

interface ImageReaderProxy {
    fun getImageFormat(): Int
    fun getMaxImages(): Int
    fun setOnImageAvailableListener(listener: ImageAvailableListener?, executor: Executor?)
    fun acquireLatestImage(): ImageProxy?
    fun acquireNextImage(): ImageProxy?
    fun clearOnImageAvailableListener()
    fun close()
    fun getWidth(): Int
    fun getHeight(): Int
    fun getSurface(): Surface?
}

fun interface ImageAvailableListener {
    fun onImageAvailable(reader: Any?)
}

class TagBundle(val tags: Map<String, Any?>) {
    companion object {
        @JvmField
        val EMPTY = TagBundle(emptyMap())
    }
}

interface Observable {
    fun addObserver(executor: Executor?, observer: Observer?)
    fun removeObserver(observer: Observer?)
    fun fetchData(): ListenableFuture<Any?>
}

fun interface Observer {
    fun onNewData(value: Any?)
}

/** Delivers live data changes to [observer] on [executor] while [active]. */
class ObserverWrapper(private val executor: ObserverExecutor?, private val observer: Observer?) : androidx.lifecycle.Observer<Any?> {
    val active = AtomicBoolean(true)

    override fun onChanged(value: Any?) {
        // The raw value goes straight to onNewData; CameraX's LiveData observable wraps each value
        // in a result that may carry an error and then calls the observer's onError, which this
        // stub has no path for.
        executor!!.execute {
            if (active.get()) observer!!.onNewData(value)
        }
    }
}

/** On the main thread, swaps [oldWrapper] for [newWrapper] on the observable's live data. */
class ObserverSwapTask(
    private val observable: TaskDispatcher, private val oldWrapper: ObserverWrapper?,
    private val newWrapper: ObserverWrapper, val kind: Int
) : Runnable {
    override fun run() {
        Handler(Looper.getMainLooper()).post {
            @Suppress("UNCHECKED_CAST")
            val liveData = observable.first as MutableLiveData<Any?>
            if (oldWrapper != null) liveData.removeObserver(oldWrapper)
            liveData.observeForever(newWrapper)
        }
    }
}

class SessionConfig

/** Collects the session configs that are added to it. */
class SessionConfigBuilder : ArrayList<Any?>()

interface UseCaseConfig {
    fun getInputFormat(): Int
    fun getTargetFrameRate(defaultValue: Range<Int>?): Range<Int>?
    fun getTargetHighSpeedFrameRate(defaultValue: Range<Int>?): Range<Int>?
}

interface PreviewConfig : UseCaseConfig {
    fun getPreviewStabilizationMode(): Int
}

class StreamSpec(val resolution: Size, val dynamicRange: Any?, val implementationOptions: Any?) {
    companion object {
        @JvmField
        val FRAME_RATE_UNSPECIFIED = Range(0, 0)
    }
}

class UseCaseAttachInfo(val sessionConfig: SessionConfig?, val useCaseConfig: UseCaseConfig?, val streamSpec: StreamSpec?, val captureTypes: List<*>?) {
    var attached = false
    var active = false
}

interface CameraInfoInternal {
    fun getCameraId(): String
    fun getSensorRect(): android.graphics.Rect?
    fun getSupportedResolutions(format: Int): List<Size>
}

interface CameraConfig {
    companion object {
        const val OPTION_CONFIG_FACTORY = "camerax.core.camera.useCaseConfigFactory"
    }
}

class OptionsBundle(private val options: Map<String, Any?>) {
    fun retrieveOption(key: String, defaultValue: Any?) = if (options.containsKey(key)) options[key] else defaultValue
}

/** Gives the default config of a capture type, or null. */
fun interface ConfigFactory {
    fun getConfig(captureType: Int): UseCaseConfig?

    companion object {
        @JvmField
        val EMPTY = ConfigFactory { null }
    }
}

class CaptureConfig(private val id: Int) {
    fun getId() = id
}

/** A surface's format and size class: 0 up to 1080p, 2 at the camera's largest size, 1 between. */
class SurfaceConfig(val imageFormat: Int, val sizeClass: Int) {
    companion object {
        @JvmStatic
        fun transform(cameraMode: Int, imageFormat: Int, size: Size, maximumSize: Size): SurfaceConfig {
            val area = size.width * size.height
            // Only area counts here, against 1080p and the given maximum, and cameraMode is
            // ignored; CameraX classifies against the device's size definitions with more classes,
            // such as VGA, preview and record.
            val sizeClass = if (area >= maximumSize.width * maximumSize.height) 2 else if (area <= 1920 * 1080) 0 else 1
            return SurfaceConfig(imageFormat, sizeClass)
        }
    }
}

class AttachedSurfaceInfo(
    val surfaceConfig: SurfaceConfig, val imageFormat: Int, val size: Size, val dynamicRange: Any?,
    val captureTypes: List<*>, val implementationOptions: Any?, val targetFrameRate: Range<Int>?, val highSpeedFrameRate: Range<Int>
)

object SupportUtils {
    /** All cues of data[offset, offset + length) as one subtitle. */
    @JvmStatic
    fun toLegacySubtitle(parser: SubtitleParser, data: ByteArray?, offset: Int, length: Int): LegacySubtitle {
        val groups = ArrayList<TimedCues>()
        parser.parse(data!!, offset, length, ParseOptions(C.TIME_UNSET, false)) { groups.add(it as TimedCues) }
        return LegacySubtitle(groups)
    }

    @JvmStatic
    fun applyFormat(builder: FormatBuilder, track: TrackOutput) = track.format(builder.build())

    @JvmStatic
    fun previewStabilizationMode(config: PreviewConfig) = config.getPreviewStabilizationMode()
}

/** Runs [codec] in asynchronous mode, its callbacks on [callbackThread] and its input queued by [enqueuer]. */
class AsyncCodecAdapter(val codec: MediaCodec, private val callbackThread: HandlerThread, private val enqueuer: BufferEnqueuer, val extra: SharedInstance?) {
    val availableInputBuffers = ArrayDeque<Int>()
    private var started = false

    /**
     * Only input buffer indices are kept here; output buffers, codec errors and format changes are
     * dropped, whereas media3's asynchronous adapter queues them for dequeueing and rethrows codec
     * errors on later calls.
     */
    private val callback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            synchronized(availableInputBuffers) { availableInputBuffers.add(index) }
        }

        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {}
        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {}
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}
    }

    fun release() {
        enqueuer.shutdown()
        if (started) {
            codec.stop()
        }
        callbackThread.quitSafely()
        codec.release()
    }

    companion object {
        @JvmStatic
        fun configure(adapter: AsyncCodecAdapter, format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            adapter.callbackThread.start()
            adapter.codec.setCallback(adapter.callback, Handler(adapter.callbackThread.looper))
            adapter.codec.configure(format, surface, crypto, flags)
            adapter.enqueuer.start()
            adapter.codec.start()
            adapter.started = true
        }
    }
}
