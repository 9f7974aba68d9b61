// Stand-in for the renderer layer: provider contract and a renderer made for a config and listener.
package renderers

import playback.Renderers

interface RendererConfig

interface RendererListener

interface RendererProvider {
    fun createRenderers(): Renderers?
    fun createRenderersFor(config: RendererConfig?, listener: RendererListener?): Renderers?
}

class ConfiguredRenderer(val config: RendererConfig?, val listener: RendererListener?)
