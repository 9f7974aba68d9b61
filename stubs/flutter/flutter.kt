// Stand-in for the Flutter engine's asset loader (the engine cannot be had here).
package flutter

class FlutterLoader {
    /** Flutter packs the app's assets under flutter_assets/ in the Android assets. */
    fun getLookupKeyForAsset(asset: String) = "flutter_assets/$asset"
}
