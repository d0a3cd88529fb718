/*
 * Declares the Retrofit endpoints the tablet calls as suspend functions, returning raw JSON for
 * menu and orders and typed rows for tables.
 */
package com.ralrotra.tablet

import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface RalroTraApi {
    @GET("menu")
    suspend fun menu(): JsonElement

    @GET("tables")
    suspend fun tables(): List<TableDto>

    @POST("orders")
    suspend fun createOrder(@Body request: OrderRequest): JsonElement

    @GET("orders/{id}")
    suspend fun order(@Path("id") orderId: String): JsonElement
}
