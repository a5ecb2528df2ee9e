/*
 * Checks SubParser and Prefs directly on the application context, with no activity. Covered are
 * vless parsing defaults and errors, user-info and marker lines, migration of old single keys, and
 * how upsertAndActivate matches and activates entries.
 */
package com.raldarex.vpn

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The parsing and storage rules that importing and refreshing rest on. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionRulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val id = "11111111-2222-3333-4444-555555555555"

    /**
     * Carries pbk=K, so parseVless's REALITY key check passes.
     */
    private fun node(host: String, name: String) = SubParser.parseVless("vless://$id@$host:443?pbk=K#$name")

    @Test
    fun parseVlessRules() {
        assertEquals("Нужен vless://", assertThrows(IllegalArgumentException::class.java) { SubParser.parseVless("vmess://x") }.message)
        assertEquals("В ключе нет REALITY public key (pbk)",
            assertThrows(IllegalArgumentException::class.java) { SubParser.parseVless("vless://$id@h.test:443?type=tcp") }.message)
        // A link without port or fragment gets port 443, network tcp and its host as name.
        val plain = SubParser.parseVless("vless://$id@h.test?security=tls&sni=s.test")
        assertEquals(listOf("h.test", "443", "tls", "tcp", "s.test"), listOf(plain.name, "${plain.port}", plain.security, plain.network, plain.sni))
        // The fragment is percent-decoded as UTF-8 for the name.
        assertEquals("Мой сервер", SubParser.parseVless("vless://$id@h.test:8443?pbk=K#%D0%9C%D0%BE%D0%B9%20%D1%81%D0%B5%D1%80%D0%B2%D0%B5%D1%80").name)
    }

    @Test
    fun userInfoAndMarkerLines() {
        // Returns (expire, upload + download, total): 10 + 20 gives 30.
        assertEquals(Triple(1700000000L, 30L, 100L), SubParser.parseUserInfo("upload=10; download=20; total=100; expire=1700000000"))
        val blob = "#raldarex-sub-mirror: https://m1.test/s\n#raldarex-sub-mirror: ftp://no\n#raldarex-sub-mirror: https://m1.test/s\n" +
            "#support-url: https://t.me/x\n#raldarex-cabinet: https://c.test/app/cabinet\n#raldarex-cabinet: https://c.test/other"
        // Only the https mirror is kept, once, although it appears twice; the ftp entry is
        // dropped.
        assertEquals(listOf("https://m1.test/s"), SubParser.extractMirrors(blob))
        assertEquals("https://t.me/x", SubParser.extractSupportUrl(blob))
        // Of two cabinet lines, the first wins.
        assertEquals("https://c.test/app/cabinet", SubParser.extractCabinetUrl(blob))
    }

    @Test
    fun legacyKeysMigrateIntoOneEntry() {
        val raw = node("old.test", "Old").raw
        // The old single keys sub, raw and label, committed directly, become one subscription that
        // holds raw as its only node and is made active.
        ctx.getSharedPreferences("raldarex", Context.MODE_PRIVATE).edit().putString("sub", "https://old.test/sub/a")
            .putString("raw", raw).putString("label", "Old").commit()
        val all = Prefs.subscriptions(ctx)
        assertEquals(1, all.size)
        assertEquals("https://old.test/sub/a", all[0].url)
        assertEquals(listOf(raw), all[0].nodes)
        assertEquals(all[0].id, Prefs.activeSubId(ctx))
    }

    @Test
    fun upsertMatchesByUrlAndActivates() {
        val a = node("a.test", "A")
        val first = Prefs.upsertAndActivate(ctx, "https://a.test/sub/1", listOf(a), a)
        val b = node("b.test", "B")
        Prefs.upsertAndActivate(ctx, "https://b.test/sub/2", listOf(b), b)
        assertEquals("B", Prefs.label(ctx))
        // A scheme and host that differ only in case still match the first entry, which is updated
        // rather than added and made active again with b as the live node.
        val again = Prefs.upsertAndActivate(ctx, "HTTPS://A.TEST/sub/1", listOf(a, b), b)
        assertEquals(first.id, again.id)
        assertEquals(2, Prefs.subscriptions(ctx).size)
        assertEquals(first.id, Prefs.activeSubscription(ctx)!!.id)
        assertEquals(b.raw, Prefs.raw(ctx))
        // An active id that points at no entry falls back to the first subscription.
        ctx.getSharedPreferences("raldarex", Context.MODE_PRIVATE).edit().putString("active_sub_id", "gone").commit()
        assertEquals(Prefs.subscriptions(ctx).first().id, Prefs.activeSubscription(ctx)!!.id)
    }
}
