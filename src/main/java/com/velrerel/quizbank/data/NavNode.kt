/*
 * Models a practice directory tree that can be flattened into rows tagged with depth.
 */
package com.velrerel.quizbank.data

/** A node in the practice directory tree. */
data class NavNode(
    val navId: String,
    val navName: String,
    val navType: String,
    val orderNum: Int,
    val children: List<NavNode>,
) {
    fun flatten(depth: Int = 0, out: MutableList<Pair<NavNode, Int>> = mutableListOf()): List<Pair<NavNode, Int>> {
        // Each parent is added before its children, so the root comes first at depth 0.
        out.add(this to depth)
        for (c in children) c.flatten(depth + 1, out)
        return out
    }
}
