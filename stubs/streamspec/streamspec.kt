// Stand-in for stream spec helpers: config pairs, supported sizes per config and image info holders.
package streamspec

import android.util.Range
import android.util.Size
import camera2.CameraContext
import cameraimpl.CameraInfoInternal
import cameraimpl.ConfigFactory
import cameraimpl.UseCaseConfig
import core.UseCase
import surfaces.CaptureTypes
import surfaces.ImmutableImageInfo

class ConfigPair(val extended: UseCaseConfig?, val defaults: UseCaseConfig?)

class ImageInfoWrapper(val imageInfo: ImmutableImageInfo)

/** The camera's sizes for a config's format, largest first, within the sensor when it is known. */
class ConfigSpecResolver(private val cameraInfo: CameraInfoInternal, private val sensorSize: Size?) {
    fun resolve(config: UseCaseConfig): List<Size> = cameraInfo.getSupportedResolutions(config.getInputFormat())
        .filter { sensorSize == null || (it.width <= sensorSize.width && it.height <= sensorSize.height) }
        .sortedByDescending { it.width.toLong() * it.height }
}

object StreamConfigs {
    /** Each use case with its config from [extendedFactory] and its default one from the camera's factory. */
    @JvmStatic
    fun configsFor(useCases: List<*>, extendedFactory: ConfigFactory, cameraContext: CameraContext?, highSpeedFrameRate: Range<*>): Map<Any?, Any?> =
        useCases.associateWith {
            val captureType = (it as UseCase).getCaptureType()
            ConfigPair(extendedFactory.getConfig(captureType), cameraContext!!.configFactory.getConfig(captureType))
        }

    @JvmStatic
    fun isVideoUseCase(useCase: UseCase) = CaptureTypes.of(useCase).contains(CaptureTypes.VIDEO_CAPTURE)
}
