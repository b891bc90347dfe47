package io.dranotro.gradle.dsl

/**
 * Defines how the task is supposed to handle validation errors
 */
enum class ValidationError {
    /**
     * Set through the fail, log and ignore methods of ValidateWorkspace.
     */
    FAIL, LOG, IGNORE
}
