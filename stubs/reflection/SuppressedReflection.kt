// Stand-in for kotlin.internal.PlatformImplementations.ReflectThrowable (package-private), used only by
// AppUtils's library copies, not by the app itself.
package reflection

import java.lang.reflect.Method

object SuppressedReflection {
    val method: Method? = runCatching { Throwable::class.java.getMethod("addSuppressed", Throwable::class.java) }.getOrNull()
}
