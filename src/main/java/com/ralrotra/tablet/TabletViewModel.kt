/*
 * Drives a restaurant tablet's screens through one StateFlow of ScreenState. start finds the
 * server, builds the API client and then shows either table selection or ordering for a saved
 * table. Cart edits, order placement and status polling all read the latest Ordering state through
 * currentOrdering and replace it with a copy. api and apiBase are set only in start, so until
 * detection succeeds every api?. call yields null.
 */
package com.ralrotra.tablet

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TabletViewModel(private val appContext: Context) : ViewModel() {
    private val prefs = TabletPrefs(appContext)
    private val detector = ServerDetector(appContext, prefs)
    private var api: RalroTraApi? = null
    private var apiBase: String? = null

    private val _state = MutableStateFlow<ScreenState>(ScreenState.Splash)
    val state: StateFlow<ScreenState> = _state.asStateFlow()

    fun start() {
        viewModelScope.launch {
            _state.value = ScreenState.Detecting("Finding X-DINE server")
            val base = detector.detect()
            if (base == null) {
                _state.value = ScreenState.ServerNotFound("Server not found on the restaurant network.")
                return@launch
            }
            apiBase = base
            api = apiClient(base)
            val savedTable = prefs.savedTable()
            if (savedTable == null) {
                loadTables()
            } else {
                openOrdering(savedTable)
            }
        }
    }

    fun retryDetection() = start()

    fun saveManualServer(url: String) {
        viewModelScope.launch {
            // The URL is normalized and stored before start runs detection again.
            prefs.saveServerUrl(normalizeApiBase(url))
            _state.value = ScreenState.Detecting("Checking manual server")
            start()
        }
    }

    fun selectTable(table: TableDto) {
        prefs.saveTable(table)
        // The table is read back from prefs, so ordering opens only if that read returns a table.
        openOrdering(prefs.savedTable() ?: return)
    }

    private fun loadTables() {
        viewModelScope.launch {
            _state.value = ScreenState.Tables(emptyList(), true, null)
            try {
                // A null api gives an empty list. Only tables whose active flag is exactly false
                // are dropped, so a null flag keeps the table.
                val tables = api?.tables().orEmpty().filterNot { it.active == false }
                _state.value = ScreenState.Tables(tables, false, null)
            } catch (e: Exception) {
                _state.value = ScreenState.Tables(emptyList(), false, "Could not load tables: ${e.message}")
            }
        }
    }

    private fun openOrdering(table: SavedTable) {
        viewModelScope.launch {
            // The base shown falls back to the saved server URL, then to an empty string. The
            // screen starts in a loading state with an empty menu and cart.
            _state.value = ScreenState.Ordering(apiBase ?: prefs.savedServerUrl().orEmpty(), table, emptyList(), emptyList(), true, false, null, null, null)
            try {
                val menu = parseMenu(api?.menu())
                // State is re-read after the suspending menu call, so cart changes made meanwhile
                // are kept.
                _state.value = currentOrdering().copy(menu = menu, loading = false)
            } catch (e: Exception) {
                _state.value = currentOrdering().copy(loading = false, error = "Could not load menu: ${e.message}")
            }
        }
    }

    fun adjustCart(item: MenuItem, delta: Int) {
        val current = currentOrdering()
        val line = current.cart.find { it.item.id == item.id }
        // A new item always starts at quantity 1. For a cart holding A×2, adjustCart(A, -2) gives
        // 0 and removes the line. A negative delta for an item not in the cart leaves the cart
        // unchanged.
        val newCart = if (line == null && delta > 0) current.cart + CartLine(item, 1)
        else current.cart.mapNotNull {
            if (it.item.id != item.id) it else {
                val q = it.quantity + delta
                if (q <= 0) null else it.copy(quantity = q)
            }
        }
        _state.value = current.copy(cart = newCart)
    }

    fun placeOrder() {
        val current = currentOrdering()
        // Stops a double submit while a request is in flight, and skips sending an empty cart.
        if (current.cart.isEmpty() || current.placingOrder) return
        viewModelScope.launch {
            _state.value = current.copy(placingOrder = true)
            try {
                val response = api?.createOrder(OrderRequest(current.table.id, current.table.number, current.cart.map { OrderItemRequest(it.item.id, it.quantity, it.note) }))
                val id = response?.extractOrderId().orEmpty()
                // The cart is cleared on success. With a blank order id, no polling starts.
                _state.value = currentOrdering().copy(cart = emptyList(), placingOrder = false, orderId = id, orderStatus = "Order sent")
                if (id.isNotBlank()) pollOrder(id)
            } catch (e: Exception) {
                _state.value = currentOrdering().copy(placingOrder = false, error = "Order failed: ${e.message}")
            }
        }
    }

    // Checks the shown order's status every 5 seconds, up to 60 times.
    private suspend fun pollOrder(orderId: String) {
        repeat(60) {
            delay(5_000)
            // Polling ends once another order, or a non-Ordering screen whose fallback has a null
            // id, replaces this order.
            if (currentOrdering().orderId != orderId) return
            try {
                val status = api?.order(orderId)?.extractStatus()
                if (!status.isNullOrBlank()) _state.value = currentOrdering().copy(orderStatus = status)
            } catch (e: Exception) {
                // A failed check only sets an error, and polling keeps going.
                _state.value = currentOrdering().copy(error = "Order status is temporarily unavailable.")
            }
        }
    }

    /**
     * Outside the Ordering screen this builds an empty, non-loading state, using table 0 with
     * blank fields when no table is saved.
     */
    private fun currentOrdering() = (_state.value as? ScreenState.Ordering)
        ?: ScreenState.Ordering(apiBase.orEmpty(), prefs.savedTable() ?: SavedTable(0, "", ""), emptyList(), emptyList(), false, false, null, null, null)
}
