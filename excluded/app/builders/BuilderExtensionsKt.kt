/*
 * Suppresses visibility errors so kotlin.internal annotations can mark configure, an inline-only
 * function taking a Builder-receiver lambda.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.builders

import kotlin.SinceKotlin
import kotlin.internal.InlineOnly

@kotlin.internal.ContractsDsl
@SinceKotlin("1.3")
@InlineOnly
@BuilderApi
public inline fun configure(builder: Builder.() -> Unit) {

}
