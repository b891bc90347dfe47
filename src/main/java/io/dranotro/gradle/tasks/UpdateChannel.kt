/*
 * Release channels accepted by the --channel option of Release and Tag.
 */
package io.dranotro.gradle.tasks

enum class UpdateChannel {
    Testing, RC, Release
}
