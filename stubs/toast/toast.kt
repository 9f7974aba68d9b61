// Toast callback of the Flutter toast handler: when the toast hides, the handler forgets it.
package toast

import android.widget.Toast
import camera.bridge.TaskDispatcher

class ToastCallback(private val dispatcher: TaskDispatcher) : Toast.Callback() {
    override fun onToastHidden() {
        dispatcher.second = null
    }
}
