/*
 * Checks that tagging creates annotated git tags named from flavor, version code and version name,
 * with the configured identity as tagger and the channel in the message.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.execute
import io.dranotro.gradle.gitIdentity
import io.dranotro.gradle.run
import io.dranotro.gradle.sampleApp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TagTest {
    @Test
    fun `tag adds an annotated tag by the git identity, in its own channel or Testing`() {
        val project = sampleApp(*gitIdentity)

        assertEquals("Git Tag added: app/paid/10402_1.4.2", project.run("tagPaid", "--channel=Release"))
        // No --channel here and none on the release task, so this tag's message says Testing.
        project.run("tagFree")

        assertEquals(
            """
            tag app/free/10402_1.4.2 Jane Doe VersionCode 10402 (free) [Testing]
            tag app/paid/10402_1.4.2 Jane Doe VersionCode 10402 (paid) [Release]
            """.trimIndent(),
            project.projectDir.execute("git", "for-each-ref", "refs/tags", "--format=%(objecttype) %(refname:short) %(taggername) %(contents:subject)").trim(),
        )
    }
}
