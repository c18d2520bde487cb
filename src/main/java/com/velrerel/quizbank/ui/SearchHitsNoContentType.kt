package com.velrerel.quizbank.ui

// Default content type of a list item: none.
object SearchHitsNoContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every search hit shares the null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
