/*
 * Runs external commands in a directory and returns their standard output; git runs with the
 * configured name and email.
 */
package io.dranotro.gradle

import io.dranotro.gradle.dsl.Git
import java.io.File

/**
 * Executes the given git [command] in the [Git.name] and [Git.email] context
 */
internal fun File.executeGit(config: Git, vararg command: String): String = execute(
    "git",
    "-c",
    "user.name=${config.name.get()}",
    "-c",
    "user.email=${config.email.get()}",
    *command
)

internal fun File.execute(vararg command: String): String {
    val process = ProcessBuilder(*command)
        .directory(this)
        .start()
    // exitValue throws until the process has ended, so this wait must come first.
    process.waitFor()
    // A non-zero exit throws with the standard error text as its message, and standard output is
    // not read.
    if(process.exitValue() != 0) throw RuntimeException(process.errorStream.reader().use { it.readText() })
    return process.inputStream.reader().use { it.readText() }
}
