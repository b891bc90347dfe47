/*
 * Task that creates an annotated git tag in rootDir. The tag name joins the configured prefix when
 * present, the flavor when non-empty and `<versionCode>_<versionName>`, with '/' between the
 * parts. The message carries the version code, the flavor and the update channel, which defaults
 * to Testing. When dryRun is true, the task only writes a log line.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.dsl.Git
import io.dranotro.gradle.executeGit

import java.io.File

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

abstract class Tag @Inject constructor(
    private val config: Git,
    private val flavorName: String,
    private val rootDir: File
) : DefaultTask() {

    @get:Option(option = "channel", description = "One of [Testing, RC, Release]")
    @get:Internal
    abstract val updateChannel: Property<UpdateChannel>

    @get:Input()
    abstract val versionCode: Property<Int>

    @get:Input
    abstract val versionName: Property<String>

    @get:Input
    @get:Optional
    abstract val dryRun: Property<Boolean>


    @TaskAction
    fun tag() {
        // For example, prefix 'app', flavor 'pro', code 42 and name '1.2.0' give
        // 'app/pro/42_1.2.0'.
        val tag = buildString {
            if (config.tagPrefix.isPresent) {
                append(config.tagPrefix.get())
                append('/')
            }
            if (flavorName.isNotEmpty()) {
                append(flavorName)
                append('/')
            }
            append("${versionCode.get()}_${versionName.get()}")
        }
        val message = buildString {
            append("VersionCode ${versionCode.get()}")
            if (flavorName.isNotEmpty()) append(" ($flavorName)")
            append(" [${updateChannel.getOrElse(UpdateChannel.Testing)}]")
        }
        // An unset dryRun counts as false.
        if (dryRun.orNull == true)
            logger.error("[Git Tag skipped: $tag $message")
        else {
            rootDir.executeGit(config, "tag", "-a", "-m", message, tag)
            logger.error("Git Tag added: $tag")
        }
    }

}
