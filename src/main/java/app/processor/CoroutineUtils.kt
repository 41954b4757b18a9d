@file:JvmName("CoroutineUtilsKt")

package app.processor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The dispatcher the processors save on. */
fun defaultDispatcher(): CoroutineDispatcher = Dispatchers.IO

/** Blocks the calling (receiving) thread until the emitter has processed what it was handed. */
fun awaitBlocking(emitter: Emitter<*>) = runBlocking { emitter.await() }
