package com.raldarex.vpn

/**
 * Numeric fields default to 0 and link fields to empty when not supplied.
 */
data class SubscriptionBundle(
    val nodes: List<VlessNode>,
    val expireAt: Long = 0L,
    val usedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val mirrors: List<String> = emptyList(),
    /** ссылка поддержки (может быть пустой) */
    val supportUrl: String = "",
    /** ссылка кабинета (может быть пустой) */
    val cabinetUrl: String = ""
)
