package camera.bridge

import cameraimpl.CameraConfig
import cameraimpl.OptionsBundle

/** A camera config backed by an options bundle. */
class CameraConfigImpl(private val config: OptionsBundle) : CameraConfig {
    /**
     * Returns the same bundle passed in, not a copy, so later changes to it show through.
     */
    fun getConfig() = config
}
