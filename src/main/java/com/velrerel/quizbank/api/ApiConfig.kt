package com.velrerel.quizbank.api

/** API 基础地址配置 */
object ApiConfig {

    /** 基础地址，末尾不带 /；系统属性 quizbank.baseUrl 可改指（测试用本机替身服务） */
    val BASE_URL: String get() = System.getProperty("quizbank.baseUrl") ?: "https://question-bank.example"

    /** true = 走远端；false = 纯本地 */
    val enabled: Boolean get() = BASE_URL.isNotBlank()

    /** 调试构建开关 */
    const val DEBUG_BUILD = false

    /**
     * Both values are milliseconds: 8 s to connect, 12 s to read.
     */
    const val CONNECT_TIMEOUT_MS = 8_000L
    const val READ_TIMEOUT_MS = 12_000L
}
