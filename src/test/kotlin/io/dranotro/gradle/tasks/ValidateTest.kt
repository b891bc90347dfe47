/*
 * Walks validateWorkspace through each failure the sample app can reach: uncommitted changes, a
 * main branch ahead of origin and a branch outside the allowed list. It then switches the check to
 * logging.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.dsl.Extension
import io.dranotro.gradle.execute
import io.dranotro.gradle.run
import io.dranotro.gradle.sampleApp
import java.io.File
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ValidateTest {
    @Test
    fun `validateWorkspace fails off a clean main in sync with origin, or only logs with log()`() {
        val project = sampleApp()
        val app = project.projectDir
        fun failure() = assertThrows(GradleException::class.java) { project.run("validateWorkspace") }.message

        // A fresh sample app is clean, on main and equal to origin, so nothing is printed.
        assertEquals("", project.run("validateWorkspace"))
        File(app, "build.gradle.kts").appendText("// changed\n")
        assertEquals("You have uncommited changes", failure())
        app.execute("git", "-c", "user.name=Seed", "-c", "user.email=seed@example.com", "commit", "-am", "Not on origin")
        assertEquals("Your current branch 'main' is not identical with 'origin/main'", failure())
        app.execute("git", "checkout", "-b", "feature")
        assertEquals("Your current branch 'feature' is not valid\nAllowed branches: dev, master, main", failure())

        // Changed after evaluation, yet the registered task picks the change up: the same message
        // is now printed and the run succeeds.
        project.extensions.getByType(Extension::class.java).validateWorkspace { log() }
        assertEquals("Your current branch 'feature' is not valid\nAllowed branches: dev, master, main", project.run("validateWorkspace"))
    }
}
