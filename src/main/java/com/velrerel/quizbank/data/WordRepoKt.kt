package com.velrerel.quizbank.data

/** 预置单词书（静态元数据）。 */
val WORD_BOOKS = listOf(
    WordBook(
        id          = "nautical500",
        name        = "航海高频500词",
        description = "航海英语核心词 · 会员专属",
        assetName   = "words_nautical500.jsonz",
        count       = 500,
        vipRequired = true,
    ),
    WordBook(
        id          = "nautical2000",
        name        = "航海高频2000词",
        description = "航海词汇全覆盖 · 含500高频",
        assetName   = "words_nautical2000.jsonz",
        count       = 2000,
        vipRequired = false,
    ),
    WordBook(
        id          = "daily2000",
        name        = "日常交流2000词",
        description = "日常通用 · NGSL 高频词",
        assetName   = "words_daily2000.jsonz",
        count       = 2000,
        vipRequired = false,
    ),
    WordBook(
        id          = "primary",
        name        = "初级必会词汇",
        description = "人教版小学 + 考纲必会",
        assetName   = "words_primary.jsonz",
        count       = 1007,
        vipRequired = false,
    ),
    WordBook(
        id          = "all",
        name        = "总词典",
        description = "四本合一 · 去重 3590 词",
        assetName   = "words_all.jsonz",
        count       = 3590,
        vipRequired = false,
    ),
)
