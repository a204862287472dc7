package com.drabenex.xmediator.healthcheck.infrastructure.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** type is an EventType ordinal; date is in epoch milliseconds. */
@Entity
data class Event(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: Int,
    val metadata: String?,
    val date: Long,
)
