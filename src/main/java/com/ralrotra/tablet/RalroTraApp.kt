/*
 * Draws the tablet's whole UI from the view model's single screen state: a spinner while starting
 * or detecting, the not-found screen with retry and manual address, the table list, and the
 * ordering screen with menu, cart and order status. Every button forwards to a TabletViewModel
 * method. The screen changes only when the view model emits a new state, which collectAsState
 * turns into recomposition. Menu pictures are fetched with one shared OkHttp client on the IO
 * dispatcher.
 */
package com.ralrotra.tablet

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One client serves all pictures, so their calls share its connection pool and threads.
 */
private val imageClient = OkHttpClient()

@Composable
fun RalroTraApp(vm: TabletViewModel) {
    val state by vm.state.collectAsState()
    // The view model outlives a recreated activity; only its first screen starts detection.
    LaunchedEffect(vm) { if (vm.state.value == ScreenState.Splash) vm.start() }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (val s = state) {
                    ScreenState.Splash -> Busy(stringResource(R.string.app_name))
                    is ScreenState.Detecting -> Busy(s.message)
                    is ScreenState.ServerNotFound -> ServerNotFound(s, vm)
                    is ScreenState.Tables -> Tables(s, vm)
                    is ScreenState.Ordering -> Ordering(s, vm)
                }
            }
        }
    }
}

@Composable
private fun Busy(message: String) {
    CircularProgressIndicator()
    Text(message)
}

@Composable
private fun Error(error: String?) {
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun ServerNotFound(s: ScreenState.ServerNotFound, vm: TabletViewModel) {
    // The typed address survives recomposition and activity recreation, and it is sent only when
    // the button is pressed, exactly as typed.
    var address by rememberSaveable { mutableStateOf("") }
    Text(s.message)
    Button(onClick = vm::retryDetection) { Text("Retry") }
    OutlinedTextField(address, { address = it }, label = { Text("Server address") })
    Button(onClick = { vm.saveManualServer(address) }) { Text("Use this server") }
}

@Composable
private fun Tables(s: ScreenState.Tables, vm: TabletViewModel) {
    if (s.loading) CircularProgressIndicator()
    Error(s.error)
    LazyColumn {
        items(s.tables) { table ->
            OutlinedButton(onClick = { vm.selectTable(table) }) {
                // Name and number may be null, and each missing one falls back to the id, so a
                // table with id 3, no name and number "7" reads "Table 3 · No. 7".
                Text("${table.name ?: "Table ${table.id}"} · No. ${table.number ?: table.id}")
            }
        }
    }
}

@Composable
private fun ColumnScope.Ordering(s: ScreenState.Ordering, vm: TabletViewModel) {
    Text("${s.table.name} · No. ${s.table.number}", style = MaterialTheme.typography.titleLarge)
    if (s.loading) CircularProgressIndicator()
    Error(s.error)
    // weight(1f) gives the menu only the height left after the header and the cart lines below, so
    // the cart and the order button stay on screen however long the menu is.
    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(s.menu) { item ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item.imageUrl?.let { MenuImage(it, item.name) }
                Column(Modifier.weight(1f)) {
                    Text(item.name, fontWeight = FontWeight.Bold)
                    Text(item.category)
                    Text(item.description)
                    Text(price(item.price))
                }
                Button(onClick = { vm.adjustCart(item, -1) }) { Text("−") }
                // The count is looked up in the cart by item id, and an item that is not in the
                // cart shows 0.
                Text("${s.cart.find { it.item.id == item.id }?.quantity ?: 0}")
                Button(onClick = { vm.adjustCart(item, 1) }) { Text("+") }
            }
        }
    }
    // Each cart line shows its quantity times the unit price, so 2 × 9.5 gives "2 × Margherita
    // 19.00".
    s.cart.forEach { Text("${it.quantity} × ${it.item.name}  ${price(it.quantity * it.item.price)}") }
    Text("Total ${price(s.cart.sumOf { it.quantity * it.item.price })}", fontWeight = FontWeight.Bold)
    Button(onClick = vm::placeOrder, enabled = !s.placingOrder) { Text("Place order") }
    s.orderId?.let { Text("Order $it: ${s.orderStatus.orEmpty()}") }
}

/**
 * Two decimals in the device's default locale, so 9.5 gives "9.50" and other locales may use a
 * comma.
 */
private fun price(value: Double) = "%.2f".format(value)

/** The item's picture, fetched over OkHttp; nothing is shown until it has loaded. */
@Composable
private fun MenuImage(url: String, name: String) {
    // Keyed on url, so a new url starts a new load, and leaving composition cancels the load that
    // is running.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            // Network errors and other exceptions end as null, and a body that BitmapFactory
            // cannot decode also gives null. Either way no picture is drawn, and the screen keeps
            // working.
            runCatching {
                imageClient.newCall(Request.Builder().url(url).build()).execute()
                    .use { BitmapFactory.decodeStream(it.body?.byteStream())?.asImageBitmap() }
            }.getOrNull()
        }
    }
    bitmap?.let { Image(it, contentDescription = name, modifier = Modifier.size(64.dp)) }
}
