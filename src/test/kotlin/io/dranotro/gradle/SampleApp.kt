package io.dranotro.gradle

import io.dranotro.gradle.example.evaluate
import io.dranotro.gradle.example.runTask
import java.io.File
import java.nio.file.Files
import org.gradle.api.Project
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.slf4j.LoggerFactory

val gitIdentity = arrayOf("ACME_GIT_NAME" to "Jane Doe", "ACME_GIT_EMAIL" to "jane@example.com")

fun uploadTo(url: String) = arrayOf("ACME_UPLOAD_URL" to url, "ACME_UPLOAD_TOKEN" to "secret")

/**
 * The example's sample app in a new git repo on `main`, with a bare clone of it as `origin`,
 * evaluated with [settings] as the system properties its build script reads.
 */
fun sampleApp(vararg settings: Pair<String, String>, configure: Project.() -> Unit = {}): Project {
    val app = File(Files.createTempDirectory("acme").toFile(), "app")
    File("example/app").copyRecursively(app)
    app.execute("git", "init", "-b", "main")
    app.execute("git", "add", ".")
    app.execute("git", "-c", "user.name=Seed", "-c", "user.email=seed@example.com", "commit", "-m", "Sample app")
    app.execute("git", "clone", "--bare", ".", "../origin.git")
    app.execute("git", "remote", "add", "origin", "../origin.git")
    settings.forEach { (name, value) -> System.setProperty(name, value) }
    try {
        return evaluate(app, configure)
    } finally {
        settings.forEach { System.clearProperty(it.first) }
    }
}

/** Runs [task] as `gradle task options…` would and returns what it printed. */
fun Project.run(task: String, vararg options: String): String {
    val printed = StringBuilder()
    val logging = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
    val console = logging.outputEventListener
    logging.setOutputEventListener { if (it is LogEvent) printed.appendLine(it.message) }
    try {
        runTask(tasks.getByName(task), options.toList())
    } finally {
        logging.setOutputEventListener(console)
    }
    return printed.toString().trim()
}
