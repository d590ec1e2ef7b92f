/*
 * Wraps an RxJava Consumer<Throwable> as a one-argument Kotlin function reference: invoking it
 * passes the error to the consumer's accept, and the owner, name and signature overrides describe
 * that accept method to reflection.
 */
package ru.landaria.player.Utils

import io.reactivex.functions.Consumer
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class RingtoneAcceptFunction(consumer: Consumer<Throwable>) : FunctionReference(1, consumer), Function1<Throwable, Any?> {
    override fun invoke(error: Throwable) = invokeAccept(error)

    @Suppress("UNCHECKED_CAST")
    fun invokeAccept(e: Throwable) = (receiver as Consumer<Throwable>).accept(e)

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Consumer::class.java)
    override val name get() = "accept"
    override fun getSignature() = "accept(Ljava/lang/Object;)V"
}
