package com.velrerel.quizbank.data

/** 预置单词书（静态元数据）。 */
val WORD_BOOKS = listOf(
    WordBook(
        id          = "nautical500",
        title       = "航海高频500词",
        subtitle    = "航海英语核心词 · 会员专属",
        asset       = "words_nautical500.jsonz",
        count       = 500,
        vip         = true,
    ),
    WordBook(
        id          = "nautical2000",
        title       = "航海高频2000词",
        subtitle    = "航海词汇全覆盖 · 含500高频",
        asset       = "words_nautical2000.jsonz",
        count       = 2000,
        vip         = false,
    ),
    WordBook(
        id          = "daily2000",
        title       = "日常交流2000词",
        subtitle    = "日常通用 · NGSL 高频词",
        asset       = "words_daily2000.jsonz",
        count       = 2000,
        vip         = false,
    ),
    WordBook(
        id          = "primary",
        title       = "初级必会词汇",
        subtitle    = "人教版小学 + 考纲必会",
        asset       = "words_primary.jsonz",
        count       = 1007,
        vip         = false,
    ),
    WordBook(
        id          = "all",
        title       = "总词典",
        subtitle    = "四本合一 · 去重 3590 词",
        asset       = "words_all.jsonz",
        count       = 3590,
        vip         = false,
    ),
)
