/*
 * Static helpers for the app. They cover view compatibility shims that drop back to public calls
 * when hidden platform members are missing, small collection, range and comparison utilities,
 * trace checks, and an account flow over HTTP. fetchAccountStatus first calls registerDevice,
 * which posts through httpPostJson, then fetches the account JSON through httpGetJson and merges
 * the two answers. Both requests carry the id from deviceId, which stores it in shared
 * preferences. startVpnIfPossible starts the VPN service only after accessBlockReason and the VPN
 * permission both pass. Reflection results and hidden-method flags live in companion fields, so a
 * failed lookup is not retried and a successful one is reused.
 */
package app.support

import app.core.AccountStatus
import app.core.DeviceBindResult
import androidx.core.content.ContextCompat
import futures.Listener
import androidx.concurrent.futures.AbstractResolvableFuture
import futures.Waiter
import platform.SdkVersion
import reflection.SuppressedReflection
import androidx.appcompat.widget.TooltipCompat
import widget.TooltipHelper

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Looper
import android.os.Trace
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView

import com.raldarex.vpn.RaldarexVpnService
import com.raldarex.vpn.NetUtil
import com.raldarex.vpn.Prefs

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.util.Collections
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply the atomic field updates for AbstractResolvableFuture and its waiters. The
 * open view methods share the companion's flags and cached field.
 */
abstract class AppUtils {

    open fun setTransitionAlpha(view: View, alpha: Float) {
        // The flag starts true and is cleared on the first NoSuchMethodError, so later calls go
        // straight to the plain alpha property.
        if (tryHiddenTransitionAlpha) {
            try {
                view.transitionAlpha = alpha
                return
            } catch (e: NoSuchMethodError) {
                tryHiddenTransitionAlpha = false
            }
        }
        view.alpha = alpha
    }

    open fun setTransitionVisibility(view: View, visibility: Int) {
        // The lookup runs at most once. The fetched flag is set even when the field is missing,
        // and from then on this method does nothing.
        if (!viewFlagsFieldFetched) {
            try {
                val field = View::class.java.getDeclaredField("mViewFlags")
                viewFlagsField = field
                field.isAccessible = true
            } catch (e: NoSuchFieldException) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ")
            }
            viewFlagsFieldFetched = true
        }
        val field = viewFlagsField
        if (field != null) {
            try {
                // For example, flags 13 with visibility 4 gives 4 or (13 and not 12) = 4 or 1 = 5.
                // An IllegalAccessException leaves the view unchanged.
                val flags = field.getInt(view)
                // Replace only the visibility bits of the view flags.
                viewFlagsField!!.setInt(view, visibility or (flags and 0xc.inv()))
            } catch (e: IllegalAccessException) {
            }
        }
    }

    /**
     * Shares tryHiddenTransitionAlpha with the setter, so a missing method found by either call
     * switches both to the plain alpha property.
     */
    open fun getTransitionAlpha(view: View): Float {
        if (tryHiddenTransitionAlpha) {
            try {
                return view.transitionAlpha
            } catch (e: NoSuchMethodError) {
                tryHiddenTransitionAlpha = false
            }
        }
        return view.alpha
    }

    abstract fun casListeners(future: AbstractResolvableFuture<*>, expect: Listener?): Boolean

    abstract fun casValue(future: AbstractResolvableFuture<*>, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(future: AbstractResolvableFuture<*>, expect: Waiter?, update: Waiter?): Boolean

    abstract fun putNext(waiter: Waiter, newValue: Waiter?)

    abstract fun putThread(waiter: Waiter, newValue: Thread?)

    companion object {
        // Cached by isTraceEnabled. A null isTagEnabledMethod means the reflective lookup has not
        // yet succeeded.
        @JvmField
        var traceTagApp: Long = 0

        @JvmField
        var isTagEnabledMethod: Method? = null

        // Cleared by suppressLayout after its first NoSuchMethodError below API 29.
        @JvmField
        var tryHiddenSuppressLayout = true

        @JvmField
        var tryHiddenTransitionAlpha = true

        @JvmField
        var viewFlagsField: Field? = null

        @JvmField
        var viewFlagsFieldFetched = false

        // Nulls indices from fromIndex inclusive to toIndex exclusive and does nothing when
        // fromIndex >= toIndex. It does no bounds check of its own; checkRangeIndexes is the
        // separate check.
        @JvmStatic
        fun resetRange(array: Array<Any?>, fromIndex: Int, toIndex: Int) {
            for (index in fromIndex until toIndex) {
                array[index] = null
            }
        }

        @JvmStatic
        @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
        fun setOfElements(vararg elements: Any?): Set<Any?> {
            // No elements gives emptySet and one gives an immutable singleton. More go into a
            // LinkedHashSet sized from the count, which keeps first-seen order and drops
            // duplicates, so ("a", "b", "a") gives [a, b].
            val length = elements.size
            val set: Set<Any?>
            if (length != 0) {
                if (length != 1) {
                    val linked = LinkedHashSet<Any?>(mapCapacity(elements.size))
                    for (element in elements) {
                        linked.add(element)
                    }
                    set = linked
                } else {
                    set = Collections.singleton(elements[0])
                }
            } else {
                set = emptySet()
            }
            return set
        }

        @JvmStatic
        fun setTooltipText(view: View, text: CharSequence?) {
            // API 26 and later delegate to TooltipCompat. Older versions manage TooltipHelper's
            // static pending and active handlers directly.
            if (Build.VERSION.SDK_INT >= 26) {
                TooltipCompat.setTooltipText(view, text)
            } else {
                val pending = TooltipHelper.pendingHandler
                // A pending handler anchored to this view is dropped whether the text is being set
                // or cleared.
                if (pending != null && pending.anchor === view) {
                    TooltipHelper.setPendingHandler(null)
                }
                // Null or empty text hides an active tooltip on this view and removes the
                // long-click and hover listeners. Any other text builds a new TooltipHelper for
                // the view.
                if (TextUtils.isEmpty(text)) {
                    val active = TooltipHelper.activeHandler
                    if (active != null && active.anchor === view) {
                        active.hide()
                    }
                    view.setOnLongClickListener(null)
                    view.isLongClickable = false
                    view.setOnHoverListener(null)
                } else {
                    TooltipHelper(view, text)
                }
            }
        }

        @JvmStatic
        fun startVpnIfPossible(ctx: Context): Boolean {
            // Returns false without starting anything while accessBlockReason reports a block.
            // VpnService.prepare returns a non-null consent intent while the user has not yet
            // approved the VPN, which also returns false.
            if (accessBlockReason(ctx) != null) {
                return false
            }
            if (VpnService.prepare(ctx) != null) {
                return false
            }
            // The service receives the live config from Prefs under the "json" extra. API 26 and
            // later need the foreground-service start.
            val intent = Intent(ctx, RaldarexVpnService::class.java).putExtra("json", Prefs.liveJson(ctx))
            if (Build.VERSION.SDK_INT >= 26) {
                ContextCompat.startForegroundService(ctx, intent)
            } else {
                ctx.startService(intent)
            }
            return true
        }

        @JvmStatic
        fun fetchAccountStatus(context: Context?, origin: String, uuid: String): AccountStatus {
            // Registration is best effort: any exception leaves bindResult null. Without a context
            // no registration is attempted.
            val bindResult: DeviceBindResult? = if (context != null) {
                runCatching { registerDevice(context, origin, uuid) }.getOrNull()
            } else {
                null
            }
            val url = "$origin/pay/account/$uuid"
            // With a context, the 5000 and 6000 ms timeouts go to NetUtil.withFallback and
            // httpGetJson skips its own. Without one, httpGetJson sets the same timeouts and sends
            // no device header. GET failures propagate to the caller.
            val json: JSONObject = if (context != null) {
                NetUtil.withFallback(context, url, 5000, 6000) { connection -> httpGetJson(context, connection, false) }
            } else {
                val connection = NetUtil.open(url, null)
                try {
                    httpGetJson(context, connection, true)
                } finally {
                    connection.disconnect()
                }
            }
            val ok = json.optBoolean("ok")
            val name = json.optString("name")
            val expires = json.optLong("expires")
            val daysLeft = json.optInt("days_left")
            val usedGb = json.optDouble("used_gb")
            val trafficGb = json.optDouble("traffic_gb")
            // enabled and live default to true when the key is absent. ok and hwid_enforce default
            // to false.
            val enabled = if (json.has("enabled")) json.optBoolean("enabled") else true
            val live = if (json.has("live")) json.optBoolean("live") else true
            val blockReason = json.optString("block_reason")
            // A positive server value wins. Otherwise the bind result's value is used as-is, or 0
            // without one. For example, ip_limit 0 with a bind limit of 3 gives 3.
            val ipLimit = json.optInt("ip_limit").takeIf { it > 0 } ?: bindResult?.ipLimit ?: 0
            // -1 means unknown. The account's count wins when present, and a negative bind count
            // becomes -1.
            val devicesUsed = when {
                json.has("devices_used") -> json.optInt("devices_used")
                bindResult != null -> bindResult.devicesUsed.let { if (it < 0) -1 else it }
                else -> -1
            }
            val hwidEnforce = json.optBoolean("hwid_enforce")
            val cabinetUrl = json.optString("cabinet_url")
            var error = json.optString("error")
            // The account error takes precedence. The bind error fills in only when that error is
            // blank.
            if (error.isBlank()) {
                error = bindResult?.error ?: ""
            }
            val status = AccountStatus(
                ok, name, expires, daysLeft, usedGb, trafficGb, enabled, live, blockReason, ipLimit, devicesUsed,
                hwidEnforce, cabinetUrl, error
            )
            // A device-limit bind marks the device blocked, using the bind's reason or a fixed
            // message. It keeps the bind's limit and count where they are valid and the account's
            // otherwise. A successful bind clears the block, and any other bind failure leaves it
            // untouched.
            if (context != null && bindResult != null && bindResult.isDeviceLimitReached()) {
                val reason = bindResult.error
                Prefs.saveDeviceLimitBlocked(
                    context,
                    true,
                    if (reason.isBlank()) "\u041b\u0438\u043c\u0438\u0442 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432 \u0438\u0441\u0447\u0435\u0440\u043f\u0430\u043d" else reason,
                    bindResult.ipLimit.takeIf { it > 0 } ?: ipLimit,
                    bindResult.devicesUsed.takeIf { it >= 0 } ?: devicesUsed
                )
            } else if (context != null && bindResult != null && bindResult.ok) {
                Prefs.saveDeviceLimitBlocked(context, false)
            }
            return status
        }

        @JvmStatic
        fun suppressLayout(group: ViewGroup, suppress: Boolean) {
            // Below API 29 the hidden method is tried until the first NoSuchMethodError. After
            // that the call is a no-op.
            if (Build.VERSION.SDK_INT >= 29) {
                group.suppressLayout(suppress)
            } else if (tryHiddenSuppressLayout) {
                try {
                    group.suppressLayout(suppress)
                } catch (e: NoSuchMethodError) {
                    tryHiddenSuppressLayout = false
                }
            }
        }

        @JvmStatic
        @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
        fun throwOnFailure(value: Any?) {
            // Result.Failure is the internal box built by createFailure. Its exception is
            // rethrown, and any other value passes silently.
            if (value is Result.Failure) {
                throw value.exception
            }
        }

        @JvmStatic
        fun checkMainThread() {
            // Compares looper identity, so any thread without the main looper throws, including
            // threads with no looper.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                throw IllegalStateException("Must be called from the main thread.")
            }
        }

        @JvmStatic
        fun subarrayContentEquals(array: Array<Any?>, offset: Int, length: Int, other: List<*>): Boolean {
            // Compares array[offset] through array[offset + length - 1] with other using equals,
            // after checking that the sizes match. Indices are not range-checked here.
            if (length != other.size) {
                return false
            }
            for (index in 0 until length) {
                if (array[offset + index] != other[index]) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")
        fun subarrayContentToString(array: Array<Any?>, offset: Int, length: Int, thisCollection: kotlin.collections.builders.ListBuilder<*>): String {
            // The capacity is a rough guess: length 4 reserves 14 chars. An element that is the
            // collection itself prints as a marker instead of recursing into toString.
            val builder = StringBuilder(length * 3 + 2)
            builder.append("[")
            for (index in 0 until length) {
                if (index > 0) {
                    builder.append(", ")
                }
                val element = array[offset + index]
                if (element === thisCollection) {
                    builder.append("(this Collection)")
                } else {
                    builder.append(element)
                }
            }
            return builder.append("]").toString()
        }

        @JvmStatic
        fun addSuppressed(throwable: Throwable, exception: Throwable) {
            // A throwable is never added to itself. When SdkVersion reports below 19, the
            // reflective method is used and nothing happens if it is null. A null SdkVersion takes
            // the direct call.
            if (throwable !== exception) {
                val sdkVersion = SdkVersion.value
                if (sdkVersion != null && sdkVersion < 19) {
                    SuppressedReflection.method?.invoke(throwable, exception)
                } else {
                    throwable.addSuppressed(exception)
                }
            }
        }

        @JvmStatic
        fun beginSection(label: String) {
            // Names longer than 127 chars are cut to 127 before being passed to
            // Trace.beginSection.
            Trace.beginSection(if (label.length > 127) label.substring(0, 127) else label)
        }

        @JvmStatic
        fun accessBlockReason(ctx: Context): String? {
            if (Prefs.json(ctx).isBlank()) {
                return "\u041d\u0435\u0442 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438"
            }
            val expireAt = Prefs.expireAt(ctx)
            if (expireAt > 0L && expireAt <= System.currentTimeMillis() / 1000) {
                return "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0438\u0441\u0442\u0435\u043a\u043b\u0430"
            }
            val totalBytes = Prefs.totalBytes(ctx)
            val usedBytes = Prefs.usedBytes(ctx)
            if (totalBytes > 0L && usedBytes >= totalBytes) {
                return "\u0422\u0440\u0430\u0444\u0438\u043a \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0441\u044f"
            }
            if (!Prefs.accountEnabled(ctx)) {
                val reason = Prefs.blockReason(ctx)
                return if (reason.isBlank()) "\u0414\u043e\u0441\u0442\u0443\u043f \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d" else reason
            }
            return null
        }

        @JvmStatic
        fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            // Out-of-bounds ends throw IndexOutOfBoundsException and an inverted range throws
            // IllegalArgumentException. fromIndex equal to toIndex is a valid empty range.
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        /** Number of ways to choose [chosen] items out of [count]. */
        @JvmStatic
        fun combinations(count: Int, chosen: Int): Int {
            // Multiplies n down to the larger denominator factor, dividing by 1 up to the smaller
            // one along the way to keep the product small. Each division is exact because a
            // product of k consecutive numbers is divisible by k!. combinations(5, 2) gives min 2
            // and max 3, then 5/1 = 5 and 20/2 = 10, so the result is 10. Large inputs can
            // overflow Int.
            var n = count
            var minDenominator = count - chosen
            var maxDenominator = chosen
            if (minDenominator > maxDenominator) {
                val swap = minDenominator
                minDenominator = maxDenominator
                maxDenominator = swap
            }
            var result = 1
            var divisor = 1
            while (n > maxDenominator) {
                result *= n
                if (divisor <= minDenominator) {
                    result /= divisor
                    divisor++
                }
                n--
            }
            while (divisor <= minDenominator) {
                result /= divisor
                divisor++
            }
            return result
        }

        @JvmStatic
        fun compareBySelectors(vararg selectors: (Any?) -> Comparable<*>?): Comparator<Any?> {
            // Throws IllegalArgumentException with no selectors. compareBy tries the selectors in
            // turn, and the first non-zero result decides.
            require(selectors.size > 0)
            return compareBy(*selectors)
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun compareNullsFirst(first: Comparable<*>?, second: Comparable<*>?): Int {
            // The same reference, including two nulls, is equal and null sorts first. The
            // unchecked cast throws ClassCastException for mutually incomparable values.
            if (first === second) {
                return 0
            }
            if (first == null) {
                return -1
            }
            if (second == null) {
                return 1
            }
            return (first as Comparable<Any>).compareTo(second)
        }

        @JvmStatic
        @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
        fun createFailure(exception: Throwable): Any = Result.Failure(exception)

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : View> findChildViewById(view: View, id: Int): T? = findViewInChildren(view, id) as T?

        @JvmStatic
        fun findViewInChildren(view: View, id: Int): View? {
            // Searches each direct child's subtree, skipping the view's own id. A non-group gives
            // null, and the first match in child order wins.
            if (view !is ViewGroup) {
                return null
            }
            val childCount = view.childCount
            for (index in 0 until childCount) {
                val found = view.getChildAt(index).findViewById<View>(id)
                if (found != null) {
                    return found
                }
            }
            return null
        }

        @JvmStatic
        fun deviceId(context: Context): String {
            // A stored id of at least 8 chars after trimming is reused, and shorter ones are
            // replaced. Otherwise the Android ID gets the "and-" prefix, or a random UUID when the
            // Android ID is short or unreadable. apply saves the new id in the background, and it
            // stays stable until the preferences are cleared.
            val preferences: SharedPreferences = context.getSharedPreferences("raldarex_device", Context.MODE_PRIVATE)
            val stored = preferences.getString("device_id", null)?.trim() ?: ""
            if (stored.length >= 8) {
                return stored
            }
            val androidId = runCatching {
                Settings.Secure.getString(context.contentResolver, "android_id")
            }.getOrNull()?.trim() ?: ""
            val id = if (androidId.length >= 8) {
                "and-$androidId"
            } else {
                "and-" + UUID.randomUUID()
            }
            preferences.edit().putString("device_id", id).apply()
            return id
        }

        @JvmStatic
        fun httpGetJson(context: Context?, connection: HttpURLConnection, applyTimeouts: Boolean): JSONObject {
            // applyTimeouts is for callers whose connection has no timeouts set yet.
            if (applyTimeouts) {
                connection.connectTimeout = 5000
                connection.readTimeout = 6000
            }
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "ExampleApp/1.8.8")
            connection.setRequestProperty("Accept", "application/json")
            if (context != null) {
                connection.setRequestProperty("X-Device-Id", deviceId(context))
            }
            val responseCode = connection.responseCode
            // Non-2xx responses read the error stream, so a server error body still parses as
            // JSON. A blank body becomes an empty object, so the opt getters return defaults. A
            // non-JSON body throws JSONException.
            val inputStream: InputStream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }
            val text = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192).use { it.readText() }
            return JSONObject(if (text.isBlank()) "{}" else text)
        }

        /** Value of an RSS barcode element pattern given its bar/space widths. */
        @JvmStatic
        fun rssValue(widths: IntArray, maxWidth: Int, noNarrow: Boolean): Int {
            // Ranks the element pattern. For each element but the last, it counts the patterns
            // that use a smaller width at that position, via combinations over the width left. It
            // subtracts counts where an element would exceed maxWidth. With noNarrow and no
            // width-1 element so far, it also drops counts that leave the rest without one. [2, 1]
            // gives combinations(1, 0) = 1, and [1, 2] gives 0.
            var remainingTotal = 0
            for (width in widths) {
                remainingTotal += width
            }
            val elements = widths.size
            var index = 0
            var value = 0
            var narrowMask = 0
            while (true) {
                val last = elements - 1
                if (index >= last) {
                    return value
                }
                val bit = 1 shl index
                // The current element's bit stays set only while its trial width is 1. It is
                // cleared after the first inner pass, so a mask of 0 means every element so far is
                // wider than 1.
                narrowMask = narrowMask or bit
                var elementWidth = 1
                while (elementWidth < widths[index]) {
                    val remaining = remainingTotal - elementWidth
                    val elementsLeft = elements - index
                    val rest = elementsLeft - 2
                    var subValue = combinations(remaining - 1, rest)
                    if (noNarrow && narrowMask == 0) {
                        val lastLeft = elementsLeft - 1
                        if (remaining - lastLeft >= lastLeft) {
                            subValue -= combinations(remaining - elementsLeft, rest)
                        }
                    }
                    if (elementsLeft - 1 > 1) {
                        var lessValue = 0
                        var widestElement = remaining - rest
                        while (widestElement > maxWidth) {
                            lessValue += combinations(remaining - widestElement - 1, elementsLeft - 3)
                            widestElement--
                        }
                        subValue -= (last - index) * lessValue
                    } else if (remaining > maxWidth) {
                        subValue--
                    }
                    value += subValue
                    elementWidth++
                    narrowMask = narrowMask and bit.inv()
                }
                remainingTotal -= elementWidth
                index++
            }
        }

        @JvmStatic
        fun isTraceEnabled(): Boolean {
            // API 29 and later ask androidx tracing. Older versions look up the trace tag and
            // isTagEnabled once and cache them.
            if (Build.VERSION.SDK_INT >= 29) {
                return androidx.tracing.Trace.isEnabled()
            }
            return try {
                if (isTagEnabledMethod == null) {
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
                }
                isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                // An exception thrown inside isTagEnabled is rethrown unwrapped, or wrapped when
                // it is checked. Any other reflection failure logs and reports false, and because
                // the method stays null the lookup is retried next call.
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                }
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
                false
            }
        }

        @JvmStatic
        fun singletonListOf(element: Any?): List<Any?> = Collections.singletonList(element)

        /** The pending update is saved as a single download URL. */
        @JvmStatic
        fun toUrlList(url: String): List<String> = listOf(url)

        @JvmStatic
        fun onCreateInputConnection(info: EditorInfo, connection: InputConnection?, view: TextView) {
            if (connection != null && info.hintText == null) {
                var parent: ViewParent? = view.parent
                while (parent is View) {
                    parent = parent.getParent()
                }
            }
        }

        @JvmStatic
        fun originOf(subUrl: String): String? {
            val uri = runCatching { Uri.parse(subUrl.trim()) }.getOrNull() ?: return null
            val authority = uri.authority ?: ""
            if (setOfElements("http", "https").contains(uri.scheme) && !authority.isBlank()) {
                return uri.scheme + "://" + authority
            }
            return null
        }

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun httpPostJson(context: Context?, body: JSONObject, connection: HttpURLConnection, applyTimeouts: Boolean): JSONObject {
            // The body is written as UTF-8 before responseCode is read, and doOutput must be set
            // before the output stream opens. Unlike the GET, a null stream is tolerated and
            // yields an empty object.
            if (applyTimeouts) {
                connection.connectTimeout = 5000
                connection.readTimeout = 6000
            }
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("User-Agent", "ExampleApp/1.8.8")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            if (context != null) {
                connection.setRequestProperty("X-Device-Id", deviceId(context))
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val responseCode = connection.responseCode
            val inputStream: InputStream? = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }
            val text = inputStream?.let { stream ->
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { it.readText() }
            } ?: ""
            return JSONObject(if (text.isBlank()) "{}" else text)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun registerDevice(context: Context, origin: String, uuid: String): DeviceBindResult {
            // A blank origin or uuid skips the network and returns a failure with a fixed message.
            // Any failure during the request or parsing becomes a result with code "network" and a
            // message cut to 160 chars.
            if (!origin.isBlank() && !uuid.isBlank()) {
                val body = JSONObject().put("uuid", uuid).put("device_id", deviceId(context)).put("platform", "android")
                    .put("label", "Android")
                return runCatching {
                    val url = origin + "/pay/device/register"
                    val response: JSONObject = NetUtil.withFallback(context, url, 5000, 6000) { connection ->
                        httpPostJson(context, body, connection, false)
                    }
                    val ok = response.optBoolean("ok")
                    val error = response.optString("error")
                    var code = response.optString("code")
                    // A missing code becomes empty on success and "bind_failed" otherwise.
                    if (code.isBlank()) {
                        code = if (response.optBoolean("ok")) "" else "bind_failed"
                    }
                    val ipLimit = response.optInt("ip_limit")
                    var devicesUsed = -1
                    // The devices array length takes precedence over devices_used. A "devices" key
                    // that is not an array leaves the count at -1.
                    if (response.has("devices")) {
                        val devices: JSONArray? = response.optJSONArray("devices")
                        if (devices != null) {
                            devicesUsed = devices.length()
                        }
                    } else if (response.has("devices_used")) {
                        devicesUsed = response.optInt("devices_used")
                    }
                    DeviceBindResult(ok, error, code, ipLimit, devicesUsed)
                }.getOrElse { e ->
                    DeviceBindResult(false, e.message?.take(160) ?: "", "network")
                }
            }
            return DeviceBindResult(false, "\u041d\u0435\u0442 uuid / origin")
        }
    }
}
