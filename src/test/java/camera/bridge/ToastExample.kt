/*
 * Drives the toast handler the way the Flutter engine would. It sends a showToast call with long
 * duration, top gravity and two colours, then a cancel, and prints each reply and the text of the
 * toast that Robolectric recorded.
 */
package camera.bridge

import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import channels.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import results.MethodResult

/** Example: plays the Flutter engine's part, sending showToast and cancel to the toast handler. */
@RunWith(RobolectricTestRunner::class)
class ToastExample {
    private fun printingResult(method: String) = object : MethodResult {
        override fun success(result: Any?) = println("$method -> success($result)")
        override fun notImplemented() = println("$method -> notImplemented()")
    }

    @Test
    fun run() {
        val handler = TaskDispatcher(RuntimeEnvironment.getApplication(), 0)
        val arguments = mapOf("msg" to "Hello from the engine", "length" to "long", "gravity" to "top",
            "bgcolor" to 0xFF3366CC.toInt(), "textcolor" to 0xFFFFFFFF.toInt())
        handler.handleMethodCall(MethodCall("showToast", arguments), printingResult("showToast"))
        val shown = ShadowToast.getLatestToast()
        // Because bgcolor is passed, the handler is expected to inflate a custom view holding
        // textViewBackground; the !! makes the example fail if that view is missing.
        println("shown toast: " + shown.view!!.findViewById<TextView>(R.id.textViewBackground).text)
        handler.handleMethodCall(MethodCall("cancel", null), printingResult("cancel"))
    }
}
