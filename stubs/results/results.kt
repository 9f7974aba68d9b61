// Stand-in for the Flutter engine's method channel result (the engine cannot be had here).
package results

/**
 * This lacks error(), which Flutter's MethodChannel.Result also has.
 */
interface MethodResult {
    fun success(result: Any?)
    fun notImplemented()
}
