/*
 * Describes one menu entry with its price, an optional image URL and an active flag.
 */
package com.ralrotra.tablet

data class MenuItem(
    val id: Int,
    val name: String,
    val category: String,
    val description: String,
    val price: Double,
    val imageUrl: String?,
    val active: Boolean,
)
