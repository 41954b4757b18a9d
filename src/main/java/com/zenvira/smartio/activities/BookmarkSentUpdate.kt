/*
 * Redraws one row by telling the connection manager that position changed.
 */
package com.zenvira.smartio.activities

import com.zenvira.smartio.App

internal fun bookmarkSentUpdate(position: Int) {
    App.getInstance().connectionManager.notifyItemChanged(position)
}
