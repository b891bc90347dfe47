/*
 * Tests the plugin's wiring on the sample app: the order and output of a dry-run release, when and
 * with what the extension's hook is called, and the prompt's retry and non-interactive failure.
 * Each test builds a fresh app through sampleApp, with the settings its script reads passed as
 * system properties.
 */
package io.dranotro.gradle

import io.dranotro.gradle.dsl.Extension
import io.dranotro.gradle.tasks.ReadPrompt
import io.mockk.every
import io.mockk.mockk
import io.mockk.spyk
import io.mockk.verify
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.internal.tasks.userinput.UserInputHandler
import org.gradle.internal.service.ServiceRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AcmePluginTest {
    @Test
    fun `releaseFree --channel=RC validates, uploads and tags in that order in a dry run`() {
        val project = sampleApp(*uploadTo("http://127.0.0.1:9"), *gitIdentity, "ACME_DRY_RUN" to "true")
        // Moves off the allowed branches; in the dry run the branch complaint is printed, and
        // upload and tag still follow it.
        project.projectDir.execute("git", "checkout", "-b", "feature")

        // The release task's RC channel reaches both dependents: updateChannel=1 in the upload
        // query and [RC] in the tag message.
        assertEquals(
            """
            Your current branch 'feature' is not valid
            Allowed branches: dev, master, main
            Update: ✔ [Upload skipped: http://127.0.0.1:9/free?applicationId=com.example.app&versionCode=10402&versionName=1.4.2&updateChannel=1]
            [Git Tag skipped: app/free/10402_1.4.2 VersionCode 10402 (free) [RC]
            """.trimIndent(),
            project.run("releaseFree", "--channel=RC"),
        )
    }

    @Test
    fun `hook gets each flavor's tasks, and only where upload and git are both set`() {
        val calls = mutableListOf<String>()
        val hook = { project: Project ->
            project.pluginManager.withPlugin("io.dranotro.gradle") {
                project.extensions.getByType(Extension::class.java).hook.set { tasks, flavor, upload, tag, release ->
                    calls += "${tasks == project.tasks} $flavor ${upload.name} ${tag.name} ${release.name}"
                }
            }
        }
        sampleApp(*uploadTo("http://127.0.0.1:9"), *gitIdentity) { hook(this) }
        assertEquals(listOf("true free uploadFree tagFree releaseFree", "true paid uploadPaid tagPaid releasePaid"), calls)

        calls.clear()
        // Without upload settings there is no upload task, so the hook is not called and release
        // depends on validation and tag only.
        val project = sampleApp(*gitIdentity) { hook(this) }
        assertEquals(emptyList<String>(), calls)
        val release = project.tasks.getByName("releasePaid")
        assertEquals(setOf("validateWorkspace", "tagPaid"), release.taskDependencies.getDependencies(release).map { it.name }.toSet())
    }

    @Test
    fun `readPrompt asks again until the answer is yes, and fails where no answer can be had`() {
        val question = "Are you sure you execute the proper tasks?"
        // Answers no, yes, then null, as when no answer can be had; the last true is never used.
        val handler = mockk<UserInputHandler> { every { askYesNoQuestion(question) } returnsMany listOf(false, true, null, true) }
        val task = spyk(sampleApp().tasks.getByName("readPrompt") as ReadPrompt)
        // The handler is reached through getServices, so stubbing that method on a spy puts the
        // mock in place.
        every { task["getServices"]() } returns mockk<ServiceRegistry> { every { get(UserInputHandler::class.java) } returns handler }

        task.readPrompt()
        verify(exactly = 2) { handler.askYesNoQuestion(question) }

        assertEquals(
            "Cannot ask for a confirmation in a non-interactive build.",
            assertThrows<GradleException> { task.readPrompt() }.message,
        )
    }
}
