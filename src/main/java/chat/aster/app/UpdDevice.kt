package chat.aster.app

import java.io.File

/** The device facts and checks the updater relies on. */
interface UpdDevice {
    val appId: String
    val sdkInt: Int
    val abis: List<String>
    fun freeBytes(): Long
    fun installedSigner(): String?
    fun installedCode(): Long
    fun nowUnix(): Long
    fun archiveCheck(apk: File, a: NativeRelease.Artifact): String?
}
