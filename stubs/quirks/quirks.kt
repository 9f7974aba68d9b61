// Stand-in for the device quirk registry: the quirks that apply to this device, by class.
package quirks

object DeviceQuirks {
    @JvmField
    val registry = HashMap<Class<*>, Any>()
}
