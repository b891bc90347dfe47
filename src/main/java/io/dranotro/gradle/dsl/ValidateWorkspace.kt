/*
 * Holds how validation errors are handled; each method sets onError to one ValidationError.
 */
package io.dranotro.gradle.dsl

import org.gradle.api.provider.Property
import org.gradle.kotlin.dsl.assign

abstract class ValidateWorkspace {
    abstract val onError: Property<ValidationError>

    /**
     * Calling several of these keeps the last value.
     */
    fun fail() = onError.assign(ValidationError.FAIL)
    fun log() = onError.assign(ValidationError.LOG)
    fun ignore() = onError.assign(ValidationError.IGNORE)
}
