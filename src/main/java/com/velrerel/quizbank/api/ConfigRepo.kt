/*
 * Reads configuration values by key; each read takes a default except flag.
 */
package com.velrerel.quizbank.api

/** 配置读取抽象：实现在 [Configs] 里切换 */
interface ConfigRepo {
    fun int(key: String, defaultValue: Int): Int
    fun string(key: String, defaultValue: String): String
    fun flag(key: String): Boolean
}
