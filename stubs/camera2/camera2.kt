// Stand-in for the camera2 layer: camera context, field holder, combination registry, and a plain
// stand-in for the camera device's supported surface combinations (no camera device here).
package camera2

import android.util.Size
import cameraimpl.AttachedSurfaceInfo
import cameraimpl.ConfigFactory
import cameraimpl.StreamSpec

class CameraContext(val configFactory: ConfigFactory)

class FieldHolder(var primary: Any?, var attachment: Any?, var surface: Any?, var format: Any?, var crypto: Any?)

class CombinationRegistry(val combinations: HashMap<String, SupportedSurfaceCombination>)

/** Stand-in for a camera device whose largest output is [maximumSize]. */
class SupportedSurfaceCombination(private val maximumSize: Size) {
    fun getSurfaceSizeDefinition(imageFormat: Int) = maximumSize

    /**
     * Each new config gets its largest size that fits the device; attached surfaces keep their
     * size, range and options.
     */
    fun getSuggestedStreamSpecs(
        cameraMode: Int, attached: List<*>, configToSizes: Map<*, *>, previewStabilization: Boolean, hasVideo: Boolean
    ): Pair<Map<Any?, StreamSpec>, Map<Any?, StreamSpec>> {
        val newSpecs = configToSizes.mapValues { entry ->
            val size = (entry.value as List<*>).map { it as Size }
                .first { it.width <= maximumSize.width && it.height <= maximumSize.height }
            StreamSpec(size, null, null)
        }
        val attachedSpecs = attached.associateWith {
            val info = it as AttachedSurfaceInfo
            StreamSpec(info.size, info.dynamicRange, info.implementationOptions)
        }
        return Pair(newSpecs, attachedSpecs)
    }
}
