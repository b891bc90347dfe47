/*
 * Runs the upload tasks against a MockWebServer and checks the request each sends: a path per
 * flavor, a query with application id, version and channel, the token in Authorization, the brand
 * in App-Brand and the placeholder APK in the body. It also checks that a non-200 answer, or
 * metadata listing zero or two APKs, fails the upload.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.run
import io.dranotro.gradle.sampleApp
import io.dranotro.gradle.uploadTo
import java.io.File
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.gradle.api.InvalidUserDataException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UploadTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server and a sample app
     * pointed at it.
     */
    private val server = MockWebServer().apply { start() }
    private val project = sampleApp(*uploadTo(server.url("/updates").toString()))

    @AfterEach
    fun stop() = server.close()

    @Test
    fun `upload posts the release APK with its version, channel, token and brand`() {
        server.enqueue(MockResponse.Builder().body("\"Stored\"").build())
        server.enqueue(MockResponse.Builder().body("\"Stored\"").build())

        assertEquals("Update: ✔ Stored", project.run("uploadFree", "--channel=Release"))
        project.run("uploadPaid")

        val free = server.takeRequest()
        // --channel=Release gives updateChannel=2; the paid upload below, with no channel, sends
        // 0.
        assertEquals("POST /updates/free?applicationId=com.example.app&versionCode=10402&versionName=1.4.2&updateChannel=2", "${free.method} ${free.target}")
        assertEquals("secret", free.headers["Authorization"])
        assertEquals("Acme Free", free.headers["App-Brand"])
        assertTrue(free.body!!.utf8().contains("placeholder APK of freeRelease"))
        val paid = server.takeRequest()
        assertEquals("/updates/paid?applicationId=com.example.app&versionCode=10402&versionName=1.4.2&updateChannel=0", paid.target)
        assertNull(paid.headers["App-Brand"])
    }

    @Test
    fun `upload fails on any status but 200, and without exactly one APK`() {
        // A 201 still fails; the message carries the status line and the answer text.
        server.enqueue(MockResponse.Builder().code(201).body("\"Later\"").build())
        assertEquals("Update: ✖ 201 Created Later", assertThrows(InvalidUserDataException::class.java) { project.run("uploadFree") }.message)

        val metadata = File(project.projectDir, "build/outputs/apk/free/release/output-metadata.json")
        val text = metadata.readText()
        val element = Regex("""\{"type":"SINGLE"[^}]*}""").find(text)!!.value
        // Each round rewrites from the original text, so a case starts from one element, not from
        // the previous edit.
        for ((elements, count) in listOf("" to 0, "$element,$element" to 2)) {
            metadata.writeText(text.replace(element, elements))
            assertEquals("Expected exactly one APK, got $count!", assertThrows(IllegalArgumentException::class.java) { project.run("uploadFree") }.message)
        }
    }
}
