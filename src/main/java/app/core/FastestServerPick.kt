package app.core

import com.raldarex.vpn.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pings all nodes and switches to the fastest one. With [warmUp] a wait on the IO
 * dispatcher runs first; [manual] or [warmUp] are passed on to the switch and choose the toast text.
 */
internal suspend fun MainActivity.fastestServerPick(
    warmUp: Boolean,
    manual: Boolean,
) {
    try {
        // The warm-up wait runs on the IO dispatcher, so the main thread is not blocked.
        if (warmUp) {
            withContext(Dispatchers.IO) {
                ConnectionWaiter.waitForCoreStop(
                    ConnectionWaitPolicy.FAST_PRECHECK,
                )
            }
        }
        val fastest = findFastestNode(nodes)
        // Null means no node answered; the list is still re-rendered.
        if (fastest == null) {
            setBusy(false, "Не удалось измерить")
            renderServerList()
            toast("Ни один сервер не ответил")
            return
        }
        val node = fastest.first
        val bestMs = fastest.second
        // Uses elapsedRealtime, so changes to the wall clock don't affect it.
        lastFastestPickAt = android.os.SystemClock.elapsedRealtime()
        setBusy(false, "Выбран быстрый")
        renderServerList()

        switchToNode(node, reconnectIfOn = false, toast = manual || warmUp)
        // Automatic picks show the node name and latency; manual or warm-up picks say it is
        // connecting.
        if (!manual && !warmUp) {
            toast("${node.name} · $bestMs мс")
        } else {
            toast("Подключаю ${node.name} · $bestMs мс")
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        setBusy(false, "Поиск: ошибка")
        toast(e.message ?: "Ошибка проверки")
        renderServerList()
    }
}
