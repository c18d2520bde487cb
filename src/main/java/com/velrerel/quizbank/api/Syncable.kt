package com.velrerel.quizbank.api

/**
 * 可同步实体：实现此接口即可接入同步（纯类型约定）。
 */
interface Syncable {
    /** 本地唯一 id。 */
    val uuid: String

    /** 云端已知 updated_at（0=云端无此记录）。 */
    val updatedAt: Long

    /** true=本地脏，待推送。 */
    val dirty: Boolean

    /** true=本地逻辑删除。 */
    val deleted: Boolean
}
