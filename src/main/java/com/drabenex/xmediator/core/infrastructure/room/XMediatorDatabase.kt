/*
 * Declares the Room database for waterfall results and shares one instance per process; callers
 * reach the results DAO through it.
 */
package com.drabenex.xmediator.core.infrastructure.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [WaterfallResultEntity::class], version = 1, exportSchema = false)
abstract class XMediatorDatabase : RoomDatabase() {
    internal abstract fun waterfallResultDao(): WaterfallResultsDao

    companion object {
        /**
         * Volatile, so a thread that skips the lock still sees an instance built by another
         * thread.
         */
        @Volatile
        private var instance: XMediatorDatabase? = null

        /** One database per process, built on first use. */
        fun getInstance(context: Context): XMediatorDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock, so two racing callers build only one database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    XMediatorDatabase::class.java,
                    "xmediator.db"
                ).build().also { instance = it }
            }
    }
}
