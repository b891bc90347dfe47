package io.dranotro.gradle

/**
 * Title-cases only the first character, so "abc" gives "Abc".
 */
fun String.capitalized() = if (isNotEmpty()) {
    StringBuilder().apply {
        append(get(0).titlecase())
        append(substring(1))
    }.toString()
} else {
    this
}
