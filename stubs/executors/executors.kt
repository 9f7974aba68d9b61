// Stand-in for the camera executors: one shared background scheduler.
package executors

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object CameraExecutors {
    private val background: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { Thread(it, "CameraBackground").apply { isDaemon = true } }
    }

    @JvmStatic
    fun background() = background
}
