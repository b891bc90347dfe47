/*
 * Holds the git identity and tag prefix used for tagging.
 */
package io.dranotro.gradle.dsl

import org.gradle.api.provider.Property

abstract class Git: Feature() {
    abstract val name: Property<String>
    abstract val email: Property<String>

    /**
     * Prefix used to tag the release
     */
    abstract val tagPrefix: Property<String>

    /**
     * Needs only name and email; tagPrefix plays no part.
     */
    override val isEnabled: Boolean
        get() = name.isPresent && email.isPresent
}
