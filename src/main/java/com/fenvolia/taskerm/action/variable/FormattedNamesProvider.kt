/*
 * Takes every configured name except the first, which is handled separately.
 */
package com.fenvolia.taskerm.action.variable

internal class FormattedNamesProvider(private val names: List<String>) {
    internal fun get() = names.drop(1)
}
