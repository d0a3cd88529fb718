/*
 * A table row from the tables endpoint, where only id is required.
 */
package com.ralrotra.tablet

data class TableDto(
    val id: Int,
    val name: String? = null,
    val number: String? = null,
    val active: Boolean? = true,
)
