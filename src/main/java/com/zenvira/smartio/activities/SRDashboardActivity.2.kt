package com.zenvira.smartio.activities

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.analytics.Analytics
import com.zenvira.smartio.App
import com.zenvira.smartio.AppUtils
import com.my.hi.data.transfer.client.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.events.AnalyticsEvents
import transfer.CategoryType
import transfer.TransferManager

class SRDashboardActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        // Callbacks may arrive on any thread, so each handler hops to the main thread before
        // touching views.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                refreshUi()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scope is not tied to the activity, so releaseResources runs on the main thread after
        // onDestroy has returned.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                releaseResources()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                // Retries the scan for any request code, whether or not the permissions were
                // granted.
                scanButton!!.performClick()
            }
        }
    }

    fun onDisconnectClicked() {
        CoroutineScope(Dispatchers.IO).launch {
            // short pause before the connection is closed
            delay(120L)
            // Runs on the IO dispatcher, off the main thread; the connection is closed before the
            // session is cleared.
            TransferManager.getInstance().closeConnection()
            TransferManager.getInstance().clearSession()
        }
    }

    fun AMClientMMSSharingStopped(index: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                // the last category has finished
                if (index == App.getInstance().categoryAdapter.getCategoryCount() - 1) {
                    stopButton!!.isEnabled = false
                }
                App.getInstance().categoryAdapter.notifyItemChanged(index)
            }
        }
    }

    fun AMClientOnPermissionsResponse(denied: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                dismissWaitDialog()
                if (denied) {
                    // The existing dialog is passed in; if null comes back, no message is shown.
                    messageDialog = AppUtils.createMessageDialog(activityContext, messageDialog)
                    val dialog = messageDialog
                    if (dialog != null) {
                        dialog.setMessage(R.string.receiver_permission_denied)
                        dialog.setCancelable(false)
                        dialog.setPositiveButton(R.string.ok, null)
                        dialog.show()
                    }
                } else {
                    permissionRequested = false
                    proceedAfterPermissions()
                }
            }
        }
    }

    fun AMClientOnSMSPermissionsResponse(granted: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }
                // categories that are skipped when SMS access was denied
                var excludedCategories: ArrayList<CategoryType>? = null
                if (!granted) {
                    excludedCategories = ArrayList()
                    excludedCategories.add(CategoryType.SMS)
                    excludedCategories.add(CategoryType.MMS)
                    smsPermissionDenied = true
                }
                // While space is still being calculated, only the category list is refreshed and
                // sending does not start.
                if (!isCalculatingSpace) {
                    Analytics.logEvent(AnalyticsEvents.sndr_selct_catgry_start, null)
                    Analytics.logEvent(AnalyticsEvents.sndng_data, null)
                    startSending(excludedCategories)
                } else {
                    refreshCategories(false, true, false)
                }
            }
        }
    }

    fun AMClientSMSSent(index: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                // The label shows the running smsSentCount, not the index.
                sentCountText!!.text = AppUtils.formatCount(smsSentCount)
                App.getInstance().categoryAdapter.notifyItemChanged(index)
            }
        }
    }

    fun AMClientSMSSharingStarted(index: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                // keep the category being shared in view
                val layoutManager = itemList!!.layoutManager as LinearLayoutManager?
                if (layoutManager!!.findLastVisibleItemPosition() < index) {
                    itemList!!.scrollToPosition(index)
                }
                App.getInstance().categoryAdapter.notifyItemChanged(index)
            }
        }
    }
}
