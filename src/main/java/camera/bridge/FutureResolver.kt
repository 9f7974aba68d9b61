package camera.bridge

import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LiveData

/** For [kind] 2, completes with the observable's live data value on the main thread, or fails when it has none. */
class FutureResolver(val observable: TaskDispatcher, val kind: Int) : CallbackToFutureAdapter.Resolver<Any?> {
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        // LiveData's value is read on the main thread, so the read is posted there; the future
        // completes later, not inside attachCompleter.
        Handler(Looper.getMainLooper()).post {
            val value = (observable.first as LiveData<*>).value
            if (value == null) {
                completer.setException(IllegalStateException("Observable has not yet been initialized with a value."))
            } else {
                completer.set(value)
            }
        }
        // The returned string only labels the future in its toString.
        return "fetchData"
    }
}
