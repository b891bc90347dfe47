/*
 * Adds one workspace check, a version bump and a prompt per project. For every release variant it
 * adds a release task that depends on the check plus whichever of upload and tag the extension
 * enables. Upload and tag take the release task's update channel unless given their own, and they
 * run after the check, with tag after upload. Where both exist, an optional hook from the
 * extension gets the task container and that flavor's tasks.
 */
package io.dranotro.gradle

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import io.dranotro.gradle.dsl.Extension
import io.dranotro.gradle.dsl.letIfEnabled
import io.dranotro.gradle.tasks.BumpVersion
import io.dranotro.gradle.tasks.ReadPrompt
import io.dranotro.gradle.tasks.Release
import io.dranotro.gradle.tasks.Tag
import io.dranotro.gradle.tasks.Upload
import io.dranotro.gradle.tasks.Validate
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Applied to an Android app as `io.dranotro.gradle`, after `com.android.application`: creates the
 * `acme` extension and registers the tasks, with upload, tag and release for each release variant.
 */
class AcmePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("acme", Extension::class.java)
        val tasks = project.tasks

        val validate = tasks.register<Validate>("validateWorkspace", extension.validateWorkspace, project.rootDir) {
            dryRun.set(extension.dryRun)
        }
        tasks.register<BumpVersion>("bumpVersion", extension.git)
        tasks.register<ReadPrompt>("readPrompt")

        // getByType throws if the Android application plugin has not been applied yet, so this
        // plugin has to be applied after it.
        val androidComponents = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
        // Runs once per release variant: flavor free gives releaseFree, uploadFree and tagFree,
        // while a variant with no flavor gives a task named release, constructed with main.
        androidComponents.onVariants(androidComponents.selector().withBuildType("release")) { variant ->
            val flavorName = variant.flavorName.orEmpty()
            val flavor = flavorName.capitalized()
            val release = tasks.register<Release>("release$flavor", flavorName.ifEmpty { "main" })

            // Null where uploads are not set up, as in the tests without upload settings;
            // listOfNotNull and the hook check below rely on that.
            val upload = extension.upload.letIfEnabled {
                tasks.register<Upload>("upload$flavor", this, flavorName) {
                    brandHeader.set(variant.buildConfigFields.getSanitized("BRAND"))
                    applicationId.set(variant.applicationId)
                    apkDirectory.set(variant.artifacts.get(SingleArtifact.APK))
                    builtArtifactsLoader.set(variant.artifacts.getBuiltArtifactsLoader())
                    // A convention, so a --channel given to this task overrides the release task's
                    // channel.
                    updateChannel.convention(release.flatMap { it.updateChannel })
                    dryRun.set(extension.dryRun)
                    mustRunAfter(validate)
                }
            }
            val tag = extension.git.letIfEnabled {
                tasks.register<Tag>("tag$flavor", this, flavorName, project.rootDir) {
                    val output = variant.outputs.first()
                    versionCode.set(output.versionCode)
                    versionName.set(output.versionName)
                    updateChannel.convention(release.flatMap { it.updateChannel })
                    dryRun.set(extension.dryRun)
                    // Orders only: running this tag task alone pulls in neither validation nor
                    // upload.
                    mustRunAfter(validate, listOfNotNull(upload))
                }
            }
            release.configure { dependsOn(listOfNotNull(validate, upload, tag)) }

            if (upload != null && tag != null) extension.hook.orNull?.invoke(tasks, flavorName, upload, tag, release)
        }
    }
}
