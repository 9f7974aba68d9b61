// Stand-in for the Flutter engine's method channel call and handler (the engine cannot be had here).
package channels

import results.MethodResult

class MethodCall(val method: String, private val arguments: Map<String, Any?>?) {
    fun argument(key: String): Any? = arguments?.get(key)
}

interface MethodCallHandler {
    fun handleMethodCall(call: MethodCall, result: MethodResult)
}
