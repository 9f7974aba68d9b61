// Stand-in for the AIDL proxy base: parcels carry the interface token and go to the remote binder.
package binder

import android.os.IBinder
import android.os.Parcel

open class BaseProxy(private val remote: IBinder, private val descriptor: String) {
    fun obtainParcel(): Parcel {
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(descriptor)
        return parcel
    }

    fun transact(parcel: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, parcel, reply, 0)
            reply.readException()
        } finally {
            parcel.recycle()
            reply.recycle()
        }
    }
}
