/*
 * Flattens the view trees of every window depth first, each node before its children, and adds a
 * put that writes only when its condition holds.
 */
package com.fenvolia.taskerm.assistant

import android.app.assist.AssistStructure

object AssistViewHelper {
    // every view of every window, each parent before its children
    fun walk(structure: AssistStructure): List<AssistStructure.ViewNode> {
        val nodes = mutableListOf<AssistStructure.ViewNode>()
        fun add(node: AssistStructure.ViewNode) {
            nodes.add(node)
            for (i in 0 until node.childCount) add(node.getChildAt(i))
        }
        for (i in 0 until structure.windowNodeCount) add(structure.getWindowNodeAt(i).rootViewNode)
        return nodes
    }
}

/**
 * A false condition leaves the map as it was, including any value already under the key.
 */
fun <K, V> MutableMap<K, V>.put(key: K, value: V, condition: Boolean) {
    if (condition) put(key, value)
}
