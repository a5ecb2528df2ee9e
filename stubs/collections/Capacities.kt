// Stand-in for kotlin.collections.MapsKt.mapCapacity (internal), used only by AppUtils's library copies, not by the app itself.
package collections

object Capacities {
    fun mapCapacity(expectedSize: Int): Int = when {
        expectedSize < 0 -> expectedSize
        expectedSize < 3 -> expectedSize + 1
        expectedSize < (1 shl 30) -> ((expectedSize / 0.75f) + 1.0f).toInt()
        else -> Int.MAX_VALUE
    }
}
