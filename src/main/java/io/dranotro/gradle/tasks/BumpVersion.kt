/*
 * Gradle task that rewrites the version numbers held as `val versionMajor/Minor/Patch/Build = <n>`
 * lines in build.gradle.kts and can then commit that file with git. The task action picks a path
 * from the command-line options: `--semver` reads the current numbers and increments one
 * component, while `--scheme` parses an explicit version string. Both paths end in updateVersion,
 * which replaces the text and commits. A failed commit is logged and does not fail the build.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.capitalized
import io.dranotro.gradle.dsl.Git
import io.dranotro.gradle.executeGit

import java.io.File

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * The Git config decides whether updateVersion commits, and it is passed on to executeGit.
 */
open class BumpVersion @Inject constructor(
    private val config: Git,
) : DefaultTask() {

    @Option(option = "semver", description = "Bumps a specific SemVer component ('major', 'minor', 'patch', 'build'")
    @Internal
    lateinit var semVer: SemVer

    @Option(
        option = "scheme",
        description = "New version in scheme '{major}.{minor}.{patch}[+{build}]"
    )
    @Internal
    lateinit var scheme: String

    @InputFile
    val buildGradleKtsIn: File = project.file("build.gradle.kts")

    @OutputFile
    val buildGradleKtsOut: File = project.file("build.gradle.kts")

    @InputDirectory
    val rootDir: File = project.rootDir

    @Input
    val projectPath: String = project.path

    init {
        description = "Bumps the version."
        group = PLUGIN_GROUP
    }


    @TaskAction
    fun bumpVersion() {
        // If both options are passed, --semver wins and --scheme is ignored.
        when {
            ::semVer.isInitialized -> bumpSemVer()
            ::scheme.isInitialized -> bumpScheme()
            else -> throw GradleException("Pass either '--semver=[major,minor,patch,build]' or '--scheme {major}.{minor}.{patch}[+{build}]'.")
        }
    }

    private fun bumpSemVer() {
        // Reads the current value of the matching `val version<Component> = <n>` line
        fun SemVer.parse(buildGradleInText: String): Int? {
            return Regex("""val version${name.capitalized()} = (\d+)""")
                .find(buildGradleInText)
                ?.groupValues
                ?.get(1)
                ?.toInt()
        }

        val buildGradleInText = buildGradleKtsIn.readText()
        // The major, minor and patch lines must exist or checkNotNull throws; the build line is
        // optional.
        val major = checkNotNull(SemVer.major.parse(buildGradleInText))
        val minor = checkNotNull(SemVer.minor.parse(buildGradleInText))
        val patch = checkNotNull(SemVer.patch.parse(buildGradleInText))
        val build = SemVer.build.parse(buildGradleInText)

        when (semVer) {
            // `build?.let { 0 }` resets the build to 0 only when the file has a build line and
            // keeps null otherwise, e.g. 1.4.2 build 7 with --semver=minor becomes 1.5.0 build 0.
            SemVer.major -> updateVersion(major + 1, 0, 0, build?.let { 0 })
            SemVer.minor -> updateVersion(major, minor + 1, 0, build?.let { 0 })
            SemVer.patch -> updateVersion(major, minor, patch + 1, build?.let { 0 })
            // Bumping the build fails in checkNotNull when the file has no build line.
            SemVer.build -> updateVersion(major, minor, patch, checkNotNull(build) + 1)
        }
    }

    private fun bumpScheme() {
        logger.warn("'scheme' is discouraged for most of the bumps in favor of the new `--semver` option.")
        val semVerRegex = """^(\d+)\.(\d+)\.(\d+)(?:\+(\d+))?$""".toRegex()
        val (majorStr, minorStr, patchStr, buildStr) = semVerRegex.matchEntire(scheme)?.destructured
            ?: throw GradleException("Wrong version scheme specified. Use '--scheme {major}.{minor}.{patch}[+{build}]'.")
        // An absent `+{build}` group destructures to an empty string, so '2.0.1' gives a null
        // build while '2.0.1+5' gives 5.
        updateVersion(majorStr.toInt(), minorStr.toInt(), patchStr.toInt(), buildStr.takeIf { it.isNotEmpty() }?.toInt())
    }


    @Suppress("DuplicatedCode")
    private fun updateVersion(major: Int, minor: Int, patch: Int, build: Int?) {
        // Each fold step replaces every matching `val version<Suffix> = <digits>` line in the
        // accumulated text. A null build is written as 0, and a component with no matching line is
        // left as it is.
        listOf(
            "major" to major,
            "minor" to minor,
            "patch" to patch,
            "build" to build
        ).fold(buildGradleKtsIn.readText()) { buildGradleText, (suffix, version) ->
            "version${suffix.capitalized()}"
                .let { Regex("""val $it = (\d+)""").replace(buildGradleText, "val $it = ${version ?: 0}") }
        }.let(buildGradleKtsOut::writeText)

        if (config.isEnabled) {
            buildGradleKtsOut.toRelativeString(rootDir).let { fileName ->
                try {
                    // For example, 1.5.0 with build 0 reads '1.5.0 Build 0', and without a build
                    // it is just '1.5.0'.
                    val humanVersion = buildString { append("$major.$minor.$patch"); if (build != null) append(" Build $build") }
                    rootDir.executeGit(config, "commit", fileName, "-m", "Bump version to $humanVersion ($projectPath)")
                    logger.error("Bumped version to $humanVersion")
                } catch (e: Exception) {
                    logger.error("Could not commit changes. Check & commit $fileName manually.", e)
                }
            }
        } else logger.warn("Skipped committing the changes. Commit manually!")

    }

    /**
     * The lower-case names are also the --semver values and, capitalized, the version line
     * suffixes.
     */
    enum class SemVer { major, minor, patch, build }

}
