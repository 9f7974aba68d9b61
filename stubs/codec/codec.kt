// Stand-in for the codec layer: adapter factory contract, codec info, handler threads, input queueing and renderers.
package codec

import android.media.MediaCodec
import android.os.HandlerThread
import camera2.FieldHolder
import cameraimpl.AsyncCodecAdapter
import playback.Renderers

interface CodecAdapterFactory {
    fun createAdapter(configuration: FieldHolder): AsyncCodecAdapter
}

class CodecInfo(val name: String, val detachedSurfaceSupported: Boolean)

/** New handler threads named for the track type and the role (0 callbacks, 1 queueing). */
class HandlerThreadSupplier(private val trackType: Int, private val role: Int) {
    fun get(): HandlerThread {
        val type = when (trackType) {
            1 -> "Audio"
            2 -> "Video"
            else -> "Unknown($trackType)"
        }
        return HandlerThread("CodecAdapter:$type:" + if (role == 0) "Callback" else "Queueing")
    }
}

/** Queues input buffers of [codec] from [thread]. */
class BufferEnqueuer(val codec: MediaCodec, val thread: HandlerThread) {
    fun start() = thread.start()
    fun shutdown() = thread.quitSafely()
}

/** Renderers of a [kind] holding [renderer] and the [extras]. */
class CodecRenderer(val kind: Int, renderer: Any?, extras: List<*>?) : Renderers(renderer, extras)
