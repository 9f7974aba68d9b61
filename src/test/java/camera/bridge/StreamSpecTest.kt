/*
 * Checks stream spec resolution for new and already attached use cases on a fake camera. A config
 * factory supplies the extended config, and a camera context supplies the default config; each new
 * use case merges the two. The registry maps camera ids to supported surface combinations. The
 * info fake supplies supported sizes and a sensor rectangle, or an exception in its place.
 * Attached use cases keep their stream spec, and new ones get a resolution from the supported
 * list.
 */
package camera.bridge

import android.graphics.Rect
import android.util.Range
import android.util.Size
import camera2.CameraContext
import camera2.CombinationRegistry
import camera2.SupportedSurfaceCombination
import cameraimpl.CameraConfig
import cameraimpl.CameraInfoInternal
import cameraimpl.ConfigFactory
import cameraimpl.OptionsBundle
import cameraimpl.StreamSpec
import cameraimpl.UseCaseConfig
import core.UseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamSpecTest {
    /**
     * The frame rate getters echo the default they are given.
     */
    class Cfg(private val format: Int) : UseCaseConfig {
        override fun getInputFormat() = format
        override fun getTargetFrameRate(defaultValue: Range<Int>?) = defaultValue
        override fun getTargetHighSpeedFrameRate(defaultValue: Range<Int>?) = defaultValue
    }

    /**
     * Records the arguments of each mergeConfigs call and returns the extended config when there
     * is one, else the defaults.
     */
    class Case(override val attachedStreamSpec: StreamSpec?, private val resolution: Size?) : UseCase {
        override val currentConfig: UseCaseConfig = Cfg(35)
        val merged = ArrayList<UseCaseConfig?>()
        override fun getAttachedSurfaceResolution() = resolution
        override fun getCaptureType() = 1
        override fun mergeConfigs(cameraInfo: CameraInfoInternal, extended: UseCaseConfig?, defaults: UseCaseConfig?): UseCaseConfig {
            merged += listOf(extended, defaults)
            return extended ?: defaults!!
        }
    }

    class Info(private val sensor: () -> Rect?) : CameraInfoInternal {
        override fun getCameraId() = "0"
        override fun getSensorRect() = sensor()
        override fun getSupportedResolutions(format: Int) = listOf(Size(1920, 1080), Size(4032, 3024), Size(1280, 720))
    }

    private val extended = Cfg(35)
    private val defaults = Cfg(34)
    /**
     * The factory always returns extended, which each new use case should receive as its first
     * merge argument.
     */
    private val config = CameraConfigImpl(OptionsBundle(mapOf(CameraConfig.OPTION_CONFIG_FACTORY to ConfigFactory { extended })))

    /**
     * Registers one supported combination, with a 4032 by 3024 maximum, under id.
     */
    private fun dispatcher(id: String) = TaskDispatcher(CameraContext { defaults }).apply {
        second = CombinationRegistry(hashMapOf(id to SupportedSurfaceCombination(Size(4032, 3024))))
    }

    /**
     * Resolves with a target frame rate range of 30 to 30.
     */
    private fun resolve(info: CameraInfoInternal, new: List<UseCase>, attached: List<UseCase>, id: String = "0") =
        dispatcher(id).resolveConfigs(0, info, ArrayList(new), attached, config, Range(30, 30))

    @Test
    fun resolvesNewAndAttachedUseCases() {
        val attached = Case(StreamSpec(Size(640, 480), "HDR", "opts"), Size(640, 480))
        val new = Case(null, null)
        val specs = resolve(Info { Rect(0, 0, 4000, 3000) }, listOf(new), listOf(attached))
        assertEquals(2, specs.size)
        // With a 4000 by 3000 sensor, the new use case gets 1920 by 1080, the first supported
        // size.
        assertEquals(Size(1920, 1080), (specs[new] as StreamSpec).resolution)
        val kept = specs[attached] as StreamSpec
        // The attached use case's resolution, dynamic range and options come back unchanged.
        assertEquals(listOf(Size(640, 480), "HDR", "opts"), listOf(kept.resolution, kept.dynamicRange, kept.implementationOptions))
        assertSame(extended, new.merged[0])
        assertSame(defaults, new.merged[1])
    }

    @Test
    fun attachedUseCaseNeedsSpecAndResolution() {
        val info = Info { null }
        // An attached use case is checked for a stream spec first, then for a resolution, each
        // failing with its own message.
        val noSpec = assertThrows(IllegalArgumentException::class.java) { resolve(info, listOf(), listOf(Case(null, Size(640, 480)))) }
        assertEquals("Attached stream spec cannot be null for already attached use cases.", noSpec.message)
        val noSize = assertThrows(IllegalArgumentException::class.java) {
            resolve(info, listOf(), listOf(Case(StreamSpec(Size(640, 480), null, null), null)))
        }
        assertEquals("Attached surface resolution cannot be null for already attached use cases.", noSize.message)
    }

    @Test
    fun cameraIdMissingFromRegistry() {
        // The registry holds only id 1 while the info reports camera 0, so the lookup fails and
        // names 0.
        val e = assertThrows(IllegalArgumentException::class.java) { resolve(Info { null }, listOf(Case(null, null)), listOf(), "1") }
        assertEquals("No such camera id in supported combination list: 0", e.message)
    }

    @Test
    fun sensorRectNullPointerIsTolerated() {
        val new = Case(null, null)
        // A NullPointerException from the sensor query does not escape. The new use case then gets
        // 4032 by 3024 instead of 1920 by 1080.
        val specs = resolve(Info { throw NullPointerException() }, listOf(new), listOf())
        assertEquals(Size(4032, 3024), (specs[new] as StreamSpec).resolution)
    }
}
