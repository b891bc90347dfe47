/*
 * Stand-in for the `assign` operator of Gradle's Kotlin DSL module (`gradle-kotlin-dsl`), which no
 * registry serves. Compiled with the main sources; the app's Gradle brings the real one.
 */
package org.gradle.kotlin.dsl

import org.gradle.api.provider.Property

/**
 * Sets the property's value, as `property = value` does in a Kotlin build script.
 */
fun <T> Property<T>.assign(value: T?) = set(value)
