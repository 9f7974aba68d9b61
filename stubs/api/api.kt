// Stand-in for the renderer factory contract.
package api

interface RendererFactory {
    fun create(): Any?
}
