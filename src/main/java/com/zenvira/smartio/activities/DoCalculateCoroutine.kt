/*
 * Computes a time estimate for one capability and shows it. A calculating progress state is shown
 * on the main thread first. The root setting and the estimate for the capability name are then
 * looked up on the caller's own context, and the map is recorded as a current transaction. Last,
 * back on the main thread, the progress state is cleared and the estimate is shown.
 */
package com.zenvira.smartio.activities

import app.adapters.CapabilityGridAdapter
import android.util.Log
import com.zenvira.smartio.App
import com.zenvira.smartio.AppUtils
import com.zenvira.smartio.util.JsonHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import status.SpaceStatus

suspend fun SRDashboardActivity.DoCalculateCoroutine(capHashMap: HashMap<String, Any>) {
    withContext(Dispatchers.Main) {
        Log.v("capHashMap", "map => " + JsonHelper.toJson2(capHashMap))
        getAPIOfProgressDialog(SpaceStatus.ST_SPACE_CALCULATING, "4151")
    }
    val strName = capHashMap[CapabilityGridAdapter.KEY_NAME].toString()
    val isStorageCategory = AppUtils.isStorageCategory(strName)
    val root = App.getInstance().settingsManager.getValue(
        isStorageCategory,
        strName, true
    )
    // The estimate is requested with zero elapsed time.
    val timeInMilisses = 0L
    val estimatedTimeInSeconds = AppUtils.estimateTime(
        strName, timeInMilisses,
        root, true
    )
    // -1.0 means no estimate is available
    if (estimatedTimeInSeconds != -1.0) {
        capHashMap.put(CapabilityGridAdapter.KEY_ESTIMATED_TIME, estimatedTimeInSeconds)
    }

    // The map is recorded whether or not an estimate was added.
    addToCurrentTransactions(strName, capHashMap)

    withContext(Dispatchers.Main) {

        getAPIOfProgressDialog(SpaceStatus.ST_NONE, "4171")
        showCapabilityEstimate(capHashMap, estimatedTimeInSeconds)
        Log.v("capHashMap", "map => " + JsonHelper.toJson2(capHashMap))
    }
}
