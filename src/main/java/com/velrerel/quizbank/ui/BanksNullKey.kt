package com.velrerel.quizbank.ui

// Default content type of a list item: none.
object BanksNullKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every bank row shares the null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
