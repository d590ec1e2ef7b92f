package ru.landaria.player.Apis

import java.util.concurrent.TimeUnit

import okhttp3.ah
import okhttp3.ai

/**
 * Every call builds a new client, and nothing is cached or shared between callers.
 */
object CaptchaHttpClientProvider : () -> ah {
    override fun invoke(): ah {
        return createHttpClient()
    }

    fun createHttpClient(): ah {
        return ai()
                .c(true)
                .a(50, TimeUnit.SECONDS)
                .b(50, TimeUnit.SECONDS)
                .a()
    }
}
