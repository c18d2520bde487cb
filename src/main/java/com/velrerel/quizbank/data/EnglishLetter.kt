/*
 * Serves a fixed letter as ordered text and keeps a shown flag. Callers check shown before
 * displaying it and call markShown afterwards.
 */
package com.velrerel.quizbank.data

import android.content.Context

/**
 * 「写给船员兄弟的一封信」文案，是否已展示过记录在 settings 偏好里。
 *
 * 每个自然段作为独立字符串，便于分段渲染。
 */
object EnglishLetter {

    /**
     * Holds eight strings, with the heading first and the signature last, so display order must
     * follow the list.
     */
    val paragraphs: List<String> = listOf(
        """致打开启航学英语的你""",
        """船员兄弟，你好。当你点开这一页，想练练英语，我们先跟你说几句实在话。""",
        """在船上，英语不是考卷上的分数，是干活的家伙。靠泊外国港口，引航员上了驾驶台，一句 Starboard ten 你得立时听懂；外国代理、码头工人、PSC 检查官跟你说话，你张不开嘴，事儿就办不利索；跑远洋，跟不同国家的船员同船共事，英语是你们之间唯一的共同语言。可以这么说——英语好一分，你在船上的路就宽一尺。""",
        """可我们不少兄弟学英语，吃了学校那套的亏：先想语法，怕出错，不敢开口；背了一堆古董单词，到了船上一个也用不上；总盼着一夜速成，结果越学越灰心。其实语言是活的，是拿来用的，不是拿来供的。你要的不是把语法背得滚瓜烂熟，而是敢开口、能听懂、用得上的那么一点点船上的英语。""",
        """所以在这里，我们不谈大道理，只给你最用得上的东西：驾驶台、机舱、靠离泊、应急、加油水、医疗、报关……一句一句，都是船上真会碰到的场景。单词记不住？没关系，我们配了标准的真人发音，你听着念、跟着说，念错了也不丢人——谁都不是一开口就标准的。语速我们特意放得舒缓些，就是不想让你一听就慌。""",
        """学语言没什么捷径，靠的就是坚持两个字。你值完班，躺在舱里刷手机的那十几分钟，翻几页、听几句、跟读几遍，一个月下来你自己都会吓一跳。别怕慢，慢就是快；别怕错，错了才记得牢。""",
        """船行万里，平安最重。愿你在海上，说得出、听得懂、用得着，靠岸踏实，归航平安。""",
        """——启航 · 英语学习团队""",
    )

    /**
     * Stays false until markShown runs, because a missing key falls back to false.
     */
    fun shown(ctx: Context): Boolean =
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getBoolean("english_letter_shown", false)

    fun markShown(ctx: Context) {
        // apply updates the in-memory value at once and writes to disk in the background.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putBoolean("english_letter_shown", true).apply()
    }
}
