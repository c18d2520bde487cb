/*
 * Defines one curated question bank per subject, five in all. Each entry ties a subject key to its
 * bank id, bank name, course name and intro text.
 */
package com.velrerel.quizbank.data

/**
 * 「黄金题库」(gold1000)：每个科目一个精选题库的定义。
 */
object GoldBanks {
    data class Def(
        val subjectKey: String,   // 科目 key（navigation/collision/cargo/management/english）
        val bankId: String,       // 题库 id
        val bankName: String,     // 题库名
        val courseName: String,   // 课程名
        val intro: String         // 说明语
    )

    val ALL: List<Def> = listOf(
        Def("navigation", "gold1000-nav",  "黄金1000-二/三副-航海学",       "航海学",       "不做多，只做精 · 精选 1000 道高频必刷题"),
        Def("collision",  "gold1000-coll", "黄金1000-二/三副-船舶操纵与避碰", "船舶操纵与避碰", "不做多，只做精 · 精选 1000 道高频必刷题"),
        Def("cargo",      "gold1000-cargo","黄金1000-二/三副-船舶结构与货运", "船舶结构与货运", "不做多，只做精 · 精选 1000 道高频必刷题"),
        Def("management", "gold1000-mgmt", "黄金1000-二/三副-船舶管理",       "船舶管理",     "不做多，只做精 · 精选 1000 道高频必刷题"),
        Def("english",    "gold1000-eng",  "黄金1000-三副-航海英语",         "航海英语",     "不做多，只做精 · 精选 1000 道高频必刷题")
    )

    /**
     * Returns the first entry whose subject key matches, or null if none does; for example,
     * of("cargo") gives the gold1000-cargo entry.
     */
    fun of(key: String): Def? = ALL.firstOrNull { it.subjectKey == key }
}
