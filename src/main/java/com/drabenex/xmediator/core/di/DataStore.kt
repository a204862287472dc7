/*
 * Keeps one preferences DataStore for the whole process, created on the first call and cached in a
 * file-level variable that the @Synchronized function guards.
 */
package com.drabenex.xmediator.core.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

private var dataStore: DataStore<Preferences>? = null

/**
 * The SDK's preferences store. One instance per process: DataStore forbids two active instances
 * on the same file, and both DI graphs ask for it.
 */
@Synchronized
internal fun getDataStore(context: Context): DataStore<Preferences> = dataStore
    ?: PreferenceDataStoreFactory.create {
        // The path comes from the application context, so any Context passed in opens the same
        // file.
        File(context.applicationContext.filesDir, "datastore/xmediator.preferences_pb")
    }.also { dataStore = it }
