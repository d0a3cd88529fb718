/*
 * Holds one menu item with its chosen quantity and a note, which callers may omit.
 */
package com.ralrotra.tablet

data class CartLine(
    val item: MenuItem,
    val quantity: Int,
    val note: String = "",
)
