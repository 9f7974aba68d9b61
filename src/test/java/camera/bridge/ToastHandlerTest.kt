/*
 * Checks the toast side of the dispatcher through method calls alone. Each call's reply goes into
 * answers, and Robolectric's ShadowToast exposes the toast that was shown. The tests cover a
 * styled toast built from colours, font size and a font asset, and a plain system toast. They also
 * cover cancel when nothing is showing, an unknown method, and the handler dropping its toast
 * reference once the toast reports being hidden.
 */
package camera.bridge

import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import channels.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import results.MethodResult

@RunWith(RobolectricTestRunner::class)
class ToastHandlerTest {
    private val handler = TaskDispatcher(RuntimeEnvironment.getApplication(), 0)
    /**
     * JUnit 4 builds a new test instance per test method, so each test starts with an empty list
     * and reads only its own replies.
     */
    private val answers = ArrayList<Any?>()
    private val result = object : MethodResult {
        override fun success(result: Any?) {
            answers.add(result)
        }

        override fun notImplemented() {
            answers.add("notImplemented")
        }
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        handler.handleMethodCall(MethodCall(method, arguments), result)

    @Test
    fun showsStyledToastAndCancelsIt() {
        call("showToast", mapOf("msg" to "Hi", "length" to "long", "gravity" to "top", "bgcolor" to 0xFF0000FF.toInt(),
            "textcolor" to 0xFFFFFF00.toInt(), "fontSize" to 20, "fontAsset" to "fonts/Example.ttf"))
        val toast = ShadowToast.getLatestToast()
        val text = toast.view!!.findViewById<TextView>(R.id.textViewBackground)
        assertEquals("Hi", text.text.toString())
        assertEquals(0xFFFFFF00.toInt(), text.currentTextColor)
        // textSize is in pixels; dividing by scaledDensity gives back the 20 passed as fontSize,
        // within 0.01 for rounding.
        assertEquals(20f, text.textSize / text.resources.displayMetrics.scaledDensity, 0.01f)
        // bgcolor is expected to show up as a colour filter on the view's background drawable.
        assertTrue(text.background.colorFilter != null)
        assertNotEquals(Typeface.DEFAULT, text.typeface)
        assertEquals(Toast.LENGTH_LONG, toast.duration)
        assertEquals(Gravity.TOP, toast.gravity)
        // With top gravity the test expects a y offset of 100, while the centred plain toast below
        // keeps 0.
        assertEquals(100, toast.yOffset)
        call("cancel")
        assertTrue(shadowOf(toast).isCancelled)
        // After cancel the handler must no longer hold the toast.
        assertNull(handler.second)
        // A second cancel with nothing showing still answers true, so the replies are three trues:
        // show, cancel, cancel.
        call("cancel")
        assertEquals(listOf(true, true, true), answers)
    }

    @Test
    fun systemToastWithoutBackgroundColour() {
        call("showToast", mapOf("msg" to "Plain", "length" to "short", "gravity" to "center"))
        assertEquals("Plain", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        assertEquals(0, ShadowToast.getLatestToast().yOffset)
        // A method the handler does not know must answer notImplemented, not success.
        call("other")
        assertEquals(listOf(true, "notImplemented"), answers)
    }

    @Test
    fun forgetsToastWhenItHides() {
        // A bgcolor of 0 with no gravity given; the toast is expected at the bottom.
        call("showToast", mapOf("msg" to "Bye", "bgcolor" to 0))
        assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().gravity)
        // Fires onToastHidden by hand on every callback registered on the handler's toast, as the
        // system would when it disappears, reaching the private mCallbacks list by reflection.
        ReflectionHelpers.getField<List<Toast.Callback>>(handler.second, "mCallbacks").forEach { it.onToastHidden() }
        assertNull(handler.second)
    }
}
