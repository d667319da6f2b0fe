/*
 * Keeps the keys of dismissed messages as one string set under "in" in the private "states"
 * preferences; stateIn checks a key, stateAdd stores it.
 */
@file:JvmName("State")

package com.fenvolia.taskerm.state

import android.content.Context
import com.fenvolia.taskerm.util.StringHolder

// messages the user asked not to be shown again
private fun Context.states() = getSharedPreferences("states", Context.MODE_PRIVATE)

fun Context.stateIn(key: StringHolder) = states().getStringSet("in", emptySet())!!.contains(key.value)

fun Context.stateAdd(key: StringHolder) {
    // A new set is built rather than changing the one returned, which preferences forbid; adding a
    // present key leaves the set as it was.
    val keys = states().getStringSet("in", emptySet())!! + key.value
    states().edit().putStringSet("in", keys).apply()
}
