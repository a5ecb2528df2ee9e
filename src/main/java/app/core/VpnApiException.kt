package app.core

/**
 * The subscription server refused this device (device limit). The callers store [httpCode] as the device cap
 * (ip_limit) and [detailCode] as the number of devices in use (devices_used, -1 when unknown); [code] is the
 * server's error code.
 */
class VpnApiException(
    val httpCode: Int,
    val detailCode: Int,
    message: String,
    val code: String
) : Exception(message)
