package io.dranotro.gradle

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

/**
 * Registers a task of type [T] with the given constructor arguments and an optional configuration action
 */
inline fun <reified T : Task> TaskContainer.register(name: String, vararg constructorArgs: Any?, configurationAction: Action<in T>? = null): TaskProvider<T> {
    val provider = register(name, T::class.java, *constructorArgs)
    // The action is attached to the provider, so it runs when the task is realized, not here.
    configurationAction?.let(provider::configure)
    return provider
}
