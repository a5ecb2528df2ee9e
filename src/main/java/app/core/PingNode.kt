/*
 * Checks one node's TCP reachability, passing 1600 to tcpReachabilityMs, while holding a semaphore
 * permit. It then bumps the shared completion counter and reports progress to the optional
 * callback on the main dispatcher.
 */
package app.core

import com.raldarex.vpn.MainActivity
import com.raldarex.vpn.VlessNode
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal suspend fun pingNode(
    limiter: Semaphore,
    activity: MainActivity,
    node: VlessNode,
    counter: AtomicInteger,
    onResult: (suspend (Int, Int, VlessNode, Long) -> Unit)?,
    total: Int
) = limiter.withPermit {
    val rtt = activity.tcpReachabilityMs(node.host, node.port, 1600)
    // counter is shared by all nodes, so done runs from 1 to total in completion order, not list
    // order.
    val done = counter.incrementAndGet()
    if (onResult != null) {
        // The callback runs while the permit is still held, so slow UI work delays the next queued
        // ping.
        withContext(Dispatchers.Main) {
            onResult(done, total, node, rtt)
        }
    }
    node to rtt
}
