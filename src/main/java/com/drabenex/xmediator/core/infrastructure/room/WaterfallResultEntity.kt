package com.drabenex.xmediator.core.infrastructure.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored waterfall result. Ids grow with each insert, so a higher id is a newer row; session
 * numbers grow with each SDK start.
 */
@Entity
internal data class WaterfallResultEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val placementId: String,
    val network: String,
    val ecpm: Float,
    val hasImpression: Boolean,
    val timestamp: Long,
    val session: Long,
)
