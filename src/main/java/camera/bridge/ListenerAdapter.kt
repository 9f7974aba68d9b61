package camera.bridge

import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderProxy

/** Tells [listener] of a new image in [proxy] when the backend reader has one. */
class ListenerAdapter(val kind: Int, val proxy: ImageReaderProxy, val listener: ImageAvailableListener?) : ImageAvailableListener {
    /**
     * The backend's reader argument is dropped; the listener always receives the wrapping [proxy].
     */
    override fun onImageAvailable(reader: Any?) {
        listener?.onImageAvailable(proxy)
    }
}
