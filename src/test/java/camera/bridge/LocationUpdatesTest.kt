/*
 * Checks how TaskDispatcher registers location updates through a LocationClient. accept stores any
 * given transport under the listener key, then runs the dispatcher with the backend and request.
 * The fake service records what arrived. If the client lists the callback feature at a version
 * above zero, the call carries code 88 and a new transport. Otherwise the call carries code 59 and
 * uses the stored transport, or a new one when none was stored.
 */
package camera.bridge

import com.google.android.gms.common.Feature
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.TaskCompletionSource
import location.Backend
import location.ListenerHolder
import location.ListenerTransport
import location.LocationClient
import location.LocationService
import location.LocationServiceProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class LocationUpdatesTest {
    private val listener = Any()
    private val holder = ListenerHolder(listener, "LocationCallback")
    private val key = holder.listenerKey
    /**
     * The backend answers only getListenerHolder, and every other call returns null.
     */
    private val backend = Proxy.newProxyInstance(Backend::class.java.classLoader, arrayOf(Backend::class.java)) { _, m, _ ->
        if (m.name == "getListenerHolder") holder else null
    } as Backend
    private val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
        .setMinUpdateIntervalMillis(1000).setMaxUpdates(3).build()
    private val service = LocationService(0)
    private val task = TaskCompletionSource<Any?>()

    private fun accept(features: Array<Feature>?, existing: ListenerTransport?): LocationClient {
        val client = LocationClient(features, LocationServiceProxy(service))
        if (existing != null) client.listeners[key] = existing
        TaskDispatcher(0, backend, request).accept(client, task)
        return client
    }

    /**
     * Every path must send the same request and a listener id made of the holder's tag and the
     * listener's identity hash, and complete the task successfully.
     */
    private fun assertSent(code: Int, transport: Any?) {
        assertEquals(code, service.code)
        assertSame(transport, service.transport)
        assertEquals(request, service.request)
        assertEquals("LocationCallback@" + System.identityHashCode(listener), service.listenerId)
        assertTrue(task.task.isComplete && task.task.isSuccessful)
    }

    @Test
    fun callbackPathStoresNewTransportAndSendsRegistration() {
        val old = ListenerTransport(backend)
        val client = accept(arrayOf(Feature("location_updates_with_callback", 1)), old)
        val stored = client.listeners[key] as ListenerTransport
        assertNotSame(old, stored)
        // The replaced transport is passed along beside the new one.
        assertSame(old, service.oldTransport)
        assertSent(88, stored)
    }

    @Test
    fun legacyPathReusesTransportWithNewListener() {
        val existing = ListenerTransport(backend)
        val client = accept(null, existing)
        assertSame(existing, client.listeners[key])
        // The reused transport is pointed at the current holder.
        assertSame(holder, existing.listener)
        assertSent(59, existing)
    }

    @Test
    fun callbackFeatureAtVersionZeroOrAbsentSendsLegacyCall() {
        for (features in listOf(arrayOf(Feature("location_updates_with_callback", 0)), arrayOf(Feature("other", 5)))) {
            // Reset so the assertion below cannot pass on the previous iteration's code.
            service.code = 0
            val client = accept(features, null)
            assertEquals(59, service.code)
            assertSame(client.listeners[key], service.transport)
        }
    }
}
