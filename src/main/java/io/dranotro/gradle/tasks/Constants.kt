/*
 * Group name that BumpVersion and Release assign to their tasks.
 */
package io.dranotro.gradle.tasks

const val PLUGIN_GROUP = "acme"
