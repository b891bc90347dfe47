/*
 * Holds an upload URL built from the version string, plus an authorization value.
 */
package io.dranotro.gradle.dsl

import org.gradle.api.provider.Property

abstract class Upload: Feature() {
    abstract val postUrl: Property<(version: String) -> String>
    abstract val authorization: Property<String>

    /**
     * Enabled only when both are set.
     */
    override val isEnabled: Boolean
        get() = postUrl.isPresent && authorization.isPresent
}
