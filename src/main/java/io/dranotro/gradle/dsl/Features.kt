/*
 * Runs a block only for enabled features and otherwise returns null.
 */
package io.dranotro.gradle.dsl

internal fun <T: Feature, R: Any?> T.letIfEnabled(block: T.() -> R): R? = if (isEnabled) block() else null
