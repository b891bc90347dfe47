package io.dranotro.gradle.dsl

/**
 * Can be configured using its corresponding DSL method
 */
abstract class Feature {
    /**
     * Read by letIfEnabled to decide whether a feature's block runs.
     */
    internal abstract val isEnabled: Boolean
}
