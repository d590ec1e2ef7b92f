package ru.landaria.player.Apis.models

import com.squareup.moshi.Json
import java.text.DecimalFormat
import ru.landaria.player.Datas.LanguageFormatter

/**
 * How the app is sold now (the in-app purchase or the unlocker app) and its prices on the site.
 */
class MonetizationObject(@field:Json(name = "payment_method") val paymentMethod: PaymentMethod,
                         @field:Json(name = "prices_from_site") val price: List<Price>)

/**
 * The price in the player's language (else English, else the first), as "4.99 USD"; null when
 * there is none.
 */
fun localizedPrice(prices: List<Price>, language: String): String? {
    if (prices.isEmpty())
        return null
    val lang = LanguageFormatter.format(language, prices.map { it.language })
    val price = prices.firstOrNull { it.language == lang } ?: prices[0]
    return DecimalFormat("0.##").format(price.amount) + " " + price.currency.uppercase()
}
