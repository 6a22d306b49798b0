package app.storage.file

import android.os.StatFs

/** A StatFs's block figures as Long, so sizes over 2 GB do not overflow. */
internal object StatFsCompat {

    fun getBlockCount(statFs: StatFs): Long = statFs.blockCountLong

    fun getBlockSize(statFs: StatFs): Long = statFs.blockSizeLong

    fun getAvailableBlocks(statFs: StatFs): Long = statFs.availableBlocksLong
}
