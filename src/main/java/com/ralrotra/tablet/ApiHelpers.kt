/*
 * Turns a typed server address into one API base, builds the Retrofit client on it and reads the
 * server's JSON answers: menu items into MenuItem values, and the id and status of order answers.
 * Callers may pass any accepted spelling, because apiClient always normalizes first.
 */
package com.ralrotra.tablet

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The one spelling of an API base: "127.0.0.1:8000" and "http://127.0.0.1:8000/api/" give "http://127.0.0.1:8000/api". */
fun normalizeApiBase(url: String): String {
    val base = url.trim().let { if ("://" in it) it else "http://$it" }.trimEnd('/')
    return if (base.endsWith("/api")) base else "$base/api"
}

/** The base URL ends in one slash, so the relative paths resolve below /api. */
fun apiClient(base: String): RalroTraApi = Retrofit.Builder()
    .baseUrl("${normalizeApiBase(base)}/")
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(RalroTraApi::class.java)

/** The member as a string, or null when it is missing or JSON null. */
fun JsonObject.stringValue(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

/** The /menu answer, an array of items. Items whose active is false are not offered. */
fun parseMenu(element: JsonElement?): List<MenuItem> = element?.asJsonArray?.map {
    val item = it.asJsonObject
    // id and price are read without a null check, so an item lacking either throws. active is true
    // unless it reads exactly "false", as a JSON boolean or a string, and also when it is absent.
    MenuItem(
        id = item.get("id").asInt,
        name = item.stringValue("name").orEmpty(),
        category = item.stringValue("category").orEmpty(),
        description = item.stringValue("description").orEmpty(),
        price = item.get("price").asDouble,
        imageUrl = item.stringValue("image_url"),
        active = item.stringValue("active") != "false",
    )
}.orEmpty().filter { it.active }

/** The order's id, a number or a string. */
fun JsonElement.extractOrderId(): String? = asJsonObject.stringValue("id")

fun JsonElement.extractStatus(): String? = asJsonObject.stringValue("status")
