package camera.bridge

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import cameraimpl.ObserverWrapper
import processing.SurfaceEdge
import processing.SurfaceOutput

/**
 * A task on two values picked by [kind]: 10 removes the observer wrapper [second] from the live
 * data of the observable [first] on the main thread; 25 and 29 hand the output [second] to the
 * processor of the edge [first].
 */
class PairRunnable(val kind: Int, val first: Any?, val second: Any?) : Runnable {
    override fun run() {
        // Any kind other than 10 is taken as an edge and output pair.
        when (kind) {
            // The observer removal must run on the main thread, so it is posted rather than run
            // here.
            10 -> Handler(Looper.getMainLooper()).post {
                ((first as TaskDispatcher).first as LiveData<*>).removeObserver(second as ObserverWrapper)
            }
            else -> (first as SurfaceEdge).processor.onOutputSurface(second as SurfaceOutput)
        }
    }
}
