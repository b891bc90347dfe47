/*
 * Checks the version bump task against the numbers written in the sample app's build script, read
 * back as a dotted string in file order. One test walks --semver through each component and checks
 * the resulting git history. The other covers --scheme, the messages for a missing or malformed
 * option, a script lacking a component, and the uncommitted edit left when no git identity is set.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.execute
import io.dranotro.gradle.gitIdentity
import io.dranotro.gradle.run
import io.dranotro.gradle.sampleApp
import java.io.File
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class BumpVersionTest {
    /**
     * Matches lines like val versionMajor = 1 and joins their numbers in the order found, so four
     * such lines give a string like 1.4.2.8.
     */
    private val File.versions get() = Regex("""val version\w+ = (\d+)""").findAll(File(this, "build.gradle.kts").readText()).map { it.groupValues[1] }.joinToString(".")

    @Test
    fun `--semver bumps one component, resets the lower ones and commits by the git identity`() {
        val project = sampleApp(*gitIdentity)
        val app = project.projectDir

        for ((component, versions) in listOf("build" to "1.4.2.8", "patch" to "1.4.3.0", "minor" to "1.5.0.0", "major" to "2.0.0.0")) {
            project.run("bumpVersion", "--semver=$component")
            assertEquals(versions, app.versions)
        }
        // git log lists newest first: one commit per bump by the configured identity, above the
        // seed commit made by sampleApp.
        assertEquals(
            """
            Jane Doe jane@example.com Bump version to 2.0.0 Build 0 (:)
            Jane Doe jane@example.com Bump version to 1.5.0 Build 0 (:)
            Jane Doe jane@example.com Bump version to 1.4.3 Build 0 (:)
            Jane Doe jane@example.com Bump version to 1.4.2 Build 8 (:)
            Seed seed@example.com Sample app
            """.trimIndent(),
            app.execute("git", "log", "--format=%an %ae %s").trim(),
        )
    }

    @Test
    fun `--scheme writes the given version, uncommitted without git`() {
        val project = sampleApp()
        val app = project.projectDir

        val noOption = assertThrows(GradleException::class.java) { project.run("bumpVersion") }
        assertEquals("Pass either '--semver=[major,minor,patch,build]' or '--scheme {major}.{minor}.{patch}[+{build}]'.", noOption.message)
        assertEquals("Skipped committing the changes. Commit manually!", project.run("bumpVersion", "--scheme=3.2.1+5").lines().last())
        assertEquals("3.2.1.5", app.versions)
        project.run("bumpVersion", "--scheme=4.0.9")
        assertEquals("4.0.9.0", app.versions)
        // Only the script shows as modified, and untracked files are left out of the listing.
        assertEquals("M build.gradle.kts", app.execute("git", "status", "--porcelain", "--untracked-files=no").trim())

        val wrongScheme = assertThrows(GradleException::class.java) { project.run("bumpVersion", "--scheme=4.1") }
        assertEquals("Wrong version scheme specified. Use '--scheme {major}.{minor}.{patch}[+{build}]'.", wrongScheme.message)
        // A script without versionBuild makes a build bump fail with IllegalStateException and
        // leaves the three numbers present unchanged.
        File(app, "build.gradle.kts").writeText("val versionMajor = 1\nval versionMinor = 4\nval versionPatch = 2\n")
        assertThrows(IllegalStateException::class.java) { project.run("bumpVersion", "--semver=build") }
        assertEquals("1.4.2", app.versions)
    }
}
