// Stand-in for the Play services location client layer: its binder transactions and parcels, and a plain
// stand-in binder for the Google Play services location service, which cannot be had here.
package location

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import binder.BaseProxy
import cameraimpl.ImageReaderProxy
import com.google.android.gms.common.Feature
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.TaskCompletionSource

/** The API object behind a call: a location listener holder, or the image reader it wraps. */
interface Backend : ImageReaderProxy {
    fun getListenerHolder(): ListenerHolder
}

data class ListenerKey(val listener: Any, val listenerType: String)

class ListenerHolder(listener: Any, listenerType: String) {
    val listenerKey = ListenerKey(listener, listenerType)
}

class LocationClient(private val features: Array<Feature>?, private val service: LocationServiceProxy) {
    val listeners = HashMap<Any?, Any?>()
    fun getAvailableFeatures() = features
    fun getService(): Any = service
}

class LocationServiceProxy(remote: IBinder) : BaseProxy(remote, DESCRIPTOR) {
    companion object {
        const val DESCRIPTOR = "com.google.android.gms.location.internal.IGoogleLocationManagerService"
    }
}

/** The binder that the service calls back with location results for [listener]. */
class ListenerTransport(val api: Backend) : Binder() {
    var listener: ListenerHolder? = null
        private set

    fun setListener(holder: ListenerHolder?) {
        listener = holder
    }
}

object Parcels {
    /** Writes 1 and the parcelable's fields, or 0 for null. */
    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        parcel.writeInt(if (value == null) 0 else 1)
        value?.writeToParcel(parcel, 0)
    }
}

abstract class FieldParcelable : Parcelable {
    override fun describeContents() = 0
}

class Registration(
    val type: Int, val oldTransport: ListenerTransport?, val transport: ListenerTransport,
    val tag: String?, val listenerId: String
) : FieldParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeStrongBinder(oldTransport)
        dest.writeStrongBinder(transport)
        dest.writeString(tag)
        dest.writeString(listenerId)
    }
}

class LegacyRequest(
    val request: LocationRequest, val clients: List<*>?, val hideFromAppOps: Boolean, val forceCoarse: Boolean,
    val exemptFromThrottle: Boolean, val bypass: Boolean, val maxAgeMillis: Long
) : FieldParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        Parcels.writeParcelable(dest, request)
        dest.writeList(clients)
        dest.writeBooleanArray(booleanArrayOf(hideFromAppOps, forceCoarse, exemptFromThrottle, bypass))
        dest.writeLong(maxAgeMillis)
    }
}

class LocationUpdate(
    val operation: Int, val request: LegacyRequest?, val locationListener: IBinder?, val transport: ListenerTransport?,
    val pendingIntent: Parcelable?, val callback: IBinder?, val listenerId: String?
) : FieldParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(operation)
        Parcels.writeParcelable(dest, request)
        dest.writeStrongBinder(locationListener)
        dest.writeStrongBinder(transport)
        Parcels.writeParcelable(dest, pendingIntent)
        dest.writeStrongBinder(callback)
        dest.writeString(listenerId)
    }
}

/** Completes [source] with [result] when the service reports status 0, else with its failure. */
open class StatusCallback(private val result: Any?, private val source: TaskCompletionSource<Any?>) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val status = data.readInt()
        if (status == 0) source.trySetResult(result) else source.trySetException(IllegalStateException("Location service status $status"))
        return true
    }
}

class ResultCallback(source: TaskCompletionSource<Any?>, val transport: ListenerTransport) : StatusCallback(null, source)

/** Stand-in for the location service binder: reads each call it receives and answers its callback with [status]. */
class LocationService(private val status: Int) : Binder() {
    var code = 0
    var listenerId: String? = null
    var request: LocationRequest? = null
    var transport: IBinder? = null
    var oldTransport: IBinder? = null

    /**
     * This binder answers a call only by sending [status] to the call's callback. Unlike the Play
     * services location service, it never delivers locations to the transport.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(LocationServiceProxy.DESCRIPTOR)
        this.code = code
        val callback: IBinder?
        if (code == 88) {
            data.readInt()
            data.readInt()
            oldTransport = data.readStrongBinder()
            transport = data.readStrongBinder()
            data.readString()
            listenerId = data.readString()
            data.readInt()
            request = LocationRequest.CREATOR.createFromParcel(data)
            callback = data.readStrongBinder()
        } else {
            data.readInt()
            data.readInt()
            data.readInt()
            data.readInt()
            request = LocationRequest.CREATOR.createFromParcel(data)
            data.readArrayList(null)
            data.createBooleanArray()
            data.readLong()
            data.readStrongBinder()
            transport = data.readStrongBinder()
            data.readInt()
            callback = data.readStrongBinder()
            listenerId = data.readString()
        }
        val answer = Parcel.obtain()
        answer.writeInt(status)
        callback!!.transact(1, answer, null, FLAG_ONEWAY)
        answer.recycle()
        reply?.writeNoException()
        return true
    }
}
