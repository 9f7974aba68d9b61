// Stand-in for the recorder's state, recordings, status events and encoder setup retries.
package recorder

import java.util.concurrent.ScheduledFuture

enum class RecorderState { CONFIGURING, PENDING_RECORDING, PENDING_PAUSED, IDLING, RECORDING, PAUSED, STOPPING, RESETTING, ERROR }

/** A recording with its [options]; it keeps the events dispatched to it and the error it was finalized with. */
class ActiveRecording(val options: Any?, val persistent: Boolean) {
    val events = ArrayList<Any?>()
    var finalError: Int? = null

    fun dispatchEvent(event: Any?, updateState: Boolean) {
        events.add(event)
    }
}

class StatusEvent(val options: Any?, val stats: Any?)

/** Forwards encoder events to [recorder]. */
class EncoderCallback(val recorder: Recorder)

/** The retry state of one encoder setup; [setup] runs another attempt. */
class SetupRetry(val recorder: Recorder, val maxRetries: Int, val setup: Runnable) {
    var retryCount = 0
    var retryFuture: ScheduledFuture<*>? = null
}
