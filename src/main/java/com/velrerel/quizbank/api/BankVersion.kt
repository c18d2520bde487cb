/*
 * Holds a bank's id, version string, url, sha256 digest and size as one immutable value.
 */
package com.velrerel.quizbank.api

data class BankVersion(
    val bankId: String,
    val version: String,
    val url: String,
    val sha256: String,
    val size: Long,
)
