/*
 * Checks TaskDispatcher as a future callback for capture, surface-processing and encoder-setup
 * results. ok and fail attach it to an already completed future with a direct executor, so
 * onSuccess or onFailure has run before they return. Each test builds the holder objects a kind
 * expects. It then checks which fields are cleared, which errors reach listeners and which outputs
 * are closed or handed on. It also checks how the recorder's state and encoder move.
 */
package camera.bridge

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.util.*
import android.view.Surface
import camera2.FieldHolder
import cameraimpl.CaptureConfig
import com.google.common.util.concurrent.MoreExecutors.directExecutor
import com.google.common.util.concurrent.SettableFuture
import core.CaptureException
import dual.DualSurfaceEdge
import encoder.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import processing.*
import recorder.*
import recorder.RecorderState.*
import subtitles.SharedInstance
import java.util.concurrent.*
import com.google.common.util.concurrent.Futures as G

@RunWith(RobolectricTestRunner::class)
class CaptureRecorderCallbacksTest {
    val boom = RuntimeException()
    /**
     * Counts close calls, so a test can check that an output was closed exactly once or not at
     * all.
     */
    class Out : SurfaceOutput { var closed = 0; override fun close() { closed++ } }

    fun ok(cb: TaskDispatcher, v: Any?) = G.addCallback(G.immediateFuture(v), cb, directExecutor())
    fun fail(cb: TaskDispatcher, e: Throwable) = G.addCallback(G.immediateFailedFuture(e), cb, directExecutor())
    fun recorder(state: RecorderState) = Recorder(directExecutor()).also { it.state = state }

    val EncoderSetup.enc get() = encoder as VideoEncoder
    val surface = Surface(SurfaceTexture(0))
    @After fun release() = surface.release()
    /**
     * Makes a new setup the recorder's active one and reports its encoder as ready. With direct,
     * onSuccess is called itself, so an exception thrown there reaches the caller instead of being
     * caught by the completed future's listener handling.
     */
    fun configure(r: Recorder, direct: Boolean = false): EncoderSetup {
        // The bitrate range 1 to 9 is what the recorder should adopt on success.
        val s = EncoderSetup(VideoEncoder(EncoderInfo(Range(1, 9)), MediaFormat()), 4, surface, SettableFuture.create<Any?>())
        r.activeSetup = s
        val cb = TaskDispatcher(0, s, SetupRetry(r, 1) {})
        if (direct) cb.onSuccess(s.encoder) else ok(cb, s.encoder)
        return s
    }

    @Test
    fun kind1() {
        val request = ProcessingRequest(7, "tag", listOf(1))
        val node = TaskDispatcher(0, null, request)
        val holder = FieldHolder(request, node, null, null, null)
        fail(TaskDispatcher(1, ProcessingRequest(6, "tag", listOf(1)), holder), boom)
        // A failure for request 6 leaves the state that belongs to request 7 untouched.
        assertEquals(request to request, holder.primary to node.second)
        fail(TaskDispatcher(1, request, holder), boom)
        // A failure for the current request 7 clears both the holder's primary request and the
        // node's held request.
        assertEquals(null to null, holder.primary to node.second)
    }

    val errors = ArrayList<Any?>()
    fun tracker() = RequestTracker(ProcessingHolder(null, ErrorCallbacks { errors.add(it) }))
    /**
     * The single capture config carries request id 5, which every reported error should name.
     */
    fun request(aborted: Boolean) = TaskDispatcher(0, arrayListOf(CaptureConfig(5)), RequestState(aborted))

    @Test
    fun kind3() {
        val (t, aborted, t1, t2) = List(4) { tracker() }
        ok(TaskDispatcher(3, request(false), t), null)
        fail(TaskDispatcher(3, request(true), aborted), boom)
        // An aborted request's failure is dropped: no error is reported and its future stays
        // pending.
        assertEquals(false to 0, aborted.future.isDone to errors.size)
        val captureEx = CaptureException("x", null)
        fail(TaskDispatcher(3, request(false), t1), captureEx)
        fail(TaskDispatcher(3, request(false), t2), boom)
        val (e1, e2) = errors.map { it as CaptureError }
        // A CaptureException is reported as it is. Any other failure arrives wrapped, with the
        // original as its cause.
        assertEquals(listOf(5, 5, captureEx, boom), listOf(e1.requestId, e2.requestId, e1.exception, e2.exception.cause))
        assertTrue(t.future.isDone && t1.future.isDone && t2.future.isDone)
    }

    /**
     * Shared check for kinds 18 and 20, which differ only in edge class, holder type and log tag.
     */
    fun surfaceKind(kind: Int, tag: String, edgeOf: (SurfaceProcessor) -> SurfaceEdge, holder: (SurfaceEdge) -> Any) {
        val got = ArrayList<SurfaceOutput>()
        val edge = edgeOf(SurfaceProcessor { got.add(it) })
        fun cb(targets: Int) = TaskDispatcher(kind, OutConfig(targets), holder(edge))
        val (a, b) = Out() to Out()
        ok(cb(1), a)
        // Once the edge is released, a new output is closed instead of being handed to the
        // processor.
        edge.released.set(true)
        ok(cb(1), b)
        assertEquals(listOf(listOf(a), 0, 1), listOf(got, a.closed, b.closed))
        // A real failure logs at error level and names targets 3 as PREVIEW|VIDEO_CAPTURE. A
        // cancellation only logs at debug level, so there are two entries in all.
        fail(cb(3), boom)
        fail(cb(2), CancellationException())
        val logs = ShadowLog.getLogsForTag(tag)
        assertEquals(listOf(Log.ERROR, Log.DEBUG), logs.map { it.type })
        assertTrue(logs[0].msg.endsWith(": PREVIEW|VIDEO_CAPTURE"))
    }

    @Test
    fun kind18() = surfaceKind(18, "SurfaceProcessorNode", ::SurfaceEdge) { SharedInstance(value = it) }

    @Test
    fun kind20() = surfaceKind(20, "DualSurfaceProcessorNode", ::DualSurfaceEdge) { ProcessingHolder(it, null) }

    @Test
    fun setupSuccessThenKind26() {
        val r = recorder(CONFIGURING)
        val s = configure(r)
        val enc = s.enc
        // On success the recorder takes the encoder, surface and bitrate range and becomes the
        // encoder callback's recorder. It also moves from CONFIGURING to IDLING.
        assertEquals(listOf(enc, s.surface, Range(1, 9), r, IDLING),
            listOf(r.videoEncoder, r.surface, r.bitrateRange.value, (s.callback as EncoderCallback).recorder, r.state))
        // Completing the ready future afterwards cancels this pending release future, releases the
        // encoder and marks the setup as releasable. The events show the surface set, then
        // cleared, then released.
        val release = SettableFuture.create<Any?>().also { r.releaseFuture = it }
        (s.readyFuture as SettableFuture<Any?>).set(enc)
        assertTrue(release.isCancelled)
        assertEquals(listOf("released", s), listOf(enc.state, r.releasableSetup))
        assertEquals(listOf("surface $surface", "surface null", "released"), r.events)
    }

    @Test
    fun pendingStartsOrFinalizes() {
        // A recorder pending pause moves to PAUSED, makes the active recording the in-progress one
        // and pauses the encoder.
        val paused = recorder(PENDING_PAUSED)
        val rec = ActiveRecording(null, false).also { paused.activeRecording = it }
        val s = configure(paused)
        assertEquals(listOf(PAUSED, rec, "paused"), listOf(paused.state, paused.inProgressRecording, s.enc.state))
        // With audio state 3 the pending recording is finalized with error 4 and dropped, and the
        // recorder returns to IDLING.
        val noSource = recorder(PENDING_RECORDING).also { it.audioState = 3 }
        val dropped = ActiveRecording(null, false).also { noSource.activeRecording = it }
        configure(noSource)
        assertEquals(listOf(4, null, IDLING), listOf(dropped.finalError, noSource.activeRecording, noSource.state))
        // Success in ERROR state only logs an error under the Recorder tag.
        configure(recorder(ERROR))
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Recorder").last().type)
    }

    @Test
    fun recordingNeedsPersistentRecording() {
        // In RECORDING with a status update pending, success starts the encoder and resumes. It
        // then sends one status event with the recording's options and clears the pending flag.
        val r = recorder(RECORDING).also { it.pendingStatusUpdate = true }
        val rec = ActiveRecording("opts", true).also { r.inProgressRecording = it }
        val s = configure(r, direct = true)
        assertEquals(listOf("started", listOf("surface $surface", "resumed"), "opts", false),
            listOf(s.enc.state, r.events, (rec.events.single() as StatusEvent).options, r.pendingStatusUpdate))
        // In PAUSED, both a null in-progress recording and one created with false make the
        // callback throw IllegalStateException.
        for (inProgress in listOf(null, ActiveRecording(null, false))) {
            val other = recorder(PAUSED).also { it.inProgressRecording = inProgress }
            assertThrows(IllegalStateException::class.java) { configure(other, direct = true) }
        }
    }

    @Test
    fun failureRetriesThenErrors() {
        var ran = 0
        // The executor counts tasks, so the test can see that the retry went through it.
        val r = Recorder { ran++; it.run() }
        var attempts = 0
        val retry = SetupRetry(r, 1) { attempts++ }
        val cb = TaskDispatcher(0, null, retry)
        val t0 = System.nanoTime()
        fail(cb, boom)
        retry.retryFuture!!.get(5, TimeUnit.SECONDS)
        // The elapsed time shows that the retry waited at least RETRY_DELAY_MS.
        assertTrue(System.nanoTime() - t0 >= Recorder.RETRY_DELAY_MS * 1_000_000)
        assertEquals(listOf(1, 1, 1), listOf(attempts, ran, retry.retryCount))
        r.state = PENDING_RECORDING
        val rec = ActiveRecording(null, false).also { r.activeRecording = it }
        // With one retry already spent, a second failure does not retry. The recorder moves to
        // ERROR, finalizes the pending recording with error 7, clears it and resets the stream id
        // to -1.
        fail(cb, boom)
        assertEquals(listOf(ERROR, 7, null, -1, 1), listOf(r.state, rec.finalError, r.activeRecording, r.streamId, attempts))
    }
}
