package io.dranotro.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.internal.tasks.userinput.UserInputHandler
import org.gradle.api.tasks.TaskAction

open class ReadPrompt : DefaultTask() {

    @TaskAction
    fun readPrompt() {
        val questionHandler = services.get(UserInputHandler::class.java)

        // Asks again until the answer is exactly true. A no repeats the question; a null answer (a
        // non-interactive build) fails.
        do {
            val input = questionHandler.askYesNoQuestion("Are you sure you execute the proper tasks?")
                ?: throw GradleException("Cannot ask for a confirmation in a non-interactive build.")
        } while (input != true)
    }
}
