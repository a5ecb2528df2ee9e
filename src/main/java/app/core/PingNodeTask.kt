/*
 * Lets a four-argument ping callback be called as onPing, passing the arguments through unchanged.
 */
package app.core

import com.raldarex.vpn.VlessNode

suspend fun (suspend (Int, Int, VlessNode, Long) -> Unit).onPing(
    index: Int,
    total: Int,
    node: VlessNode,
    ping: Long
) {
    this(index, total, node, ping)
}
