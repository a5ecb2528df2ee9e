package app.core

/**
 * The subscription server refused this device (device limit): [deviceCap] is the device cap (ip_limit) and
 * [devicesUsed] the number of devices in use (devices_used, -1 when unknown); [code] is the server's error code.
 */
class VpnApiException(
    val deviceCap: Int,
    val devicesUsed: Int,
    message: String,
    val code: String
) : Exception(message)
