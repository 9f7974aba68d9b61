// Stand-in for the playback layer's renderer set.
package playback

open class Renderers(val renderer: Any?, val extras: List<*>?)
