/*
 * Builds a new OkHttpClient on each call that follows HTTP and HTTPS redirects, retries failed
 * connections, keeps up to 3 idle connections for 4 minutes, and times out connects and reads
 * after 3 seconds.
 */
package ru.landaria.player.Datas.main

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

object OkHttpClientFactory {
  fun createOkHttpClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(3, 4, TimeUnit.MINUTES))
        .readTimeout(3, TimeUnit.SECONDS)
        .connectTimeout(3, TimeUnit.SECONDS)
        .build()
  }

}
