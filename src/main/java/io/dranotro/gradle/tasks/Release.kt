/*
 * Release task whose constructor only sets its description and group. The description names the
 * flavor unless it is 'main', so flavor 'pro' adds " for flavor 'pro'". The --channel option fills
 * updateChannel.
 */
package io.dranotro.gradle.tasks

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.options.Option

abstract class Release @Inject constructor(
    flavorName: String
) : DefaultTask() {


    @get:Option(option = "channel", description = "One of [Testing, RC, Release]")
    @get:Internal
    abstract val updateChannel: Property<UpdateChannel>


    init {
        description = buildString {
            append("Creates, uploads and tags a release")
            if (flavorName != "main") append(" for flavor '$flavorName'")
            append(" in the Testing channel.")
        }
        group = PLUGIN_GROUP
    }


}
