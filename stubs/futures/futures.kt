// Stand-in for the futures layer; Guava's Futures does the work.
package futures

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

interface FutureCallback {
    fun onSuccess(param: Any?)
    fun onError(e: Throwable)
}

object Futures {
    @JvmStatic
    fun addCallback(future: ListenableFuture<Any?>, callback: FutureCallback, executor: Executor) {
        com.google.common.util.concurrent.Futures.addCallback(future, object : com.google.common.util.concurrent.FutureCallback<Any?> {
            override fun onSuccess(result: Any?) = callback.onSuccess(result)
            override fun onFailure(t: Throwable) = callback.onError(t)
        }, executor)
    }

    @JvmStatic
    fun nonCancellable(future: ListenableFuture<Any?>): ListenableFuture<Any?> =
        com.google.common.util.concurrent.Futures.nonCancellationPropagating(future)
}
