package com.velrerel.quizbank.api

/**
 * 本地配置（代码内兜底）：没有远端配置时使用；不持有任何开关，
 * flag 一律关闭，string/int 返回调用方给的默认值。
 */
object LocalConfigRepo : ConfigRepo {
    override fun int(key: String, defaultValue: Int): Int = defaultValue
    override fun string(key: String, defaultValue: String): String = defaultValue
    override fun flag(key: String): Boolean = false
}
