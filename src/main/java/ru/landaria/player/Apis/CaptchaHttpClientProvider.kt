package ru.landaria.player.Apis

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Every call builds a new client, and nothing is cached or shared between callers.
 */
object CaptchaHttpClientProvider : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return createHttpClient()
    }

    fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(50, TimeUnit.SECONDS)
                .readTimeout(50, TimeUnit.SECONDS)
                .build()
    }
}
