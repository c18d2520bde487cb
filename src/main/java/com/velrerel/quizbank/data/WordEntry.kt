package com.velrerel.quizbank.data

/**
 * 单词条目。
 *
 * 除 word 外的字段都有缺省值 —— 源数据缺少某字段时仍能构造。
 */
data class WordEntry(
    val word: String,
    val rank: Int = 0,
    val phoneticUk: String = "",
    val phoneticUs: String = "",
    val cn: String = "",
    val en: String = "",
    val forms: List<WordForm> = emptyList(),
    val examTags: String = "",
    val category: String = "",
    val book: String = "",
    val examples: List<WordExample> = emptyList(),
    val audioEn: String = "",
    val audioUs: String = "",
    val dist: List<String> = emptyList(),
    val core: String = "",
    val freqBank: Int = 0,
    val frequency: Int = 0,
)
