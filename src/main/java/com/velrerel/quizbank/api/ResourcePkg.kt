/*
 * Holds one resource package's metadata as an immutable data class with value-based equality and
 * copy.
 */
package com.velrerel.quizbank.api

data class ResourcePkg(
    val id: String,
    val name: String,
    val desc: String,
    val version: String,
    val size: Long,
    val sha256: String,
    val url: String,
    val required: Boolean,
    val group: String,
    val kind: String
)
