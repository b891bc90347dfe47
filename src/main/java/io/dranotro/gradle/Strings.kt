/*
 * Turns the first character into titlecase and returns empty strings unchanged.
 */
package io.dranotro.gradle

fun String.capitalized() = if (isNotEmpty()) {
    StringBuilder().apply {
        append(this@capitalized[0].titlecase())
        append(this@capitalized.substring(1))
    }.toString()
} else {
    this
}
