package app.core

/**
 * Answer of POST /pay/device/register. devicesUsed is -1 when the server did not report it.
 */
data class DeviceBindResult(
    val ok: Boolean,
    val error: String = "",
    val code: String = "",
    val ipLimit: Int = 0,
    val devicesUsed: Int = -1
) {
    /** A refused bind that the server marks as the device limit, or whose counts show every slot taken. */
    fun isDeviceLimitReached(): Boolean =
        !ok && (code == "device_limit" || (ipLimit > 0 && devicesUsed >= ipLimit))
}
