/*
 * Starts one coroutine per node on the IO dispatcher, each handing its work to pingNode, and
 * awaits them all inside coroutineScope. The results therefore keep the input order, and a failure
 * in any child cancels the others and propagates to the caller.
 */
package app.core

import com.raldarex.vpn.MainActivity
import com.raldarex.vpn.VlessNode
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun pingAllNodes(
    nodes: List<VlessNode>,
    limiter: Semaphore,
    activity: MainActivity,
    counter: AtomicInteger,
    onResult: (suspend (Int, Int, VlessNode, Long) -> Unit)?,
    total: Int
) = coroutineScope {
    val deferred = nodes.map { node ->
        async(Dispatchers.IO) {
            pingNode(limiter, activity, node, counter, onResult, total)
        }
    }
    deferred.awaitAll()
}
