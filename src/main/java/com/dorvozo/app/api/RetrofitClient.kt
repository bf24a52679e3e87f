/*
 * The one Retrofit client of the app. Its base URL is a setting: the system property
 * dorvozo.api.url when given (tests and the start class set it to the server they started), else
 * the attendance server on this machine's loopback address.
 */
package com.dorvozo.app.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    const val BASE_URL_PROPERTY = "dorvozo.api.url"
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8000/"

    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY)?.trimEnd('/')?.plus("/") ?: DEFAULT_BASE_URL

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
