/*
 * Runs bookmarkSentUpdate on the main dispatcher and suspends until the row is redrawn.
 */
package com.zenvira.smartio.activities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun bookmarkSentCoroutine(position: Int) {
    withContext(Dispatchers.Main, block = {
        bookmarkSentUpdate(position)
    })
}
