// Stand-in for the camera core layer: images, use cases, capture failures and target names.
package core

import android.util.Range
import android.util.Size
import cameraimpl.CameraInfoInternal
import cameraimpl.StreamSpec
import cameraimpl.UseCaseConfig
import streamspec.ImageInfoWrapper
import surfaces.ImmutableImageInfo

interface ImageProxy {
    fun getWidth(): Int
    fun getHeight(): Int
    fun getImageInfo(): ImmutableImageInfo
}

/** [image] with its own [size] and image info. */
class SettableImageProxy(val image: ImageProxy, val size: Size, private val info: ImageInfoWrapper) : ImageProxy {
    override fun getWidth() = size.width
    override fun getHeight() = size.height
    override fun getImageInfo() = info.imageInfo
}

interface UseCase {
    val attachedStreamSpec: StreamSpec?
    val currentConfig: UseCaseConfig
    fun getAttachedSurfaceResolution(): Size?
    fun getCaptureType(): Int
    fun mergeConfigs(cameraInfo: CameraInfoInternal, extended: UseCaseConfig?, defaults: UseCaseConfig?): UseCaseConfig
}

class CaptureException(message: String, cause: Throwable?) : Exception(message, cause)

object CoreUtils {
    private val TARGET_NAMES = listOf(1 to "PREVIEW", 2 to "VIDEO_CAPTURE", 4 to "IMAGE_CAPTURE")

    /** The names of the target bits, joined by "|". */
    @JvmStatic
    fun targetName(targets: Int) = TARGET_NAMES.filter { targets and it.first != 0 }.joinToString("|") { it.second }
}
