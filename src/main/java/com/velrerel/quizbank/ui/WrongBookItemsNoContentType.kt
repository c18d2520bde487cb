/*
 * Always returns null, so no content type is supplied.
 */
package com.velrerel.quizbank.ui

private fun WrongBookItemsNoContentType(): Nothing? = null
