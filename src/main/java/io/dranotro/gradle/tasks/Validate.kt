/*
 * Checks the git workspace in a fixed order: the current branch must be an allowed name, there
 * must be no uncommitted changes against HEAD, and there must be no difference from the freshly
 * fetched origin copy of that branch. Every failed check goes through onError, which throws, logs
 * or ignores it.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.dsl.ValidateWorkspace
import io.dranotro.gradle.dsl.ValidationError
import io.dranotro.gradle.execute
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

abstract class Validate @Inject constructor(
    private val config: ValidateWorkspace,
    private val rootDir: File,
) : DefaultTask() {
    @get:Optional
    @get:Input
    abstract val dryRun: Property<Boolean>

    @TaskAction
    fun validateWorkspace() {
        val branch = rootDir.execute("git", "rev-parse", "--abbrev-ref", "HEAD").trim()
        // Detached HEAD makes rev-parse print "HEAD", which is rejected here.
        if (branch !in VALID_BRANCHES) {
            onError {
                """
                Your current branch '$branch' is not valid
                Allowed branches: ${VALID_BRANCHES.joinToString()}
                """.trimIndent()
            }
            // Return is needed because onError may only log or do nothing, and the later checks
            // would otherwise run.
            return
        }

        // this throws if there are changes
        try {
            rootDir.execute("git", "diff-index", "--quiet", "HEAD")
        } catch (e: Exception) {
            onError { "You have uncommited changes" }
            return
        }

        // Fetching first makes origin/$branch reflect the remote rather than a stale ref.
        rootDir.execute("git", "fetch", "origin")

        try {
            rootDir.execute("git", "diff", "--quiet", "origin/$branch")
        } catch (e: Exception) {
            onError { "Your current branch '$branch' is not identical with 'origin/$branch'" }
        }
    }

    private fun onError(message: () -> String) {
        // dryRun true forces LOG, so a dry run never fails the build, while an unset policy
        // reaches else and is ignored.
        when (if (dryRun.getOrNull() == true) ValidationError.LOG else config.onError.getOrNull()) {
            ValidationError.FAIL -> throw GradleException(message())
            ValidationError.LOG -> logger.error(message())
            else -> {} // do nothing
        }
    }

    private companion object {
        val VALID_BRANCHES = arrayOf("dev", "master", "main")
    }
}
