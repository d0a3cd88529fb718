/*
 * Drives the real MainActivity under Robolectric against a fresh in-memory restaurant server for
 * each test. A test saves a server address and table in TabletPrefs, launches the activity, then
 * polls the compose tree for up to 20 seconds until the expected texts appear. The last tests call
 * ServerDetector, TabletPrefs and TabletViewModel directly. idle advances the main looper's clock
 * by five seconds, so the next periodic order-status read comes due. answering builds throwaway
 * servers whose health answer is chosen by each test.
 */
package com.ralrotra.tablet

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrotra.stub.RestaurantServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration

/** One test a job of the app, run from MainActivity against the restaurant server stand-in, then the rules. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = RestaurantServer()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = TabletPrefs(context)

    @After fun stop() = server.stop()

    private fun launch(serverUrl: String = server.base, table: TableDto? = null): ActivityScenario<MainActivity> {
        prefs.saveServerUrl(serverUrl)
        table?.let(prefs::saveTable)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun openMenu(table: TableDto = TableDto(1, "Window", "1")) {
        launch(table = table)
        waitFor("Margherita")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /**
     * index picks among equal texts: on the menu the first "+" belongs to Margherita and the
     * second to Lemonade.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()

    @Test fun startFindsTheSavedServerAndShowsActiveTables() {
        // Saved in another spelling: detection saves the base that it found.
        context.getSharedPreferences("ralrotra_tablet", 0).edit().putString("saved_server_url", server.base + "/").commit()
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Window")
        // Table 3 has no name but number 7, and Terrace is inactive, so it must not be listed.
        assertEquals(1, shown("No. 7"))
        assertEquals(0, shown("Terrace"))
        assertEquals(server.base, prefs.savedServerUrl())
    }

    private fun notFound() {
        // The test expects no server to answer at this address, so detection fails and the
        // not-found screen appears.
        launch("http://127.0.0.1:9/api")
        waitFor("Server not found on the restaurant network.")
    }

    @Test fun retryDetectsAgain() {
        notFound()
        prefs.saveServerUrl(server.base)
        click("Retry")
        waitFor("Window")
    }

    @Test fun manualServerIsSavedAndChecked() {
        notFound()
        compose.onNodeWithText("Server address").performTextInput(server.base.removePrefix("http://"))
        click("Use this server")
        waitFor("Window")
        assertEquals(server.base, prefs.savedServerUrl())
    }

    @Test fun chosenTableIsSavedAndOpensOrdering() {
        launch()
        waitFor("Window")
        click("Window · No. 1")
        waitFor("Margherita")
        assertEquals(SavedTable(1, "Window", "1"), prefs.savedTable())
    }

    @Test fun savedTableOpensOrderingWithoutTheTableList() {
        openMenu(TableDto(3, number = "7"))
        // With no name, the saved table takes its number as its name, which gives the title "7 ·
        // No. 7".
        assertEquals(1, shown("7 · No. 7"))
        assertEquals(0, shown("Window"))
    }

    @Test fun menuShowsActiveItemsWithTheirDetailsAndImage() {
        openMenu()
        listOf("Pizza", "Tomato, mozzarella, basil", "9.50", "Lemonade", "Drinks", "3.25").forEach { assertEquals(it, 1, shown(it)) }
        // Calzone is inactive, so parseMenu drops it. Lemonade has a null image_url, so it gets no
        // picture.
        assertEquals(0, shown("Calzone"))
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Margherita")).fetchSemanticsNodes().size == 1 }
        assertEquals(0, compose.onAllNodes(hasContentDescription("Lemonade")).fetchSemanticsNodes().size)
    }

    @Test fun cartRaisesLowersAndRemovesLines() {
        openMenu()
        repeat(2) { click("+") }
        // Two presses at 9.50 give a line of 19.00. Lowering the quantity to zero removes the
        // line, and the total goes back to 0.00.
        assertEquals(1, shown("2 × Margherita  19.00"))
        click("−")
        assertEquals(1, shown("1 × Margherita  9.50"))
        click("−")
        assertEquals(0, shown("× Margherita"))
        assertEquals(1, shown("Total 0.00"))
    }

    @Test fun placedOrderSendsEveryLineThenItsStatusIsReadEveryFiveSeconds() {
        openMenu()
        // Placing an order with an empty cart must create no order, which the order count checks
        // below.
        click("Place order")
        repeat(2) { click("+") }
        click("+", 1)
        click("Place order")
        waitFor("Order 1: Order sent")
        assertEquals(0, shown("Order failed"))
        assertEquals(1, server.orders.size)
        // The posted body holds every cart line with its quantity and an empty note, and the
        // server added the id and status.
        assertEquals(
            """{"table_id":1,"table_number":"1","items":[{"menu_item_id":1,"quantity":2,"note":""},""" +
                """{"menu_item_id":2,"quantity":1,"note":""}],"id":"1","status":"received"}""",
            server.orders["1"].toString(),
        )
        assertEquals(1, shown("Total 0.00"))
        // After the status changes on the server, advancing five seconds lets the periodic reread
        // show "ready".
        server.orders["1"]!!.addProperty("status", "ready")
        idle()
        waitFor("Order 1: ready")
        click("+")
        click("Place order")
        waitFor("Order 2")
        // Removing order 1 must not bring up the unavailable message, because the screen now
        // follows order 2.
        server.orders.remove("1")
        idle()
        waitFor("Order 2: received")
        Thread.sleep(1_000)
        assertEquals(0, shown("unavailable"))
        // Once the server is down, the next status read fails, and the screen shows the
        // unavailable message instead of the old status.
        server.stop()
        idle()
        waitFor("Order status is temporarily unavailable.")
    }

    @Test fun failedTablesMenuAndOrderAreShown() {
        // The health check passes, so detection accepts this server, while tables, menu and orders
        // all answer 500.
        val failing = answering(200, """{"status":"ok"}""")
        val base = "http://127.0.0.1:${failing.address.port}/api"
        launch(base).use { waitFor("Could not load tables: HTTP 500") }
        launch(base, TableDto(1, "Window", "1")).use { waitFor("Could not load menu: HTTP 500") }
        failing.stop(0)
        // The server does not know table 99, so it refuses the order with 422.
        openMenu(TableDto(99, "Gone", "99"))
        click("+")
        click("Place order")
        waitFor("Order failed: HTTP 422")
    }

    // The rules that the jobs rest on.

    @Test fun onlyA2xxJsonStatusOkIsHealthy() = runBlocking {
        // Each pair fails one rule: a non-2xx code, a body that is not JSON, or a status other
        // than ok.
        for ((code, body) in listOf(503 to """{"status":"ok"}""", 200 to "ok", 200 to """{"status":"starting"}""")) {
            val unhealthy = answering(code, body)
            val base = "http://127.0.0.1:${unhealthy.address.port}/api"
            prefs.saveServerUrl(base)
            assertNull(body, ServerDetector(context, prefs).detect())
            assertEquals(base, prefs.savedServerUrl())
            unhealthy.stop(0)
        }
    }

    @Test fun savedTableFallsBackForAMissingNameOrNumber() {
        prefs.saveTable(TableDto(5))
        // Each missing field borrows the other. With both missing, the name becomes "Table 5" and
        // the number becomes the id, 5.
        assertEquals(SavedTable(5, "Table 5", "5"), prefs.savedTable())
        prefs.saveTable(TableDto(6, name = "Bar"))
        assertEquals(SavedTable(6, "Bar", "Bar"), prefs.savedTable())
    }

    @Test fun aNewItemStartsAtOneAndLoweringAMissingItemChangesNothing() {
        val vm = TabletViewModel(context)
        val item = MenuItem(1, "Soup", "Starters", "", 4.0, null, true)
        // Only the sign of the amount matters for a new line: +3 starts the item at 1. −1 on item
        // 2, which is not in the cart, adds nothing.
        vm.adjustCart(item, 3)
        vm.adjustCart(item.copy(id = 2), -1)
        assertEquals(listOf(CartLine(item, 1)), (vm.state.value as ScreenState.Ordering).cart)
    }

    /** A server on 127.0.0.1 whose health check answers [code] and [health], and whose other paths fail. */
    private fun answering(code: Int, health: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            // Any path ending in /health gets the chosen answer, and every other path gets 500
            // with an empty body.
            val isHealth = it.requestURI.path.endsWith("/health")
            it.sendResponseHeaders(if (isHealth) code else 500, 0)
            it.responseBody.use { body -> if (isHealth) body.write(health.toByteArray()) }
        }
        start()
    }
}
