// Stand-in for the restaurant server, which can't be had here: a small in-memory server on the JDK's
// HttpServer, listening on 127.0.0.1 only, with the routes that the tablet app calls (health, tables,
// menu, orders) and the item picture that the menu names. Orders live in memory while it runs.
package com.ralrotra.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class RestaurantServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val root = "http://127.0.0.1:${server.address.port}"
    val base = "$root/api"

    private val tables = JsonParser.parseString(
        """[{"id":1,"name":"Window","number":"1","active":true},{"id":2,"name":"Terrace","number":"2","active":false},
        {"id":3,"number":"7"}]""",
    ).asJsonArray
    private val menu = JsonParser.parseString(
        """[{"id":1,"name":"Margherita","category":"Pizza","description":"Tomato, mozzarella, basil","price":9.5,
        "image_url":"$root/images/item.png","active":true},
        {"id":2,"name":"Lemonade","category":"Drinks","description":"Fresh lemons","price":3.25,"image_url":null},
        {"id":3,"name":"Calzone","category":"Pizza","description":"Sold out today","price":11,"active":false}]""",
    ).asJsonArray

    /** The orders taken, by id. */
    val orders = linkedMapOf<String, JsonObject>()

    init {
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (code, body) = when {
            path == "/api/health" -> 200 to """{"status":"ok"}"""
            path == "/api/tables" -> 200 to tables.toString()
            path == "/api/menu" -> 200 to menu.toString()
            path == "/api/orders" && exchange.requestMethod == "POST" ->
                createOrder(exchange.requestBody.reader().readText())
            path.startsWith("/api/orders/") -> synchronized(orders) { orders[path.substringAfterLast('/')] }
                ?.let { 200 to it.toString() } ?: (404 to """{"error":"unknown order"}""")
            path == "/images/item.png" -> return send(exchange, 200, "image/png", File("stubs/item.png").readBytes())
            else -> 404 to """{"error":"not found"}"""
        }
        send(exchange, code, "application/json", body.toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Takes an order for a known table with at least one line, each of a known active item. */
    private fun createOrder(request: String): Pair<Int, String> {
        val order = JsonParser.parseString(request).asJsonObject
        val items = order.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty()
        val known = menu.map { it.asJsonObject }.filter { it.get("active")?.asBoolean != false }.map { it.get("id").asInt }
        return when {
            tables.none { it.asJsonObject.get("id") == order.get("table_id") } -> 422 to """{"error":"unknown table"}"""
            items.isEmpty() -> 422 to """{"error":"no lines"}"""
            items.any { it.get("menu_item_id")?.asInt !in known || (it.get("quantity")?.asInt ?: 0) <= 0 } ->
                422 to """{"error":"bad line"}"""
            else -> synchronized(orders) {
                val id = (orders.size + 1).toString()
                order.addProperty("id", id)
                order.addProperty("status", "received")
                orders[id] = order
                201 to order.toString()
            }
        }
    }
}
