package com.velrerel.quizbank.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** 用户学习数据库（文件 user.db，WAL 模式）；进程内单例。 */
@Database(
    entities = [QuestionState::class, AnswerLog::class, Favorite::class, WrongBook::class, DepthRecord::class,
        ProgressRow::class, MockRecord::class, WordProgressRow::class],
    version = 1,
    exportSchema = false
)
abstract class UserDb : RoomDatabase() {
    abstract fun dao(): UserDao

    /** 把 WAL 中的改动写回 user.db，供直接复制该文件（备份）前调用。 */
    fun checkpoint() {
        openHelper.writableDatabase.query("PRAGMA wal_checkpoint(FULL)").use { it.moveToFirst() }
    }

    companion object {
        @Volatile private var instance: UserDb? = null

        fun get(ctx: Context): UserDb = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(ctx.applicationContext, UserDb::class.java, "user.db")
                .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING)
                .build().also { instance = it }
        }

        /** 关闭并丢弃单例（恢复备份覆盖 user.db 前）；下次 get 重新打开。 */
        fun closeInstance() = synchronized(this) {
            instance?.close()
            instance = null
        }
    }
}
