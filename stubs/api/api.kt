// Stand-in for API types: play-services' Feature and the renderer factory contract.
package api

typealias Feature = com.google.android.gms.common.Feature

interface RendererFactory {
    fun create(): Any?
}
