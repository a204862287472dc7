/*
 * Declares the Room database of health events, kept apart from the mediation database, with one
 * instance per process.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.drabenex.xmediator.healthcheck.domain.HealthCheckRepository

@Database(entities = [Event::class], version = 1, exportSchema = false)
internal abstract class HealthCheckDatabase : RoomDatabase() {
    abstract fun healthCheckRepository(): HealthCheckRepository

    companion object {
        /**
         * Volatile, so an instance built under the lock is seen by threads that read it without
         * locking.
         */
        @Volatile
        private var instance: HealthCheckDatabase? = null

        fun getInstance(context: Context): HealthCheckDatabase =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two racing callers from each building a
                // database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    HealthCheckDatabase::class.java,
                    "xmediator_healthcheck.db"
                ).build().also { instance = it }
            }
    }
}
