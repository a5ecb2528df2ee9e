/*
 * Sets up the shared counter and the permit limit, then delegates to pingAllNodes.
 */
package app.core

import com.raldarex.vpn.MainActivity
import com.raldarex.vpn.VlessNode
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore

internal suspend fun pingWithLimit(
    activity: MainActivity,
    nodes: List<VlessNode>,
    onResult: (suspend (Int, Int, VlessNode, Long) -> Unit)?
): List<Pair<VlessNode, Long>> {
    val total = nodes.size
    val counter = AtomicInteger(0)
    // Allows at most 8 concurrent pings: 3 nodes give 3 permits and 0 nodes give 1, because
    // Semaphore needs a positive count.
    val limiter = Semaphore(8.coerceAtMost(total.coerceAtLeast(1)))
    return pingAllNodes(nodes, limiter, activity, counter, onResult, total)
}
