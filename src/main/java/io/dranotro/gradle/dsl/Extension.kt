package io.dranotro.gradle.dsl

import io.dranotro.gradle.tasks.Release
import io.dranotro.gradle.tasks.Tag
import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

abstract class Extension @Inject constructor(objects: ObjectFactory) {
    /**
     * Configures how workspace validation errors are handled
     */
    internal val validateWorkspace: ValidateWorkspace = objects.newInstance(ValidateWorkspace::class.java)

    /**
     * Defines the upload target and its authorization
     */
    internal val upload: Upload = objects.newInstance(Upload::class.java)

    /**
     * Configures the git identity and tag prefix
     */
    internal val git: Git = objects.newInstance(Git::class.java)

    /**
     * Callback that receives the task container, the flavor name, and the upload, tag and release
     * task providers.
     */
    abstract val hook: Property<(TaskContainer, String, TaskProvider<io.dranotro.gradle.tasks.Upload>, TaskProvider<Tag>, TaskProvider<Release>) -> Unit>

    abstract val dryRun: Property<Boolean>

    /**
     * Each DSL block mutates the single nested instance created above, so repeated calls add to
     * the same settings.
     */
    fun validateWorkspace(action: ValidateWorkspace.() -> Unit) = action(validateWorkspace)

    fun upload(action: Upload.() -> Unit) = action(upload)

    fun git(action: Git.() -> Unit) = action(git)
}
