// Stand-in for the surface processing layer: edges, outputs, their processor and encoder setups.
package processing

import android.view.Surface
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

interface SurfaceOutput {
    fun close()
}

fun interface SurfaceProcessor {
    fun onOutputSurface(output: SurfaceOutput)
}

/** The output targets (bits: 1 preview, 2 video, 4 image) of a processing node. */
class OutConfig(val targets: Int)

/** An edge whose outputs go to [processor] until it is released. */
open class SurfaceEdge(val processor: SurfaceProcessor) {
    val released = AtomicBoolean(false)

    /** Runs [task]; runs [fallback] instead when the edge is released or the task fails. */
    fun runWithFallback(task: Runnable, fallback: Runnable) {
        if (released.get()) {
            fallback.run()
            return
        }
        try {
            task.run()
        } catch (e: RuntimeException) {
            fallback.run()
        }
    }
}

/** An encoder being set up, its input surface (for input type 4) and the future that tells it is ready to release. */
class EncoderSetup(val encoder: Any?, val inputType: Int, val surface: Surface?, val readyFuture: ListenableFuture<Any?>) {
    var callbackExecutor: Executor? = null
    var callback: Any? = null
}
