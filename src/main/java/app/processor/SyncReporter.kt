package app.processor

/** Where the processors report what they saved (TransferManager). */
interface SyncReporter {
    fun reportResult(capability: String, success: Boolean, value: String, isBinary: Boolean)

    fun reportBatchResult(capability: String, success: Boolean, items: ArrayList<String>, pause: Boolean, last: Boolean)

    fun reportDuration(key: String, subkey: Int, time: Long)
}
