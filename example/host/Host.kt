/*
 * The example: plays the `gradle` command, which can't be had here. It runs Gradle in-process
 * (ProjectBuilder) with the real Android Gradle Plugin on an app folder, as `gradle <task> [options]`
 * would. AGP's packaging needs the Android SDK, so a placeholder APK and its output-metadata.json
 * stand where each release variant's APK artifact points, and AGP's own tasks are not run.
 *
 * Usage: Host.kt <app folder> <task> [options…], e.g. `app releaseFree --channel=RC`.
 */
package io.dranotro.gradle.example

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.options.OptionReader
import org.gradle.execution.commandline.CommandLineTaskConfigurer
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.util.GradleVersion

fun main(args: Array<String>) {
    // Gradle's services keep the JVM alive, so the exit is explicit.
    exitProcess(runCatching {
        val project = evaluate(File(args[0]))
        runTask(project.tasks.getByName(args[1]), args.drop(2))
    }.onFailure { it.printStackTrace() }.fold({ 0 }, { 1 }))
}

/**
 * Builds a project on [dir], lets [configure] see it before its build script runs, evaluates it and
 * places the release variants' placeholder APKs.
 */
fun evaluate(dir: File, configure: Project.() -> Unit = {}): Project {
    exposeGradleModules
    val project = ProjectBuilder.builder().withProjectDir(dir)
        .withGradleUserHomeDir(Files.createTempDirectory("gradle-home").toFile()).build()
    val apks = mutableListOf<() -> Unit>()
    project.pluginManager.withPlugin("com.android.application") {
        val components = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
        components.onVariants(components.selector().withBuildType("release")) { variant ->
            apks += {
                val output = variant.outputs.first()
                val folder = variant.artifacts.get(SingleArtifact.APK).get().asFile.apply { mkdirs() }
                val apk = File(folder, "app-${variant.name}.apk").apply { writeText("placeholder APK of ${variant.name}") }
                File(folder, "output-metadata.json").writeText(
                    """{"version":3,"artifactType":{"type":"APK","kind":"Directory"},"applicationId":"${variant.applicationId.get()}",""" +
                        """"variantName":"${variant.name}","elements":[{"type":"SINGLE","filters":[],"attributes":[],""" +
                        """"versionCode":${output.versionCode.get()},"versionName":"${output.versionName.get()}","outputFile":"${apk.name}"}],"elementType":"File"}"""
                )
            }
        }
    }
    project.configure()
    (project as ProjectInternal).evaluate()
    apks.forEach { it() }
    return project
}

/**
 * Applies the command-line [options] to [task], then runs it after its dependencies, in Gradle's
 * order. AGP's tasks are left out: they need the Android SDK.
 */
fun runTask(task: Task, options: List<String> = emptyList()) {
    CommandLineTaskConfigurer(OptionReader()).configureTasks(listOf(task), options)
    val graph = linkedSetOf<Task>()
    fun add(task: Task) {
        if (graph.add(task)) task.taskDependencies.getDependencies(task).filterNot { it.javaClass.name.startsWith("com.android.") }.forEach(::add)
    }
    add(task)
    val done = mutableSetOf<Task>()
    fun run(task: Task) {
        if (task in done) return
        (task.taskDependencies.getDependencies(task) + task.mustRunAfter.getDependencies(task)).filter { it in graph }.forEach(::run)
        done += task
        task.actions.forEach { it.execute(task) }
    }
    graph.forEach(::run)
}

/**
 * Gradle looks for its modules' jars on the class path: gives each module of the gradle-api jar,
 * and each jar its modules name, a link to that jar.
 */
private val exposeGradleModules by lazy {
    val jar = File(GradleVersion::class.java.protectionDomain.codeSource.location.toURI())
    val folder = Files.createTempDirectory("gradle-modules")
    val links = ZipFile(jar).use { zip ->
        zip.entries().asSequence().mapNotNull { Regex("""(gradle-.+)-classpath\.properties""").matchEntire(it.name) }.flatMap { match ->
            val runtime = zip.getInputStream(zip.getEntry(match.value)).reader().readLines()
                .firstOrNull { it.startsWith("runtime=") }?.removePrefix("runtime=")?.split(',').orEmpty()
            runtime.filter { it.isNotEmpty() } + "${match.groupValues[1]}-${GradleVersion.current().version}.jar"
        }.toSet()
    }
    val paths = links.map { Files.createSymbolicLink(folder.resolve(it), jar.toPath()) }
    System.setProperty("java.class.path", (listOf(System.getProperty("java.class.path")) + paths).joinToString(File.pathSeparator))
}
