// Stand-in for surface helpers: the capture types of a use case and immutable image info.
package surfaces

import cameraimpl.TagBundle
import core.UseCase

object CaptureTypes {
    const val VIDEO_CAPTURE = 3

    @JvmStatic
    fun of(useCase: UseCase): List<Int> = listOf(useCase.getCaptureType())
}

class ImmutableImageInfo(val transform: Any?, val tagBundle: TagBundle, private val timestamp: Long) {
    fun getTimestamp() = timestamp
}
