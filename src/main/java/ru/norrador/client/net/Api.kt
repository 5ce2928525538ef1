package ru.norrador.client.net

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.norrador.client.BuildConfig
import ru.norrador.client.data.Storage

/**
 * The backend's client. The base URL comes from the system property norrador.api, else BuildConfig.API_BASE.
 */
object Api {
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = Storage.token
            val request = chain.request()
            chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .build()

    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("norrador.api") ?: BuildConfig.API_BASE)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
