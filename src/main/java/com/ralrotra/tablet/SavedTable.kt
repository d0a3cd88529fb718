/*
 * Holds a table's id, name and number, with the number kept as text.
 */
package com.ralrotra.tablet

data class SavedTable(
    val id: Int,
    val name: String,
    val number: String,
)
