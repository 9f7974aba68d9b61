/*
 * Checks the factories TaskDispatcher offers: a data source over a file URI, renderer builders,
 * and a codec adapter running on Robolectric's shadow MediaCodec. The adapter tests register
 * shadow decoders whose hooks record or reject the configuration. They then find the adapter's
 * threads by name prefix and check that the threads start, run, and end after release and after
 * each failed creation.
 */
package camera.bridge

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.os.HandlerThread
import android.view.Surface
import androidx.media3.datasource.DataSpec
import api.RendererFactory
import camera2.FieldHolder
import codec.CodecInfo
import codec.CodecRenderer
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import renderers.ConfiguredRenderer
import renderers.RendererConfig
import renderers.RendererListener

@RunWith(RobolectricTestRunner::class)
class MediaFactoriesTest {
    /**
     * Finds threads by the CodecAdapter:Video name prefix, whether or not they are still alive.
     */
    private fun codecThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("CodecAdapter:Video") }

    @Test
    fun dataSourceReadsFileUri() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "m.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val source = TaskDispatcher(app).createDataSource()
        // open returns the file length of 3, and read fills only 3 of the 8 slots.
        assertEquals(3L, source.open(DataSpec(Uri.fromFile(file))))
        val bytes = ByteArray(8)
        assertEquals(listOf<Byte>(1, 2, 3), bytes.take(source.read(bytes, 0, 8)))
        source.close()
    }

    @Test
    fun renderersHoldRenderer() {
        val made = Any()
        val extras = listOf("x")
        // Renderer kind 2 and the extras list should reach every renderer made.
        val dispatcher = TaskDispatcher(2, object : RendererFactory { override fun create() = made }, extras)
        val plain = dispatcher.createRenderers() as CodecRenderer
        assertEquals(listOf(2, made, extras), listOf(plain.kind, plain.renderer, plain.extras))
        val config = object : RendererConfig {}
        val listener = object : RendererListener {}
        val configured = dispatcher.createRenderersFor(config, listener) as CodecRenderer
        val renderer = configured.renderer as ConfiguredRenderer
        assertEquals(listOf(2, config, listener, extras), listOf(configured.kind, renderer.config, renderer.listener, configured.extras))
    }

    /**
     * Registers a shadow decoder with 64-byte input and output buffers that does no processing.
     * The configured hook sees the arguments the adapter passes to configure.
     */
    private fun decoder(name: String, configured: (MediaFormat, Surface?, MediaCrypto?, Int) -> Unit) =
        ShadowMediaCodec.addDecoder(name, CodecConfig(64, 64, object : CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {}
            override fun onConfigured(f: MediaFormat, s: Surface?, c: MediaCrypto?, flags: Int) = configured(f, s, c, flags)
        }))

    /**
     * Builds an adapter for a 64 by 64 video/avc format on the named codec, with detached stored
     * in the codec info.
     */
    private fun adapter(name: String, detached: Boolean) = TaskDispatcher(2).createAdapter(
        FieldHolder(CodecInfo(name, detached), null, null, MediaFormat.createVideoFormat("video/avc", 64, 64), null))

    @Test
    fun adapterStartsAndReleases() {
        var seen: List<Any?> = emptyList()
        decoder("test.decoder") { f, s, c, flags -> seen = listOf(f.getString(MediaFormat.KEY_MIME), s, c, flags) }
        val adapter = adapter("test.decoder", true)
        // configure received the format, no surface, no crypto and flags 8.
        assertEquals(listOf("video/avc", null, null, 8), seen)
        val threads = codecThreads()
        assertEquals(2, threads.count { it.isAlive })
        // Idling both loopers lets the codec report input buffers to the adapter.
        threads.forEach { shadowOf((it as HandlerThread).looper).idle() }
        assertTrue(adapter.availableInputBuffers.isNotEmpty())
        adapter.release()
        // release must stop both threads, and join waits up to 5 seconds for each.
        threads.forEach { it.join(5000); assertFalse(it.isAlive) }
    }

    @Test
    @Config(shadows = [KnownCodecsOnly::class])
    fun adapterFailuresLeaveNothingRunning() {
        decoder("bad.decoder") { _, _, _, _ -> throw IllegalStateException() }
        // A missing codec fails in its constructor, and a configure error fails later. Each must
        // surface with its own exception class and leave no adapter thread alive.
        for ((name, error) in listOf(MISSING to IllegalArgumentException::class.java, "bad.decoder" to IllegalStateException::class.java)) {
            assertEquals(error, runCatching { adapter(name, false) }.exceptionOrNull()!!.javaClass)
            codecThreads().forEach { it.join(5000); assertFalse(it.isAlive) }
        }
    }
}

private const val MISSING = "no.such.codec"

// Unknown names throw as on a device (Robolectric's shadow would make a default codec).
@Implements(MediaCodec::class)
class KnownCodecsOnly : ShadowMediaCodec() {
    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        // Only MISSING is refused; require throws IllegalArgumentException with this message.
        require(name != MISSING) { "Failed to initialize $name" }
        super.__constructor__(name, nameIsType, encoder)
    }
}
