/*
 * Returns the installation's xifa, reading it from DataStore or creating and persisting it once.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * The xifa: a random id made on first use and kept in the preferences store, so it stays the same
 * for the installation.
 */
internal class DataStoreXIfaProvider(private val dataStore: DataStore<Preferences>) : XIfaProvider {

    override suspend fun provide(): String {
        // When the id is already stored, it is returned without starting a write transaction.
        dataStore.data.first()[XIFA_KEY]?.let { return it }
        // edit runs one transaction at a time, so concurrent first calls all keep the first id.
        var xifa = ""
        // The lambda checks the key again because another call may have stored an id after the
        // read above; a failed edit throws, so no unsaved id is returned.
        dataStore.edit { preferences ->
            xifa = preferences[XIFA_KEY] ?: UUID.randomUUID().toString().also { preferences[XIFA_KEY] = it }
        }
        return xifa
    }

    private companion object {
        /**
         * Renaming this key would make every existing installation create a new id.
         */
        val XIFA_KEY = stringPreferencesKey("xifa")
    }
}
