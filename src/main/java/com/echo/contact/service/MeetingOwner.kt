/*
 * Lists who owns the active meeting; isMine groups the two cases that belong to this phone.
 */
package com.echo.contact.service

/**
 * 一场在录的会属于谁：
 *  - [MINE_RECORDING] 这台手机正在录
 *  - [MINE_UPLOADING] 这台手机上的那场，段还在上传
 *  - [PC]            电脑在录
 *  - [OTHER_PHONE]   别的手机发起的那场
 *  - [UNKNOWN]       有一场在录但认不出是不是自己的
 */
internal enum class MeetingOwner {
    /**
     * No meeting active.
     */
    NONE,
    MINE_RECORDING,
    MINE_UPLOADING,
    PC,
    OTHER_PHONE,
    UNKNOWN;

    /** 是这台手机的那场 */
    val isMine: Boolean get() = this == MINE_RECORDING || this == MINE_UPLOADING
}
