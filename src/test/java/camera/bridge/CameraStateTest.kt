/*
 * Checks TaskDispatcher in four roles under Robolectric: image reader, observable, use-case attach
 * state and map holder. Dynamic proxies fake the interfaces. They record call names and return
 * canned values, so the tests see what the dispatcher forwards and what it adds. Work posted to
 * the background executor or the main looper only becomes visible after settle. For that reason
 * every posting step is followed by settle before its assertions.
 */
package camera.bridge

import android.os.Looper.getMainLooper
import androidx.lifecycle.MutableLiveData
import cameraimpl.ImageAvailableListener
import cameraimpl.Observer
import cameraimpl.SessionConfig
import cameraimpl.TagBundle
import cameraimpl.UseCaseAttachInfo
import cameraimpl.UseCaseConfig
import core.ImageProxy
import executors.CameraExecutors
import location.Backend
import logging.ObserverExecutor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import surfaces.ImmutableImageInfo
import java.lang.reflect.Proxy
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class CameraStateTest {
    /**
     * Builds a dynamic proxy for interface T. equals is answered by identity. Every other call
     * goes to h with the method name and the argument array, which reflection passes as null for
     * methods without parameters.
     */
    private inline fun <reified T> fake(crossinline h: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { p, m, a ->
            if (m.name == "equals") p === a!![0] else h(m.name, a)
        } as T

    /**
     * The image info carries an empty tag bundle, so any tag seen on an acquired image was added
     * by the reader.
     */
    private fun image(w: Int, h: Int, t: Long) = object : ImageProxy {
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getImageInfo() = ImmutableImageInfo(null, TagBundle.EMPTY, t)
    }

    /**
     * Runs each task at once on the calling thread and counts the runs, so a test can tell which
     * executor delivered a value.
     */
    private class Exec : ObserverExecutor {
        var runs = 0
        override fun execute(r: Runnable) { runs++; r.run() }
    }

    /**
     * Blocks until an empty task submitted to the background executor has completed, then runs
     * everything queued on the Robolectric main looper.
     */
    private fun settle() {
        CameraExecutors.background().submit {}.get()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * postValue delivers through the main looper, so observers only see the value once settle has
     * idled it.
     */
    private fun TaskDispatcher.post(v: Any?) { (first as MutableLiveData<Any?>).postValue(v); settle() }

    @Test
    fun readerTagsNextImageAndHandsOnToBackend() {
        val calls = ArrayList<String>()
        val images = mutableListOf(image(640, 480, 5L), image(320, 240, 9L))
        val ints = mapOf("getImageFormat" to 35, "getMaxImages" to 2, "getWidth" to 6, "getHeight" to 4)
        var adapter: ImageAvailableListener? = null
        // Image calls hand out the queued images in order and null once both are taken. The
        // listener setter keeps the adapter the reader registers. Every other call answers from
        // ints.
        val backend = fake<Backend> { name, args ->
            calls.add(name)
            when (name) {
                "acquireLatestImage", "acquireNextImage" -> images.removeFirstOrNull()
                "setOnImageAvailableListener" -> { adapter = args!![0] as ImageAvailableListener; null }
                else -> ints[name]
            }
        }
        // The first image acquired is tagged with the first stage id, 7, under "tag". The second
        // image gets no tag, so 8 never appears.
        val reader = TaskDispatcher(0, backend, ProcessingRequest(1, "tag", listOf(7, 8)))
        fun ImageProxy.facts() = listOf(getWidth(), getHeight(), getImageInfo().getTimestamp(), getImageInfo().tagBundle.tags)
        assertEquals(listOf(640, 480, 5L, mapOf("tag" to 7)), reader.acquireLatestImage()!!.facts())
        assertEquals(listOf(320, 240, 9L, emptyMap<String, Any>()), reader.acquireNextImage()!!.facts())
        assertNull(reader.acquireNextImage())
        var got: Any? = null
        reader.setOnImageAvailableListener({ got = it }, null)
        // Firing the backend-side adapter must reach the app listener with the reader itself, not
        // the backend.
        adapter!!.onImageAvailable(backend)
        assertSame(reader, got)
        assertEquals(ints.values.toList(), listOf(reader.getImageFormat(), reader.getMaxImages(), reader.getWidth(), reader.getHeight()))
        reader.getSurface(); reader.clearOnImageAvailableListener(); reader.close()
        assertEquals(listOf("getSurface", "clearOnImageAvailableListener", "close"), calls.takeLast(3))
    }

    @Test
    fun observerGetsPostedValuesAndFetchDataCurrentOne() {
        val ob = TaskDispatcher(0, 0.toByte())
        val got = ArrayList<Any?>()
        ob.addObserver(Exec(), Observer { got.add(it) }); settle()
        ob.post("v")
        val future = ob.fetchData(); settle()
        assertEquals(listOf("v"), got)
        assertEquals("v", future.get())
    }

    @Test
    fun readdedObserverUsesNewWrapperAndRemovedGetsNothing() {
        val ob = TaskDispatcher(0, 0.toByte())
        val got = ArrayList<Any?>()
        val observer = Observer { got.add(it) }
        val execs = listOf(Exec(), Exec())
        execs.forEach { ob.addObserver(it, observer); settle() }
        ob.post("a")
        // Removal is posted to the main looper, so without settle here "b" could still be
        // delivered.
        ob.removeObserver(observer); settle()
        ob.post("b")
        assertEquals(listOf("a"), got)
        // Run counts of 0 and 1 show that the second add replaced the first registration, and "a"
        // went only through the second executor.
        assertEquals(listOf(0, 1), execs.map { it.runs })
    }

    @Test
    fun fetchDataFailsWithoutValue() {
        val future = TaskDispatcher(0, 0.toByte()).fetchData(); settle()
        // No value was ever posted, so the resolver fails the future, and get wraps that
        // IllegalStateException in ExecutionException.
        assertTrue(assertThrows(ExecutionException::class.java) { future.get() }.cause is IllegalStateException)
    }

    @Test
    fun attachStateFiltersByFlagsAndUpdateKeepsThem() {
        val uc = TaskDispatcher("cam0")
        val s = List(4) { SessionConfig() }
        val u = List(4) { fake<UseCaseConfig> { _, _ -> null } }
        val map = uc.second as MutableMap<String, UseCaseAttachInfo>
        // k0 is attached and active, k1 attached only, k2 active only.
        listOf(true to true, true to false, false to true).forEachIndexed { i, (att, act) ->
            map["k$i"] = UseCaseAttachInfo(s[i], u[i], null, null).apply { attached = att; active = act }
        }
        // Active use cases need both flags, so only k0 appears. All use cases and attached configs
        // need just the attached flag, so k0 and k1 appear, in insertion order.
        assertEquals(listOf(s[0]), uc.activeUseCases)
        assertEquals(listOf(s[0], s[1]), uc.allUseCases)
        assertEquals(uc.allUseCases, uc.attachedSessionConfigs.toList())
        assertEquals(listOf(u[0], u[1]), uc.attachedUseCaseConfigs.toList())
        assertEquals(listOf(true, true, false, false), listOf("k0", "k1", "k2", "x").map(uc::isUseCaseAttached))
        // Updating k0 swaps its configs but keeps its flags and its position. Updating the unknown
        // key x adds no entry.
        uc.updateUseCase("k0", s[3], u[3], null, null)
        uc.updateUseCase("x", s[3], u[3], null, null)
        assertEquals(listOf(s[3]), uc.activeUseCases)
        assertEquals(listOf(u[3], u[1]), uc.attachedUseCaseConfigs.toList())
        assertEquals(listOf("k0", "k1", "k2"), map.keys.toList())
    }

    @Test
    fun unmodifiableMapIsOneSnapshotUntilCleared() {
        val td = TaskDispatcher(11, 0.toByte())
        val map = td.first as HashMap<Any?, Any?>
        map["a"] = 1
        val copy = td.getUnmodifiableMap()
        map["b"] = 2
        // The first call takes a copy and later calls return that same object, so "b", added after
        // the copy, is never seen.
        assertSame(copy, td.getUnmodifiableMap())
        assertEquals(mapOf("a" to 1), copy)
        td.clearReferences()
        assertEquals(listOf(null, null), listOf(td.first, td.second))
    }
}
