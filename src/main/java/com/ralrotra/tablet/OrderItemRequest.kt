/*
 * Carries one ordered menu item by its id, with a quantity and a note.
 */
package com.ralrotra.tablet

data class OrderItemRequest(
    val menu_item_id: Int,
    val quantity: Int,
    val note: String,
)
