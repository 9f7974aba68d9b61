// Stand-in for small support helpers: the main-thread check and rect sizes.
package support

import android.graphics.Rect
import android.os.Looper
import android.util.Size

object Checks {
    @JvmStatic
    fun checkMainThread() {
        check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" }
    }
}

object Geometry {
    @JvmStatic
    fun sizeOf(rect: Rect) = Size(rect.width(), rect.height())
}
