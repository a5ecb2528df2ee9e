/*
 * Measures every node in activity.nodes, stores each round-trip value in pingMs keyed by node.raw,
 * then reports the fastest responder through the busy status and a toast; any exception ends with
 * an error status instead.
 */
package app.core

import com.raldarex.vpn.MainActivity

internal suspend fun pingAllAndShowBest(activity: MainActivity) {
    try {
        // Progress callback: records each node's result as soon as it arrives
        val results = activity.measureNodes(activity.nodes) { _, _, node, rtt ->
            activity.pingMs[node.raw] = rtt
            activity.renderServerList()
        }
        // Stores the final results again, so pingMs is filled whether or not the progress callback
        // fired for a node.
        results.forEach { (node, rtt) ->
            activity.pingMs[node.raw] = rtt
        }
        // A negative rtt marks a failed node; for example, results 120, -1 and 80 give ok = 2 and
        // best = 80.
        val ok = results.count { it.second >= 0 }
        val best = results
            .filter { it.second >= 0 }
            .minByOrNull { it.second }
        activity.setBusy(
            false,
            if (best != null) "Лучший · ${best.first.name} · ${best.second} мс" else "Пинг: серверы не ответили"
        )
        activity.renderServerList()
        activity.updateHomeChips()
        activity.toast(
            if (best != null) {
                "Пинг $ok/${results.size} · лучший: ${best.first.name} · ${best.second} мс"
            } else {
                "Ни один сервер не ответил"
            }
        )
    } catch (e: Exception) {
        activity.setBusy(false, "Пинг: ошибка")
        activity.toast(e.message ?: "Ошибка пинга")
        activity.renderServerList()
    }
}
