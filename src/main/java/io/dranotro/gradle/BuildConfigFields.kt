/*
 * Reads build config field values as plain strings, with a fixed fallback marker.
 */
package io.dranotro.gradle

import com.android.build.api.variant.BuildConfigField
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Provider

const val EMPTY = "§EMPTY§"

/**
 * A quoted "1.0" maps to 1.0, while non-string values and the literal null map to EMPTY.
 */
internal fun MapProperty<String, BuildConfigField<*>>.getSanitized(name: String) =
    getting(name).map { (it.value as? String)?.takeUnless { value -> value == "null" }?.trim('"') ?: EMPTY }
