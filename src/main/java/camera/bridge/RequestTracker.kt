package camera.bridge

import com.google.common.util.concurrent.SettableFuture

/** Tracks one capture request submission of [holder]; [completer] completes [future]. */
class RequestTracker(val holder: ProcessingHolder) {
    val future: SettableFuture<Any?> = SettableFuture.create()
    val completer = Completer()

    inner class Completer {
        fun complete() {
            // Completes with null; a later call leaves the already set future unchanged.
            future.set(null)
        }
    }
}
