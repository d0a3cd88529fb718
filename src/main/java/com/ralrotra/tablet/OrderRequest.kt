/*
 * Groups the order item lines under one table, which is named by both its id and its number.
 */
package com.ralrotra.tablet

data class OrderRequest(
    val table_id: Int,
    val table_number: String,
    val items: List<OrderItemRequest>,
)
