/*
 * Stores the detected server URL and the chosen table in private shared preferences, so both
 * survive app restarts.
 */
package com.ralrotra.tablet

import android.content.Context
import android.content.SharedPreferences

class TabletPrefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ralrotra_tablet", Context.MODE_PRIVATE)

    fun savedServerUrl(): String? = prefs.getString("saved_server_url", null)

    fun saveServerUrl(url: String) {
        prefs.edit().putString("saved_server_url", normalizeApiBase(url)).apply()
    }

    fun savedTable(): SavedTable? {
        val id = prefs.getInt("selected_table_id", -1)
        // The default of -1 means no table was saved, and any id of zero or less is treated as
        // unset.
        if (id <= 0) return null
        return SavedTable(
            id = id,
            name = prefs.getString("selected_table_name", "") ?: "",
            number = prefs.getString("selected_table_number", "") ?: "",
        )
    }

    fun saveTable(table: TableDto) {
        // Each missing field falls back to the other. Id 7 with neither name nor number stores the
        // name "Table 7" and the number "7".
        prefs.edit()
            .putInt("selected_table_id", table.id)
            .putString("selected_table_name", table.name ?: table.number ?: "Table ${table.id}")
            .putString("selected_table_number", table.number ?: table.name ?: table.id.toString())
            .apply()
    }
}
