/*
 * Models the tablet app's screens as variants of a sealed interface, so an exhaustive when over
 * ScreenState must cover Splash, Detecting, ServerNotFound, Tables and Ordering.
 */
package com.ralrotra.tablet

sealed interface ScreenState {
    data object Splash : ScreenState

    data class Detecting(
        val message: String,
    ) : ScreenState

    data class ServerNotFound(
        val message: String,
    ) : ScreenState

    data class Tables(
        val tables: List<TableDto>,
        val loading: Boolean,
        val error: String?,
    ) : ScreenState

    /**
     * Carries the server URL and chosen table alongside the menu, cart and order progress.
     */
    data class Ordering(
        val serverUrl: String,
        val table: SavedTable,
        val menu: List<MenuItem>,
        val cart: List<CartLine>,
        val loading: Boolean,
        val placingOrder: Boolean,
        val orderId: String?,
        val orderStatus: String?,
        val error: String?,
    ) : ScreenState
}
