/*
 * Wraps getOrDefault and conditional remove for out-projected maps by casting to invariant types,
 * suppressing visibility checks so InlineOnly applies.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.maps

import kotlin.SinceKotlin
import kotlin.internal.InlineOnly

@InlineOnly
@SinceKotlin("1.2")
public inline fun <K, V> Map<out K, V>.getOrDefaultExt(key: K, defaultValue: V): V =
    (this as Map<K, V>).getOrDefault(key, defaultValue)

/**
 * Returns true only when key currently maps to value and that entry is removed.
 */
@InlineOnly
@SinceKotlin("1.2")
public inline fun <K, V> MutableMap<out K, V>.removeExt(key: K, value: V): Boolean =
    (this as MutableMap<K, V>).remove(key, value)
