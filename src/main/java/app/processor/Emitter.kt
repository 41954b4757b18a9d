package app.processor

/** A processor the receiver hands items to while a category arrives. */
interface Emitter<T> {
    /** Suspends until the items handed in so far are processed. */
    suspend fun await()

    fun emit(data: T)

    /** Stops processing; returns the last item's processing time in ms. */
    fun stop(): Long
}
