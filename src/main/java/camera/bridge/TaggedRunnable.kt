package camera.bridge

import processing.SurfaceOutput
import recorder.SetupRetry

/** A task on [target] picked by [tag]: 10 closes the output; 19 runs the encoder setup again. */
class TaggedRunnable(val target: Any?, val tag: Int) : Runnable {
    override fun run() {
        // Any tag other than 10 is taken as a dispatcher holding a SetupRetry.
        when (tag) {
            10 -> (target as SurfaceOutput).close()
            else -> ((target as TaskDispatcher).second as SetupRetry).setup.run()
        }
    }
}
