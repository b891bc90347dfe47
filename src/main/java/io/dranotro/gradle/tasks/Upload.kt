/*
 * Uploads the single APK built for a flavor to an HTTP endpoint taken from the upload
 * configuration. The loader reads the artifacts in apkDirectory, and exactly one APK must be
 * present. Its version data, the application id and the channel form the query string of the URL.
 * The APK is then posted as multipart form data with an authorization header and an optional brand
 * header. A dry run skips the request and reports the URL, while any non-200 reply or error fails
 * the build.
 */
package io.dranotro.gradle.tasks

import com.android.build.api.variant.BuiltArtifactsLoader
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.utils.buildHeaders
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.formUrlEncode
import io.ktor.utils.io.streams.asInput
import io.dranotro.gradle.EMPTY
import io.dranotro.gradle.dsl.Upload as UploadConfig
import java.io.File
import java.io.FileInputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.gradle.api.DefaultTask
import org.gradle.api.InvalidUserDataException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * config supplies the authorization value and postUrl, a function that turns flavorName into the
 * base URL.
 */
public abstract class Upload @Inject constructor(
    internal val config: UploadConfig,
    private val flavorName: String,
) : DefaultTask() {
    /**
     * Marked Internal, so the channel chosen on the command line with --channel does not affect
     * up-to-date checks; when unset, Testing is used.
     */
    @get:[Option(option = "channel", description = "One of [Testing, RC, Release]") Internal]
    public abstract val updateChannel: Property<UpdateChannel>

    @get:[Input]
    public abstract val brandHeader: Property<String>

    @get:[Input]
    public abstract val applicationId: Property<String>

    @get:[InputFiles]
    public abstract val apkDirectory: DirectoryProperty

    @get:[Internal]
    public abstract val builtArtifactsLoader: Property<BuiltArtifactsLoader>

    @get:[Optional Input]
    public abstract val dryRun: Property<Boolean>

    @TaskAction
    public fun upload() {
        val artifacts =
            requireNotNull(builtArtifactsLoader.get().load(apkDirectory.get())) {
                "Cannot load APKs!"
            }
        // singleOrNull yields null both for zero and for several elements, so either case fails
        // with the actual count, e.g. "got 2".
        val output =
            requireNotNull(artifacts.elements.singleOrNull()) {
                "Expected exactly one APK, got ${artifacts.elements.size}!"
            }

        val client = HttpClient(Java) {
            // With expectSuccess off, Ktor does not throw on error statuses, which leaves the
            // status check below as the only judge.
            expectSuccess = false
        }

        val url = run {
            val arguments = listOf(
                "applicationId" to applicationId.get(),
                "versionCode" to output.versionCode?.toString(),
                "versionName" to output.versionName,
                "updateChannel" to updateChannel.getOrElse(UpdateChannel.Testing).ordinal.toString(),
            )

            "${config.postUrl.get()(flavorName)}?${arguments.formUrlEncode()}"
        }

        // Comparing with true treats an unset dryRun as false.
        val result = if (dryRun.orNull == true) {
            Result.success("[Upload skipped: $url]")
        } else {
            runBlocking(Dispatchers.IO) {
                // Exceptions from the request, and the one thrown for a non-OK status, are
                // captured in the Result instead of escaping.
                runCatching {
                    val apkFile = File(output.outputFile)
                    client.post(url) {
                        headers {
                            append(HttpHeaders.Authorization, config.authorization.get())
                            // The header is added only when the property is set and differs from
                            // EMPTY.
                            if (brandHeader.isPresent && brandHeader.get() != EMPTY) {
                                // Surrounding quotes are stripped, so a value of "\"brand\"" is
                                // sent as brand.
                                append("App-Brand", brandHeader.get().trim('"'))
                            }
                        }
                        // The stream is opened only when the body is written, and size lets the
                        // part declare its length up front.
                        setBody(MultiPartFormDataContent(formData {
                            appendInput(
                                key = "apk",
                                headers = buildHeaders {
                                    append(HttpHeaders.ContentDisposition, "filename=app.apk")
                                    append(HttpHeaders.ContentType, "application/vnd.android.package-archive")
                                },
                                size = apkFile.length(),
                                block = { FileInputStream(apkFile).asInput() },
                            )
                        }))
                    }.let { response ->
                        val status = response.status
                        // Quotes around the reply are removed, so a body of "\"ok\"" is reported
                        // as ok.
                        val body = response.bodyAsText().trim('"')
                        // Only 200 counts as success; any other status, such as 201, becomes a
                        // failure carrying the status and body.
                        if (status == HttpStatusCode.OK) body else throw Exception("$status $body")
                    }
                }
            }
        }
        // The client is closed in both the dry-run and the upload path, after the request has
        // finished.
        client.close()

        result.onSuccess { logger.error("Update: ✔ $it") }
        if (result.isFailure) {
            // The original exception is kept as the cause, so its stack trace stays available.
            throw InvalidUserDataException("Update: ✖ ${result.exceptionOrNull()!!.message}", result.exceptionOrNull())
        }
    }
}
