package camera.bridge

/** Whether a capture request was aborted. */
class RequestState(var aborted: Boolean)
